// Stand-in for the Brightcove player's Playlist: the videos of one catalogue playlist, in order.
package com.brightcove.player.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Playlist {

	private final String id;
	private final List<Video> videos;

	public Playlist(String id, List<Video> videos) {
		this.id = id;
		this.videos = Collections.unmodifiableList(new ArrayList<Video>(videos));
	}

	public List<Video> getVideos() {
		return videos;
	}

	@Override
	public String toString() {
		return "Playlist " + id + " " + videos;
	}
}
