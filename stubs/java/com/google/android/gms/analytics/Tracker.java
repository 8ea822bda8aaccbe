// Stand-in for Google Play services' analytics Tracker: logs each hit it is sent and keeps
// nothing.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

	private final GoogleAnalytics analytics;
	private final String name;

	Tracker(GoogleAnalytics analytics, String name) {
		this.analytics = analytics;
		this.name = name;
	}

	public void send(Map<String, String> hit) {
		Log.i(GoogleAnalytics.TAG, (analytics.isDryRun() ? "[dry run] " : "")
				+ "Tracker " + name + " hit: " + hit);
	}
}
