/*
 * Opens the screens outside the forecasts: About, photo credits, the info page from the server,
 * the video player, the forecast screen's analytics event, and cache clearing. Each activity is
 * built with Robolectric, and the helpers read what reached its WebView or which activity it
 * started. Tests that change a served body put the old one back afterwards.
 */
package com.lanvolix.snow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.androidquery.callback.BitmapAjaxCallback;
import com.lanvolix.snow.about.AboutActivity;
import com.lanvolix.snow.about.InfoPages;
import com.lanvolix.snow.html5.PhotoCreditsActivity;
import com.lanvolix.snow.util.MiscUtils;
import com.lanvolix.snow.video.VideoActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

	private static final String INFO = "https://mobile-apps.alpine-weather.example/apps/snow/placeholder/index.html";
	private static final String PLAYLIST = "https://video-catalog.stubs.example/playlists/1684537376001";

	@Before
	public void setUp() throws Exception {
		Stubs.up();
		MiscUtils.markSplashShown(RuntimeEnvironment.getApplication().getSharedPreferences("splashscreenPrefsFile", 0));
		// An empty current screen means that no menu tap is suppressed as a tap on the screen
		// already open.
		MainActivity.currentActivityName = "";
	}

	private static <T extends Activity> T open(Class<T> c) {
		return Robolectric.buildActivity(c).setup().get();
	}

	private static Intent menu(Activity a, String label) {
		ListView l = (ListView) a.findViewById(R.id.listview);
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			View v = l.getAdapter().getView(i, null, l);
			// Assumes every menu row is a TextView. Every row whose label matches is clicked, but
			// only the first activity started is returned.
			if (((TextView) v).getText().toString().equals(label)) {
				l.performItemClick(v, i, i);
			}
		}
		return shadowOf(a).getNextStartedActivity();
	}

	private static String page(Activity a, int id) {
		// Returns the HTML last passed to loadDataWithBaseURL, rather than a loaded URL.
		return shadowOf((WebView) a.findViewById(id)).getLastLoadDataWithBaseURL().data;
	}

	private static void assertCloses(Activity a, int id) {
		a.findViewById(id).performClick();
		assertTrue(a.isFinishing());
	}

	private static boolean cached() {
		// memPut is protected, so an anonymous subclass calls it from an instance initializer. The
		// method then reports whether the bitmap is in the memory cache.
		new BitmapAjaxCallback() {
			{
				memPut("test://bitmap", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
			}
		};
		return BitmapAjaxCallback.isMemoryCached("test://bitmap");
	}

	@Test
	public void aboutFromTheMenu() throws Exception {
		Intent i = menu(open(InfoPages.class), "About");
		assertEquals(AboutActivity.class.getName(), i.getComponent().getClassName());
		AboutActivity a = Robolectric.buildActivity(AboutActivity.class, i).setup().get();
		assertEquals("Version 1.2.3", ((TextView) a.findViewById(R.id.about_version)).getText().toString());
		assertTrue(page(a, R.id.about_webview).contains("http://about.alpine-weather.example/application-terms/"));
		View credits = a.findViewById(R.id.about_photo_credits);
		ViewGroup p = (ViewGroup) credits.getParent();
		// The view just before the photo credits row is the developer link, which opens a web view
		// intent.
		p.getChildAt(p.indexOfChild(credits) - 1).performClick();
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://app-developer.example", web.getDataString());
		credits.performClick();
		assertEquals(PhotoCreditsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertCloses(a, R.id.infopage_top_bar_close_btn);
	}

	@Test
	public void photoCreditsShowTheAsset() throws Exception {
		PhotoCreditsActivity a = open(PhotoCreditsActivity.class);
		String html = new String(a.getAssets().open("photocredits.html").readAllBytes());
		assertEquals(html, page(a, R.id.mybrowser));
		assertCloses(a, R.id.credits_detail_top_bar_close_btn);
	}

	@Test
	public void infoPageFromTheServer() throws Exception {
		Intent i = menu(open(AboutActivity.class), "Safety Information");
		InfoPages a = Robolectric.buildActivity(InfoPages.class, i).setup().get();
		assertTrue(Stubs.waitFor(() -> a.findViewById(R.id.sponsors_loading).getVisibility() == View.GONE));
		String html = Files.readString(new File(System.getProperty("stubs.data"), INFO.substring(8)).toPath());
		assertEquals(html, page(a, R.id.webview_html));
		assertEquals(INFO, shadowOf((WebView) a.findViewById(R.id.webview_html)).getLastLoadDataWithBaseURL().baseUrl);
		assertCloses(a, R.id.infopage_top_bar_close_btn);
	}

	@Test
	public void videoPlaysThePlaylistsFirstVideo() throws Exception {
		VideoActivity a = open(VideoActivity.class);
		// Waits only until the spinner is hidden, then checks which URI the player was given.
		assertTrue(Stubs.waitFor(() -> a.findViewById(R.id.video_spinner).getVisibility() != View.VISIBLE));
		assertEquals("https://video-catalog.stubs.example/videos/snow-update.mp4",
				shadowOf((VideoView) a.findViewById(R.id.bc_video_view)).getVideoURIString());
		assertCloses(a, R.id.video_player_top_bar_close_btn);
	}

	@Test
	public void emptyOrMissingPlaylistShowsUnavailable() throws Exception {
		// The first call only captures the original playlist. The loop then serves an empty list,
		// then nothing, and both must show the unavailable view with the player hidden.
		String old = Stubs.serve(PLAYLIST, "{\"id\":\"1684537376001\",\"videos\":[]}");
		try {
			for (String body : new String[] {"{\"id\":\"1684537376001\",\"videos\":[]}", null}) {
				Stubs.serve(PLAYLIST, body);
				VideoActivity a = open(VideoActivity.class);
				assertTrue(Stubs.waitFor(() -> a.findViewById(R.id.video_player_unavailable).getVisibility() == View.VISIBLE));
				assertEquals(View.GONE, a.findViewById(R.id.bc_video_view).getVisibility());
				assertNotEquals(View.VISIBLE, a.findViewById(R.id.video_spinner).getVisibility());
			}
		} finally {
			Stubs.serve(PLAYLIST, old);
		}
	}

	@Test
	public void screenEventsReachTheAppsTracker() throws Exception {
		Robolectric.buildActivity(com.lanvolix.snow.snow.SnowFragmentActivity.class,
				MainActivity.createSnowIntent(RuntimeEnvironment.getApplication(), "MOUNT-HUTT")).setup();
		// The action is the field's API name in lower case, so "MOUNT-HUTT" gives "mount-hutt".
		// The hit is polled for in the log because it is sent asynchronously.
		assertTrue(Stubs.waitFor(() -> ShadowLog.getLogsForTag("GoogleAnalytics").stream()
				.anyMatch(l -> l.msg.equals("Tracker global_tracker hit: {&t=event, &ec=Skifield, &ea=mount-hutt}"))));
	}

	@Test
	public void cachesAreClearedOnLowMemoryAndWhenTheTaskEnds() throws Exception {
		assertTrue(cached());
		// A low-memory callback must empty the bitmap memory cache.
		RuntimeEnvironment.getApplication().onLowMemory();
		assertFalse(BitmapAjaxCallback.isMemoryCached("test://bitmap"));
		ActivityController<AboutActivity> c = Robolectric.buildActivity(AboutActivity.class).setup();
		ActivityController<AboutActivity> top = Robolectric.buildActivity(AboutActivity.class).setup();
		// Destroying an activity that is not the task root keeps both caches. Destroying the root
		// empties the memory cache and removes the 3,500,000-byte file.
		shadowOf(top.get()).setIsTaskRoot(false);
		File big = new File(com.androidquery.util.AQUtility.getCacheDir(c.get()), "big");
		Files.write(big.toPath(), new byte[3500000]);
		assertTrue(cached());
		top.pause().stop().destroy();
		assertTrue(BitmapAjaxCallback.isMemoryCached("test://bitmap"));
		c.pause().stop().destroy();
		assertFalse(BitmapAjaxCallback.isMemoryCached("test://bitmap"));
		// The file's removal is polled for, since it may finish after destroy returns.
		assertTrue(Stubs.waitFor(() -> !big.exists()));
	}
}
