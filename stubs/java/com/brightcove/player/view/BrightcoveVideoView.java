// Stand-in for the Brightcove player's BrightcoveVideoView: a VideoView that plays the video
// added to it and reports "didPlay" and "error" through its EventEmitter.
package com.brightcove.player.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.model.Video;

import java.util.HashMap;
import java.util.Map;

public class BrightcoveVideoView extends VideoView {

	private final EventEmitter eventEmitter = new EventEmitter();

	public BrightcoveVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		listenForErrors();
	}

	private void listenForErrors() {
		setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Map<String, Object> details = new HashMap<String, Object>();
				details.put("what", what);
				details.put("extra", extra);
				eventEmitter.emit("error", details);
				return true;
			}
		});
	}

	public EventEmitter getEventEmitter() {
		return eventEmitter;
	}

	/** Makes the video the one this view plays. */
	public void add(Video video) {
		// Replaces the video, where Brightcove's view adds it to the end of a list played in turn.
		setVideoURI(Uri.parse(video.getUrl()));
	}

	@Override
	public void start() {
		super.start();
		eventEmitter.emit("didPlay");
	}
}
