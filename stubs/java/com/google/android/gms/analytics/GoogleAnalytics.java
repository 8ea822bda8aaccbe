// Stand-in for Google Play services' GoogleAnalytics: one instance per application that hands
// out trackers; nothing is sent anywhere, hits are only logged.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

public class GoogleAnalytics {

	static final String TAG = "GoogleAnalytics";

	private static GoogleAnalytics instance;

	private final Context context;
	private volatile boolean dryRun;

	private GoogleAnalytics(Context context) {
		this.context = context;
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		Context application = context.getApplicationContext() != null
				? context.getApplicationContext() : context;
		// A different application context gives a new instance here; Google's class keeps its
		// first one.
		if (instance == null || instance.context != application)
			instance = new GoogleAnalytics(application);
		return instance;
	}

	/** Makes a tracker configured by the given XML resource; its entry name names the tracker. */
	public Tracker newTracker(int xmlResId) {
		String name;
		try {
			name = context.getResources().getResourceEntryName(xmlResId);
		} catch (Resources.NotFoundException e) {
			name = "0x" + Integer.toHexString(xmlResId);
		}
		return new Tracker(this, name);
	}

	public void setDryRun(boolean dryRun) {
		this.dryRun = dryRun;
		Log.i(TAG, "Dry run " + (dryRun ? "on" : "off"));
	}

	boolean isDryRun() {
		return dryRun;
	}
}
