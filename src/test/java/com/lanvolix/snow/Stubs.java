package com.lanvolix.snow;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Test helper: brings up the data stand-in of stubs/server once, and lets the app's background
 * work (Android Query, AsyncTask, threads) call back on the main looper.
 */
public final class Stubs {

	public static void up() throws Exception {
		// DataServer is in the default package, out of reach of an import.
		Class.forName("DataServer").getMethod("ensureStarted").invoke(null);
	}

	/** Idles the main looper until done holds, for ten seconds at most; returns whether it did. */
	public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}
