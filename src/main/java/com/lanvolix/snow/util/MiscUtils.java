/*
 * Static helpers for private internal-storage files, analytics events and a once-per-day check
 * kept in SharedPreferences. markSplashShown stores the current time under dayViewed, and
 * isSameDay compares that stored time with now by calendar day, so together they tell whether
 * something was already shown today. fileExists, readInternalFile and writeInternalFile all work
 * in the same app files directory.
 */
package com.lanvolix.snow.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class MiscUtils {

	public static String readInternalFile(Context context, String filename) throws IOException {
		Log.i("MiscUtils", "Saving file to internal cache: " + filename);
		FileInputStream inputStream = context.openFileInput(filename);
		ByteArrayOutputStream bldr = null;
		// Reads one byte at a time while available() reports more; the builder is made only when
		// there is a byte, so an empty file returns "".
		while (inputStream.available() > 0) {
			if (bldr == null) {
				bldr = new ByteArrayOutputStream();
			}
			// Bytes are gathered and decoded together, so a character of several bytes stays whole.
			bldr.write(inputStream.read());
		}
		inputStream.close();
		if (bldr != null)
			return bldr.toString("UTF-8");
		else
			return "";
	}

	/**
	 * Maps null to "" so callers can compare without a null check; toLowerCase uses the default
	 * locale.
	 */
	public static String toLowerOrEmpty(String s) {
		if (s == null)
			return "";
		return s.toLowerCase();
	}

	public static void writeInternalFile(Context context, byte[] data, String filename) throws IOException {
		Log.i("MiscUtils", "Saving file to internal cache: " + filename);
		// MODE_PRIVATE replaces any existing file of that name and keeps it readable only by this
		// app.
		FileOutputStream outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
		outputStream.write(data);
		outputStream.close();
	}

    /**
     * The shorter overloads pass null for the missing parts, and the full form leaves null parts
     * out.
     */
    public static void trackEvent(Tracker tracker, String category)
    {
        trackEvent(tracker, category, null, null);
    }

    public static void trackEvent(Tracker tracker, String category, String action)
    {
        trackEvent(tracker, category, action, null);
    }

    public static void trackEvent(Tracker tracker, String category, String action, String label)
    {
        try
        {
            // Null parts are dropped from the log line, e.g. category "map" with action "zoom"
            // logs "Tracking category: map, action: zoom".
            Log.i("MetAnalytics", "Tracking category: " + category
                    + (action == null ? "" : (", action: " + action))
                    + (label == null ? "" : (", label: " + label)));
            HitBuilders.EventBuilder mapBuilder = new HitBuilders.EventBuilder();
            mapBuilder.setCategory(category);
            if (action != null)
                mapBuilder.setAction(action);
            if (label != null)
                mapBuilder.setLabel(label);
            tracker.send(mapBuilder.build());
        }
        catch (Exception e) 
        {
            // Any failure, including a null tracker, is logged here instead of reaching the
            // caller, so event tracking never interrupts the app.
            Log.e("MetAnalytics", e.getMessage(), e);
        }
    }

    public static boolean isDebugBuild() {
		// Always false, so every caller takes its non-debug path.
		return false;
	}

    public static boolean isSameDay(SharedPreferences pref) {
        // 0 is the default when dayViewed was never written, and it leads straight to false.
        long savedDate = pref.getLong("dayViewed", 0);
        boolean sameDay = false;
        if (savedDate != 0) {
            Calendar today = Calendar.getInstance();
            Calendar lastViewedDay = Calendar.getInstance();
            Date currentTime = new Date();
            today.setTime(currentTime);
            lastViewedDay.setTime(new Date(savedDate));
            // Year and day-of-year are compared in the default time zone: a mark at 23:50 and a
            // check at 00:10 the next day give different days and false, while 00:10 and 23:50 on
            // one date give true.
            sameDay = (today.get(Calendar.YEAR) == lastViewedDay.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == lastViewedDay
                    .get(Calendar.DAY_OF_YEAR));
            Log.i("MiscUtils", "sameDay: " + sameDay);
        }
        return sameDay;
    }

    public static void markSplashShown(SharedPreferences pref) {
        SharedPreferences.Editor editor = pref.edit();
        Date currentTime = new Date();
        editor.putLong("dayViewed", currentTime.getTime());
        // commit writes synchronously, and its success flag is ignored.
        editor.commit();
        Log.i("MiscUtils", "setting splashscreen date into sharedPreferences");
    }

    public static boolean fileExists(Context ctx, String filename) {
        // getFileStreamPath resolves the name in the same directory that openFileInput and
        // openFileOutput use.
        File file = ctx.getFileStreamPath(filename);
        return (file != null && file.exists());
    }
}
