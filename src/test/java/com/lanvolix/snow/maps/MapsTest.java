/*
 * Robolectric tests for the three map screens: the rain radar, the three-day rain forecast and the
 * surface pressure charts. Each screen runs against feeds served by Stubs. FEEDS, SCREENS, DESC
 * and WEB are parallel arrays that share one screen index k, so start(k) picks the activity, its
 * webview and its description view together. A test starts a screen and waits through
 * Stubs.waitFor until the feed has filled the views. It then checks titles, scrubber cells,
 * description text and the HTML handed to the WebView, and the playback tests also measure real
 * elapsed time.
 */
package com.lanvolix.snow.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvolix.snow.MainActivity;
import com.lanvolix.snow.R;
import com.lanvolix.snow.Stubs;
import com.lanvolix.snow.util.MiscUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MapsTest {

	/**
	 * Feed URLs in screen order. A test swaps the body served for one index through Stubs.serve
	 * and puts the old body back in a finally block.
	 */
	private static final String[] FEEDS = {"https://mobile-apps.lanvolix.com/publicData/mobileRainRadar_RADAR320_WELLINGTON",
			"https://mobile-apps.forecast.example/publicData/mobileRainForecast3Day",
			"https://mobile-apps.lanvolix.com/publicData/mobileTasmanSeaCombinedCharts"};
	/**
	 * This order defines k: 0 is the radar, 1 the three-day forecast and 2 the pressure charts.
	 * DESC and WEB below follow the same order.
	 */
	private static final List<Class<? extends Activity>> SCREENS = List.of(RainRadarActivity.class,
			ThreeDayRainForecast.class, SurfacePressureChartsActivity.class);
	private static final int[] DESC = {R.id.rain_radar_description, R.id.threeday_rain_description, R.id.tasmansea_description};
	private static final int[] WEB = {R.id.rain_radar_webview, R.id.threeday_rain_webview, R.id.tasmansea_webview};
	/**
	 * Holds every controller that start() built, so tearDown can pause, stop and destroy it.
	 * Controllers built by regions() are not added.
	 */
	private final List<ActivityController<? extends Activity>> open = new ArrayList<>();
	/**
	 * The activity most recently opened by start or regions. Every view helper looks its id up
	 * here, so a test inspects one screen at a time.
	 */
	private Activity a;

	@Before
	public void setUp() throws Exception {
		Stubs.up();
		// Marks the splash as already shown and clears the static selected field name before each
		// test, so no test sees a value left by another.
		MiscUtils.markSplashShown(RuntimeEnvironment.getApplication().getSharedPreferences("splashscreenPrefsFile", 0));
		MainActivity.selectedApiName = "";
	}

	@After
	public void tearDown() {
		// Tears down in the order the controllers were opened. Each one was resumed, so the pause,
		// stop, destroy chain is valid.
		for (ActivityController<? extends Activity> c : open) {
			c.pause().stop().destroy();
		}
	}

	private Activity start(int k, Intent intent) {
		// Only create() runs before the width is set. The fake width is therefore in place before
		// start and resume trigger the first feed load.
		ActivityController<? extends Activity> c = Robolectric.buildActivity(SCREENS.get(k), intent).create();
		// Robolectric's WebView takes no size from layout; webImage only hands it HTML once it has a width.
		ReflectionHelpers.setField(c.get().findViewById(WEB[k]), "mRight", 320);
		// Finishes the lifecycle, records the controller for tearDown and makes it the current
		// screen.
		open.add(c.start().postCreate(null).resume().visible());
		return a = c.get();
	}

	private Activity start(int k) {
		// All three screens get the same region extra. In the shown tests only the radar screen's
		// results depend on the region.
		return start(k, new Intent().putExtra("RAIN_RADAR_INTENT_FIELD", "WELLINGTON"));
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private boolean shows(int id, String s) {
		return text(id).equals(s);
	}

	private boolean visible(int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * One scrubber cell per frame in the feed. The stubbed feeds give 3 cells on each screen.
	 */
	private int cells(int id) {
		return ((ViewGroup) a.findViewById(id)).getChildCount();
	}

	// Leaves the screen and comes back: onResume loads the feed again, which builds new cells.
	private void comeBack(int scrubber) throws Exception {
		// Keeps the first cell object so the wait below can tell that the cells were rebuilt. It
		// compares identity, not count.
		View first = ((ViewGroup) a.findViewById(scrubber)).getChildAt(0);
		// Cycles the most recently opened controller through pause, stop, restart, start and
		// resume, which calls onResume again.
		open.get(open.size() - 1).pause().stop().restart().start().resume();
		assertTrue(Stubs.waitFor(() -> ((ViewGroup) a.findViewById(scrubber)).getChildAt(0) != first));
		// A count of still 3 after the rebuild shows that the reload replaced the old cells
		// instead of appending to them.
		assertEquals(3, cells(scrubber));
	}

	private String web(int id) {
		// Returns an empty string until the WebView has been given HTML, so the contains checks in
		// waitFor stay false instead of throwing on null.
		LoadDataWithBaseURL d = shadowOf((WebView) a.findViewById(id)).getLastLoadDataWithBaseURL();
		return d == null ? "" : d.data;
	}

	private void click(int... ids) {
		for (int id : ids) {
			// Clicks are handled synchronously in order, so a text assertion made right after a
			// click sees its effect.
			a.findViewById(id).performClick();
		}
	}

	// The players wait 2 s of real time on a thread, then step through their Handler.
	private void tick(BooleanSupplier done) throws Exception {
		long t = System.nanoTime();
		assertTrue(Stubs.waitFor(done));
		// The threshold is 1 s, below the 2 s timer, which allows for the time already spent
		// before tick is called. A step that arrived quickly, without the timer, fails this check.
		assertTrue(System.nanoTime() - t > 1_000_000_000L);
	}

	private MainActivity regions() {
		// Builds the region list screen fully through setup(). It is not added to open, so
		// tearDown never touches it.
		MainActivity m = Robolectric.buildActivity(RainRadarSelectionActivity.class).setup().get();
		a = m;
		return m;
	}

	@Test
	public void rainRadarOpensTheTappedRegion() throws Exception {
		ListView list = (ListView) regions().findViewById(R.id.standard_listview);
		// The list has nine regions with New Zealand first. Position 5 is the one whose intent
		// carries WELLINGTON.
		assertEquals(9, list.getCount());
		assertEquals("New Zealand", list.getItemAtPosition(0));
		// Passes a null view with position 5 and id 5, which is enough for the item-click listener
		// to start the radar.
		list.performItemClick(null, 5, 5);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(RainRadarActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("WELLINGTON", next.getStringExtra("RAIN_RADAR_INTENT_FIELD"));
		// Starts the radar with the exact intent the list produced, instead of the default intent
		// from start(k).
		start(0, next);
		assertTrue(Stubs.waitFor(() -> shows(R.id.rain_radar_title, "Wellington Rain Radar")));
		assertEquals(3, cells(R.id.rain_radar_scrubber));
		// The first of the three frames is shown before any playback step.
		assertEquals("Saturday 1 August 7:00am", text(R.id.rain_radar_description));
		assertTrue(Stubs.waitFor(() -> web(R.id.rain_radar_webview).contains("https://mobile-apps.lanvolix.com/images/radar/frame-1.png")));
		comeBack(R.id.rain_radar_scrubber);
	}

	@Test
	public void threeDayRainForecastShowsTheFirstDay() throws Exception {
		start(1);
		assertTrue(Stubs.waitFor(() -> shows(R.id.threeday_rain_description, "Saturday 1 August")));
		assertEquals("Issued at 6:00am Sat 1 Aug", text(R.id.threeday_rain_issuedTime));
		assertEquals(3, cells(R.id.threeday_rain_scrubber));
		assertTrue(Stubs.waitFor(() -> web(R.id.threeday_rain_webview).contains("https://mobile-apps.forecast.example/images/rain3day/day-1.png")));
		comeBack(R.id.threeday_rain_scrubber);
	}

	@Test
	public void pressureChartsStartOnTheSelectedChart() throws Exception {
		start(2);
		assertTrue(Stubs.waitFor(() -> shows(R.id.tasmansea_description, "Forecast for noon Saturday")));
		assertEquals("Issued at 1:00pm Fri 31 Jul", text(R.id.tasmansea_issuedTime));
		assertEquals(3, cells(R.id.tasmansea_scrubber));
		assertTrue(Stubs.waitFor(() -> web(R.id.tasmansea_webview).contains("https://mobile-apps.lanvolix.com/images/tasman/chart-2.png")));
		comeBack(R.id.tasmansea_scrubber);
	}

	@Test
	public void radarAutoplaysToTheEndThenStepsAndWraps() throws Exception {
		start(0);
		assertTrue(Stubs.waitFor(() -> cells(R.id.rain_radar_scrubber) == 3));
		assertTrue(visible(R.id.rain_radar_pause_btn));
		// Autoplay starts on its own and has reached the second frame here.
		assertTrue(Stubs.waitFor(() -> shows(R.id.rain_radar_description, "Saturday 1 August 7:15am")));
		// Pause and play before the pending tick: play steps at once, and only its own timer steps next.
		Thread.sleep(1200);
		click(R.id.rain_radar_pause_btn, R.id.rain_radar_play_btn);
		// Play moved straight from 7:15 to the third frame, 7:30, without waiting for a timer.
		assertEquals("Saturday 1 August 7:30am", text(R.id.rain_radar_description));
		tick(() -> visible(R.id.rain_radar_play_btn));
		// At the last frame the radar stops itself, shows play instead of pause and stays on 7:30.
		assertTrue(!visible(R.id.rain_radar_pause_btn) && shows(R.id.rain_radar_description, "Saturday 1 August 7:30am"));
		// Right from the last frame wraps to the first, and left from the first wraps back to the
		// last.
		click(R.id.rain_radar_right_btn);
		assertEquals("Saturday 1 August 7:00am", text(R.id.rain_radar_description));
		click(R.id.rain_radar_left_btn);
		assertEquals("Saturday 1 August 7:30am", text(R.id.rain_radar_description));
		click(R.id.rain_radar_right_btn);
		assertEquals("Saturday 1 August 7:00am", text(R.id.rain_radar_description));
		// The key button toggles the key view on and off.
		click(R.id.rain_radar_key_btn);
		assertTrue(visible(R.id.rain_radar_key));
		click(R.id.rain_radar_key_btn);
		assertTrue(!visible(R.id.rain_radar_key));
	}

	@Test
	public void threeDayPlaybackEndsOnTheFirstDay() throws Exception {
		start(1);
		assertTrue(Stubs.waitFor(() -> shows(R.id.threeday_rain_description, "Saturday 1 August")));
		// Left from the first day wraps to the last day.
		click(R.id.threeday_rain_left_btn);
		assertEquals("Monday 3 August", text(R.id.threeday_rain_description));
		// Right wraps back to Saturday, and play then steps straight to Sunday.
		click(R.id.threeday_rain_right_btn, R.id.threeday_rain_play_btn);
		assertEquals("Sunday 2 August", text(R.id.threeday_rain_description));
		Thread.sleep(1200);
		click(R.id.threeday_rain_pause_btn, R.id.threeday_rain_play_btn);
		assertEquals("Monday 3 August", text(R.id.threeday_rain_description));
		tick(() -> visible(R.id.threeday_rain_play_btn));
		// When its timer step runs after Monday, the forecast stops and is back on the first day.
		assertEquals("Saturday 1 August", text(R.id.threeday_rain_description));
		click(R.id.threeday_rain_key_btn);
		assertTrue(visible(R.id.threeday_rain_key));
	}

	@Test
	public void chartsPlaybackReturnsToTheSelectedChart() throws Exception {
		start(2);
		assertTrue(Stubs.waitFor(() -> shows(R.id.tasmansea_description, "Forecast for noon Saturday")));
		// Two right steps from the opening chart wrap round to the analysis.
		click(R.id.tasmansea_right_btn, R.id.tasmansea_right_btn);
		assertEquals("Analysis for noon Friday", text(R.id.tasmansea_description));
		click(R.id.tasmansea_left_btn, R.id.tasmansea_play_btn);
		assertEquals("Forecast for noon Sunday", text(R.id.tasmansea_description));
		tick(() -> visible(R.id.tasmansea_play_btn));
		// When playback stops, the screen is back on the chart it opened with.
		assertEquals("Forecast for noon Saturday", text(R.id.tasmansea_description));
	}

	@Test
	public void slowRadarFeedStillStartsOnTheFirstFrame() throws Exception {
		// The gate holds the feed responses. The 2.5 s sleep, longer than the 2 s player delay,
		// plus idling the main looper lets any early timer work run before any data arrives.
		CountDownLatch gate = Stubs.holdFeeds();
		try {
			start(0);
			Thread.sleep(2500);
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			// The gate is released in finally, so a failure inside start cannot leave feeds held
			// for the later steps.
			Stubs.releaseFeeds(gate);
		}
		assertTrue(Stubs.waitFor(() -> cells(R.id.rain_radar_scrubber) == 3));
		// Even with the late feed, the radar starts on the first frame instead of a later one.
		assertEquals("Saturday 1 August 7:00am", text(R.id.rain_radar_description));
	}

	@Test
	public void failedFeedShowsTheAlert() throws Exception {
		for (int k = 0; k < 3; k++) {
			// Serving null makes the feed request fail. The old body is returned so it can be
			// restored.
			String old = Stubs.serve(FEEDS[k], null);
			try {
				// Clears the alert left by the previous k, so the wait below only sees this
				// screen's alert.
				ShadowAlertDialog.reset();
				start(k);
				assertTrue(Stubs.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
				assertEquals("There was a problem accessing the server",
						shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			} finally {
				Stubs.serve(FEEDS[k], old);
			}
		}
	}

	@Test
	public void feedWithoutImagesShowsTheErrorInItsOwnView() throws Exception {
		for (int k = 0; k < 3; k++) {
			// "{}" parses, but it has no images, so each screen writes the error into its own
			// description view.
			String old = Stubs.serve(FEEDS[k], "{}");
			try {
				start(k);
				// Copied to a local because the lambda needs an effectively final value and k
				// changes.
				int desc = DESC[k];
				assertTrue(Stubs.waitFor(() -> shows(desc, "Sorry, there was an error fetching the latest images, please try again later")));
				assertTrue(visible(desc));
			} finally {
				Stubs.serve(FEEDS[k], old);
			}
		}
	}

	@Test
	public void radarRegionFollowsTheField() throws Exception {
		MainActivity m = regions();
		// getRainRadarRegion maps the static selected field name to a radar region. For example,
		// CARDRONA maps to INVERCARGILL, and an unknown name gives null.
		MainActivity.selectedApiName = "CARDRONA";
		assertEquals("INVERCARGILL", m.getRainRadarRegion());
		MainActivity.selectedApiName = "WHAKAPAPA";
		assertEquals("NEW-PLYMOUTH", m.getRainRadarRegion());
		MainActivity.selectedApiName = "NOWHERE";
		assertNull(m.getRainRadarRegion());
	}
}
