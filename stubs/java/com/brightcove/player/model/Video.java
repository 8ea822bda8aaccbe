// Stand-in for the Brightcove player's Video: one catalogue video and the URL it plays from.
package com.brightcove.player.model;

public class Video {

	private final String url;

	public Video(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
