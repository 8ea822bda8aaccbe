/*
 * Walks the app from Splash through each screen it opens, with the data served locally. It prints
 * the visible text of each screen, and the loop ends when a screen starts no further activity.
 */
package com.lanvolix.snow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric is the host that Android would be. Creates the launcher activity Splash,
 * runs the clock past its redirect and follows each activity started, printing each screen.
 * Not part of the test command; see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Stubs.up();
		Activity screen = Robolectric.buildActivity(Splash.class).setup().get();
		// The wait's result is ignored, so an unreachable server still continues to whatever
		// screen that leads to.
		Stubs.waitFor(() -> Splash.serverReachable);
		// 3100 ms matches the time at which the splash moves on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		while (screen != null) {
			// Twenty real 50 ms pauses, each followed by an idle, give background loads about a
			// second to post their results before the screen is printed.
			for (int i = 0; i < 20; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			System.out.println("== " + screen.getClass().getSimpleName() + " " + screen.getTitle());
			print(screen.getWindow().getDecorView());
			Intent next = shadowOf(screen).getNextStartedActivity();
			// Only the first activity that a screen started is followed.
			screen = next == null ? null : Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
	}

	private static void print(View view) {
		// A hidden view is skipped along with everything inside it.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		} else if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				print(list.getAdapter().getView(i, null, list));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
