/*
 * Checks what a launch through Splash leads to. It covers which screen follows depending on the
 * home preference and on whether the server check succeeds, the download and caching of the splash
 * image, the same-day check, and the retry button of DetectConnection. The statics
 * Splash.serverReachable and the MainActivity fields persist across tests, so each test resets
 * them. The indicator body served with non-ASCII text is put back afterwards.
 */
package com.lanvolix.snow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.lanvolix.snow.util.MiscUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Calendar;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	private static final String INDICATOR = "_SPLASH_IMAGE_UPDATE_INDICATOR.txt";
	private static final String MDPI = "android-snow-splash-mdpi.jpg";
	private static DetectConnection detect;
	private String indicator;

	@Before
	public void setUp() throws Exception {
		Stubs.up();
		// A short text beyond ASCII: the saved copy must read back the same, or each launch downloads again.
		indicator = Stubs.serve("https://mobile-apps.forecast.example/special/snow-app/" + INDICATOR, "Neige fraîche — 1 déc\n");
		// moveOn waits for this flag to reach the expected value, so it must start as false and
		// not as a value left over from an earlier test.
		Splash.serverReachable = false;
		MainActivity.selectedRegion = null;
		MainActivity.selectedApiName = null;
		MainActivity.homeSite = null;
	}

	@After
	public void tearDown() throws Exception {
		// setUp replaced the served indicator, and this puts back the body it returned, since the
		// served copy is shared by every test class in the JVM.
		Stubs.serve("https://mobile-apps.forecast.example/special/snow-app/" + INDICATOR, indicator);
		// Leaves the statics as the empty strings and "not_set" that MenuTest's setUp also uses,
		// rather than the nulls set above.
		MainActivity.selectedRegion = MainActivity.selectedApiName = "";
		MainActivity.homeSite = "not_set";
	}

	@Test
	public void launchOpensHomeForecastAfterSplash() throws Exception {
		// Home keys have the form "Island|API_NAME" with the value true. With one present, the
		// splash leads straight to that field's forecast.
		prefs("home").edit().putBoolean("SouthIsland|MOUNT-HUTT", true).commit();
		Intent i = moveOn(launch(), true);
		assertEquals(MainActivity.createSnowIntent(RuntimeEnvironment.getApplication(), "MOUNT-HUTT").getComponent(), i.getComponent());
		assertEquals("MOUNT-HUTT", i.getStringExtra("SKFIELD_API_FIELD"));
	}

	@Test
	public void launchWithoutHomeOrServer() throws Throwable {
		// With no home set, a reachable server leads to the home selector. When the TLS connection
		// fails, the launch leads to DetectConnection instead.
		assertEquals(HomeScreenSelector.class.getName(), moveOn(launch(), true).getComponent().getClassName());
		untrusted(() -> assertEquals(DetectConnection.class.getName(),
				moveOn(launch(), false).getComponent().getClassName()));
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void sameDayLaunchMovesOnAtOnceWithHomeIsland() {
		// Once the splash has been marked as shown today, the layout has no splash image view and
		// the next activity is started during setup, without advancing the clock.
		MiscUtils.markSplashShown(prefs("splashscreenPrefsFile"));
		SharedPreferences home = prefs("home");
		home.edit().putBoolean("NorthIsland|WHAKAPAPA", true).commit();
		Splash s = Robolectric.buildActivity(Splash.class).setup().get();
		assertNull(s.findViewById(R.id.splash_screen_image));
		assertEquals("WHAKAPAPA", shadowOf(s).getNextStartedActivity().getStringExtra("SKFIELD_API_FIELD"));
		// The region comes from the island prefix of the home key, so "NorthIsland" gives "North".
		// Calling resolveStartIntent again re-reads the prefs, and "SouthIsland" gives "South".
		assertEquals("North", MainActivity.selectedRegion);
		home.edit().clear().putBoolean("SouthIsland|CARDRONA", true).commit();
		Splash.resolveStartIntent(home, s);
		assertEquals("South", MainActivity.selectedRegion);
		assertEquals("hdpi", s.getDensityBucket());
	}

	/** The first launch also warms the host: a real 2 s timer shows the cached image unless the download came first. */
	@Test
	@Config(qualifiers = "xhdpi")
	public void splashImageDownloadedElseCachedElseDefault() throws Exception {
		// On the first launch the xhdpi image is downloaded and saved as splash-image.jpg. The
		// indicator is saved in trimmed form.
		assertEquals("xhdpi", launch().getDensityBucket());
		assertTrue(Stubs.waitFor(() -> file("splash-image.jpg").exists()));
		assertArrayEquals(served("android-snow-splash-xhdpi.jpg"), Files.readAllBytes(file("splash-image.jpg").toPath()));
		String indicator = new String(served(INDICATOR)).trim();
		assertEquals(indicator, Files.readString(file(INDICATOR).toPath()));
		// A different saved indicator makes the next launch download again. The downloaded file is
		// 64 wide, so it replaces the 32-wide mdpi copy put in the cache.
		save(INDICATOR, "old".getBytes());
		save("splash-image.jpg", served(MDPI));
		Splash s = launch();
		assertTrue(Stubs.waitFor(() -> width(s) == 64));
		// The indicator now matches, so nothing is downloaded and the cached mdpi image, 32 wide,
		// is shown.
		save("splash-image.jpg", served(MDPI));
		Splash c = launch();
		assertTrue(Stubs.waitFor(() -> width(c) == 32));
		// With no cached file and no download, the splash falls back to R.drawable.splash on a
		// white background.
		assertTrue(file("splash-image.jpg").delete());
		Splash d = launch();
		assertTrue(Stubs.waitFor(() -> d.imageShown));
		assertEquals(Color.WHITE, ((ColorDrawable) d.findViewById(R.id.splash_screen_layout).getBackground()).getColor());
		assertEquals(R.drawable.splash, shadowOf(((BitmapDrawable) image(d)).getBitmap()).getCreatedFromResId());
	}

	@Test
	public void isSameDay() {
		SharedPreferences p = prefs("day");
		// Empty prefs count as a different day, and a dayViewed value from yesterday also counts
		// as a different day.
		assertFalse(MiscUtils.isSameDay(p));
		MiscUtils.markSplashShown(p);
		assertTrue(MiscUtils.isSameDay(p));
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, -1);
		p.edit().putLong("dayViewed", c.getTimeInMillis()).commit();
		assertFalse(MiscUtils.isSameDay(p));
	}

	@Test
	public void retryOpensStartScreen() throws Exception {
		assertEquals(HomeScreenSelector.class.getName(), retry(true).getComponent().getClassName());
	}

	@Test
	public void retryWhileUnreachableBringsButtonBack() throws Throwable {
		// When the retried check fails, retry returns null and the button comes back in place of
		// the progress bar.
		untrusted(() -> assertNull(retry(false)));
		assertEquals(View.VISIBLE, detect.findViewById(R.id.redetect_button).getVisibility());
		assertEquals(View.GONE, detect.findViewById(R.id.redetect_progressbar).getVisibility());
	}

	private static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
	}

	/** The check's result is awaited; the activity moves on at 3.1 s, not before. */
	private static Intent moveOn(Activity a, boolean reachable) throws Exception {
		// First waits for the check's result. After 3000 ms of looper time nothing has been
		// started yet, and 100 ms later the next activity has been started.
		assertTrue(Stubs.waitFor(() -> Splash.serverReachable == reachable));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertNull(shadowOf(a).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return shadowOf(a).getNextStartedActivity();
	}

	private static Intent retry(boolean reachable) throws Exception {
		// Starts the flag at the opposite value, so the wait in moveOn passes only once the
		// retried check has written its result.
		Splash.serverReachable = !reachable;
		// Kept in a static field so that retryWhileUnreachableBringsButtonBack can inspect the
		// views after untrusted has returned.
		DetectConnection d = detect = Robolectric.buildActivity(DetectConnection.class).setup().get();
		d.findViewById(R.id.redetect_button).performClick();
		// A click hides the button and shows the progress bar while the check runs.
		assertEquals(View.GONE, d.findViewById(R.id.redetect_button).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.redetect_progressbar).getVisibility());
		return moveOn(d, reachable);
	}

	/** The server check fails for real: no certificate is trusted, so the TLS connection cannot open. */
	private static void untrusted(ThrowingRunnable r) throws Throwable {
		SSLSocketFactory old = HttpsURLConnection.getDefaultSSLSocketFactory();
		SSLContext c = SSLContext.getInstance("TLS");
		// An empty TrustManager array accepts no server certificate, so every HTTPS handshake
		// fails. The finally block restores the default factory for later tests.
		c.init(null, new TrustManager[0], null);
		HttpsURLConnection.setDefaultSSLSocketFactory(c.getSocketFactory());
		try {
			r.run();
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(old);
		}
	}

	private static byte[] served(String name) throws Exception {
		// Reads from the copy made by Stubs.up, whose location is held in the "stubs.copy"
		// property. These are the bytes the app downloads.
		return Files.readAllBytes(Path.of(System.getProperty("stubs.copy"), "mobile-apps.forecast.example/special/snow-app", name));
	}

	private static File file(String name) {
		// Resolves to the app's private files directory, where the splash code keeps its image and
		// indicator.
		return RuntimeEnvironment.getApplication().getFileStreamPath(name);
	}

	private static void save(String name, byte[] data) throws Exception {
		Files.write(file(name).toPath(), data);
	}

	private static Splash launch() {
		// Clears the day mark so that the launch runs the full splash rather than moving on at
		// once.
		prefs("splashscreenPrefsFile").edit().clear().commit();
		return Robolectric.buildActivity(Splash.class).setup().get();
	}

	private static Drawable image(Activity a) {
		return ((ImageView) a.findViewById(R.id.splash_screen_image)).getDrawable();
	}

	private static int width(Activity a) {
		// Returns -1 while the view holds no bitmap, for example before an image is set, so
		// waitFor keeps polling.
		return image(a) instanceof BitmapDrawable ? ((BitmapDrawable) image(a)).getBitmap().getWidth() : -1;
	}
}
