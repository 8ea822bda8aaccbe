// Stand-in for the Brightcove player's Video: one catalogue video and the URL it plays from.
package com.brightcove.player.model;

public class Video {

	private final String id;
	private final String name;
	private final String url;

	public Video(String id, String name, String url) {
		this.id = id;
		this.name = name;
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public String toString() {
		return name + " (" + id + "): " + url;
	}
}
