// Stand-in for the Brightcove player's Playlist: the videos of one catalogue playlist, in order.
package com.brightcove.player.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Playlist {

	private final List<Video> videos;

	public Playlist(List<Video> videos) {
		this.videos = Collections.unmodifiableList(new ArrayList<Video>(videos));
	}

	public List<Video> getVideos() {
		return videos;
	}
}
