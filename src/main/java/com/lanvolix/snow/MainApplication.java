/*
 * Creates one shared analytics tracker on first request and puts analytics in dry-run mode in
 * debug builds so no hits are sent. It also clears the image-loading bitmap cache when memory runs
 * low.
 */
package com.lanvolix.snow;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.lanvolix.snow.util.MiscUtils;
import com.androidquery.callback.BitmapAjaxCallback;

public class MainApplication extends Application
{

	private Tracker tracker;
	
	/**
	 * Synchronized so two threads calling at once cannot each create a tracker.
	 */
	public synchronized Tracker getTracker()
	{

		if (tracker == null)
		{
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			tracker = analytics.newTracker(R.xml.global_tracker);
		}
		
		return tracker;
	
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		if (MiscUtils.isDebugBuild()) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			analytics.setDryRun(true);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		BitmapAjaxCallback.clearCache();
	}
}
