/*
 * Robolectric tests for the ski field screen, SnowFragmentActivity. It is opened with an intent
 * from MainActivity.createSnowIntent and fed by Stubs. open() waits until either the detail view
 * or the error view is visible, and the tests then check tile text, drawables, sizes and
 * visibility for fields whose feeds differ. Other tests tap tiles and the warning banner to check
 * which activity starts and with what extras, and drive the options menu that writes the
 * favourites and home preferences. setUp resets the statics on MainActivity so that values set by
 * one test, such as selectedRegion being North, do not carry into the next.
 */
package com.lanvolix.snow.snow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ActionMenuView;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.util.Constants;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.lanvolix.snow.MainActivity;
import com.lanvolix.snow.R;
import com.lanvolix.snow.Stubs;
import com.lanvolix.snow.html5.AdvertActivity;
import com.lanvolix.snow.html5.ConditionsHTMLActivity;
import com.lanvolix.snow.html5.ForecastHTMLActivity;
import com.lanvolix.snow.html5.LiftsHTMLActivity;
import com.lanvolix.snow.maps.RainRadarActivity;
import com.lanvolix.snow.util.MiscUtils;
import com.lanvolix.snow.warnings.WarningsListActivity;
import com.lanvolix.snow.webcam.SnowWebCam;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ForecastTest {

	/**
	 * A JSON fragment that each tile's HTML page must contain. Those tests also require the text
	 * json.data to be absent from the page.
	 */
	private static final String HUTT = "\"manualForecastLocation\":\"Mt Hutt\"";

	@Before
	public void setUp() throws Exception {
		Stubs.up();
		MiscUtils.markSplashShown(prefs("splashscreenPrefsFile"));
		MainActivity.selectedRegion = "South";
		MainActivity.selectedApiName = "";
		MainActivity.selectedIsland = "";
		MainActivity.currentActivityName = "";
		MainActivity.homeSite = "not_set";
	}

	@Test
	public void forecastShowsTheFieldsFeed() throws Exception {
		SnowFragmentActivity a = open("MOUNT-HUTT");
		assertEquals("Mt Hutt", a.getTitle().toString());
		assertEquals(R.drawable.w_mounthutt, shadowOf(((ImageView) a.findViewById(R.id.snow_background)).getDrawable()).getCreatedFromResId());
		// texts() joins the views in the order listed, separated by "|". For example, the fifth
		// entry, 140, is the upper mountain base value.
		assertEquals("Updated at: 7:30am Sat 1 Aug|12|Last Snowfall 2 days ago|85|140|Open 9am to 4pm|Chains carried|5|1|2|2°C|-6°C|0mm|8cm",
				texts(a, R.id.report_updated, R.id.latest_snow_fall_value, R.id.latest_snow_fall_label, R.id.lower_mountain_base_value,
						R.id.upper_mountain_base_value, R.id.slider_conditions_tile_field_status_label, R.id.slider_conditions_tile_road_status_label,
						R.id.slider_lifts_tile_open_status_value, R.id.slider_lifts_tile_hold_status_value, R.id.slider_lifts_tile_closed_status_value,
						R.id.slider_forecast_tile_high_value, R.id.slider_forecast_tile_night_value, R.id.slider_forecast_tile_rain_value,
						R.id.slider_forecast_tile_snow_value));
		assertEquals(R.drawable.circle_green_check, circle(a, R.id.slider_conditions_tile_field_status_circle));
		assertEquals(R.drawable.circle_green_check, circle(a, R.id.slider_conditions_tile_road_status_circle));
		// 40 dp in pixels for the current display. The three snow values are expected at this size
		// for Mt Hutt, while Cardrona's upper base keeps 48 sp.
		float small = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, a.getResources().getDisplayMetrics());
		for (int id : new int[] {R.id.latest_snow_fall_value, R.id.lower_mountain_base_value, R.id.upper_mountain_base_value}) {
			assertEquals(small, ((TextView) a.findViewById(id)).getTextSize(), 0.01);
		}
		assertFalse(shown(a, R.id.snow_warning) || shown(a, R.id.snow_frag1_error));
		assertTrue(shown(a, R.id.slider_webcam_tile) && shown(a, R.id.slider_tv_tile) && shown(a, R.id.slider_advert_tile));
		for (int id : new int[] {R.id.slider_webcam_tile_img, R.id.slider_advert_tile_img}) {
			// The webcam and advert images load asynchronously, so the test waits until each
			// ImageView holds a bitmap drawable.
			assertTrue(Stubs.waitFor(() -> ((ImageView) a.findViewById(id)).getDrawable() instanceof BitmapDrawable));
			assertNotNull(((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap());
		}
		for (int id : new int[] {R.id.slider_advert_tile, R.id.slider_advert_tile_img}) {
			ViewGroup.LayoutParams lp = a.findViewById(id).getLayoutParams();
			// Compares height and width as one string, so "130x180" means 130 high and 180 wide,
			// for both the tile and its image.
			assertEquals("130x180", lp.height + "x" + lp.width);
		}
		assertTrue(a.findViewById(R.id.snow_frag1_dfp_ad) instanceof PublisherAdView);
		assertTrue(a.findViewById(R.id.snow_indicator) instanceof CirclePageIndicator);
	}

	@Test
	public void nullValuesHideTheirColumnsAndKeepTheSize() throws Exception {
		SnowFragmentActivity a = open("CARDRONA");
		assertEquals("Cardrona", a.getTitle().toString());
		// Cardrona's null values hide all three detail holders and the hold count, but the upper
		// base text keeps its 48 sp size.
		assertFalse(shown(a, R.id.detail_holder_left) || shown(a, R.id.detail_holder_center) || shown(a, R.id.detail_holder_right));
		assertFalse(shown(a, R.id.slider_lifts_tile_hold_status_value));
		assertEquals("0|7|Closed for the day", texts(a, R.id.slider_lifts_tile_open_status_value, R.id.slider_lifts_tile_closed_status_value,
				R.id.slider_conditions_tile_field_status_label));
		assertEquals(R.drawable.circle_red_close, circle(a, R.id.slider_conditions_tile_field_status_circle));
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 48, a.getResources().getDisplayMetrics()),
				((TextView) a.findViewById(R.id.upper_mountain_base_value)).getTextSize(), 0.01);
		assertFalse(shown(a, R.id.slider_advert_tile) || shown(a, R.id.slider_tv_tile) || shown(a, R.id.snow_warning));
	}

	@Test
	public void northFieldWithWarningShowsBannerAndSavesUnderNorthIsland() throws Exception {
		MainActivity.selectedRegion = "North";
		// Favourite keys take the form Island|FIELD. This one is pre-set to true, so the menu
		// should offer removal.
		prefs("favourites").edit().putBoolean("NorthIsland|WHAKAPAPA", true).commit();
		SnowFragmentActivity a = open("WHAKAPAPA");
		assertTrue(shown(a, R.id.snow_warning));
		// When the banner is shown, the detail view is padded down by the action bar's height.
		assertEquals(a.getSupportActionBar().getHeight(), a.findViewById(R.id.snow_frag1_detail).getPaddingTop());
		assertEquals("Severe Weather Information for Whakapapa", texts(a, R.id.snow_warning));
		assertEquals(R.drawable.circle_orange_pause, circle(a, R.id.slider_conditions_tile_field_status_circle));
		assertEquals(R.drawable.circle_red_close, circle(a, R.id.slider_conditions_tile_road_status_circle));
		// The banner reacts to an ACTION_DOWN touch, not a click, and opens the warnings list for
		// this field.
		a.findViewById(R.id.snow_warning).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Intent i = started(a, WarningsListActivity.class);
		assertEquals("WHAKAPAPA", i.getStringExtra("SKFIELD_API_FIELD"));
		Menu m = menu(a);
		assertEquals("Remove from favourites", m.findItem(R.id.ab_favourite).getTitle().toString());
		m.performIdentifierAction(R.id.ab_favourite, 0);
		// Removing the favourite stores false under the key instead of deleting it, so getAll
		// still holds exactly one entry.
		assertEquals(Map.of("NorthIsland|WHAKAPAPA", false), prefs("favourites").getAll());
	}

	@Test
	public void brokenFeedShowsTheErrorButAMissingWebcamImageDoesNot() throws Exception {
		String url = "https://data.skiapp.example/publicData/mobileSkiFieldData_MOUNT-HUTT";
		String old = Stubs.serve(url, null);
		try {
			JSONObject feed = new JSONObject(old);
			// Points the second slider item's latest image at a path the stubs do not serve. The
			// screen must still show its details and no error.
			feed.getJSONObject("slider").getJSONArray("content").getJSONObject(1).getJSONObject("latestImage").put("url", "/webcams/gone.jpg");
			Stubs.serve(url, feed.toString());
			SnowFragmentActivity w = open("MOUNT-HUTT");
			assertTrue(shown(w, R.id.snow_frag1_detail) && shown(w, R.id.slider_webcam_tile) && !shown(w, R.id.snow_frag1_error));
			// Without the slider section the whole feed is treated as broken, and only the error
			// view is shown.
			feed.remove("slider");
			Stubs.serve(url, feed.toString());
			SnowFragmentActivity a = open("MOUNT-HUTT");
			assertTrue(shown(a, R.id.snow_frag1_error));
			assertEquals("Sorry, there was an error fetching the data, please try again later", texts(a, R.id.snow_frag1_error));
			assertFalse(shown(a, R.id.snow_frag1_progressbar) || shown(a, R.id.snow_frag1_detail));
		} finally {
			// Puts the original Mt Hutt feed back for other tests.
			Stubs.serve(url, old);
		}
	}

	@Test
	public void rainRadarItemOpensTheFieldsRegion() throws Exception {
		SnowFragmentActivity a = open("MOUNT-HUTT");
		menu(a).performIdentifierAction(R.id.rainradar, 0);
		// Mt Hutt's radar region is CHRISTCHURCH. For a field with no mapped region, the radar
		// item starts nothing.
		assertEquals("CHRISTCHURCH", started(a, RainRadarActivity.class).getStringExtra("RAIN_RADAR_INTENT_FIELD"));
		a = open("NOWHERE");
		menu(a).performIdentifierAction(R.id.rainradar, 0);
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void forecastTileShowsForecastPage() throws Exception {
		String html = page(tap(R.id.slider_forecast_tile, ForecastHTMLActivity.class), R.id.mybrowser);
		// Each tile page has the field's data embedded and no json.data text left in it.
		assertTrue(html.contains("<title>Forecast") && html.contains(HUTT) && !html.contains("json.data"));
	}

	@Test
	public void conditionsTileShowsConditionsPage() throws Exception {
		String html = page(tap(R.id.slider_conditions_tile, ConditionsHTMLActivity.class), R.id.mybrowser);
		assertTrue(html.contains("<title>Conditions") && html.contains(HUTT) && !html.contains("json.data"));
	}

	@Test
	public void liftsTileShowsLiftsPage() throws Exception {
		String html = page(tap(R.id.slider_lifts_tile, LiftsHTMLActivity.class), R.id.mybrowser);
		assertTrue(html.contains("<title>Lifts") && html.contains(HUTT) && !html.contains("json.data"));
	}

	@Test
	public void webcamTileShowsLatestImage() throws Exception {
		SnowWebCam w = tap(R.id.slider_webcam_tile, SnowWebCam.class);
		assertEquals("Summit Webcam", texts(w, R.id.webcam_title));
		assertEquals("https://data.skiapp.example/webcams/mount-hutt/latest.jpg", w.findViewById(R.id.webcam_webview).getTag(Constants.TAG_URL));
	}

	@Test
	public void advertTileLoadsTheAdvertsPage() throws Exception {
		AdvertActivity ad = tap(R.id.slider_advert_tile, AdvertActivity.class);
		assertTrue(page(ad, R.id.webview_html).contains("season passes on sale now"));
		// The advert HTML is loaded with the adverts page as its base URL, so its relative links
		// resolve against that page.
		assertEquals("https://ads.skiapp.example/snow/index.html", shadowOf((WebView) ad.findViewById(R.id.webview_html)).getLastLoadDataWithBaseURL().baseUrl);
	}

	@Test
	public void optionsSaveFavouriteAndHome() throws Exception {
		SnowFragmentActivity a = open("MOUNT-HUTT");
		SharedPreferences favs = prefs("favourites");
		prefs("home").edit().putBoolean("NorthIsland|WHAKAPAPA", true).commit();
		Menu m = menu(a);
		assertTrue(m.findItem(R.id.ab_options).isVisible());
		assertEquals("Add to favourites", m.findItem(R.id.ab_favourite).getTitle().toString());
		m.performIdentifierAction(R.id.ab_favourite, 0);
		// Favourites are stored per island, so a South field is saved under SouthIsland.
		assertTrue(favs.getBoolean("SouthIsland|MOUNT-HUTT", false));
		assertEquals("Remove from favourites", m.findItem(R.id.ab_favourite).getTitle().toString());
		m.performIdentifierAction(R.id.ab_favourite, 0);
		assertFalse(favs.getBoolean("SouthIsland|MOUNT-HUTT", true));
		assertEquals("Add to favourites", m.findItem(R.id.ab_favourite).getTitle().toString());
		// The third toggle leaves the field marked as a favourite again, just before it is set as
		// home.
		m.performIdentifierAction(R.id.ab_favourite, 0);
		m.performIdentifierAction(R.id.set_home, 0);
		// Setting home replaces the whole home file with this field alone, removing the Whakapapa
		// entry, and the next line shows it also clears the favourite.
		assertEquals(Map.of("SouthIsland|MOUNT-HUTT", true), prefs("home").getAll());
		assertFalse(favs.getBoolean("SouthIsland|MOUNT-HUTT", true));
		// Once the field is home, both the favourite item and the set-home item are hidden. The
		// menu updates asynchronously, so the test waits.
		assertTrue(Stubs.waitFor(() -> !m.findItem(R.id.ab_favourite).isVisible() && !m.findItem(R.id.set_home).isVisible()));
	}

	private static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
	}

	private static SnowFragmentActivity open(String field) throws Exception {
		// setup() runs the full create, start and resume lifecycle.
		SnowFragmentActivity a = Robolectric.buildActivity(SnowFragmentActivity.class,
				MainActivity.createSnowIntent(RuntimeEnvironment.getApplication(), field)).setup().get();
		assertTrue(Stubs.waitFor(() -> shown(a, R.id.snow_frag1_detail) || shown(a, R.id.snow_frag1_error)));
		return a;
	}

	/**
	 * Opens Mt Hutt, taps the tile, checks the started intent's class and builds that activity
	 * from the same intent, with its extras.
	 */
	private static <T extends Activity> T tap(int tile, Class<T> type) throws Exception {
		SnowFragmentActivity a = open("MOUNT-HUTT");
		a.findViewById(tile).performClick();
		return Robolectric.buildActivity(type, started(a, type)).setup().get();
	}

	private static Intent started(Activity a, Class<?> type) {
		// Takes the next intent off the shadow's queue of started activities, so each intent is
		// checked only once.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		return i;
	}

	// The options menu the activity built into its action bar (through ActionBarSherlock), as a user taps it.
	private static Menu menu(View v) {
		// Searches the view tree depth first and returns the first ActionMenuView's menu, or null
		// if there is none. The instanceof check in the loop skips views that have no children.
		if (v instanceof ActionMenuView) {
			return ((ActionMenuView) v).getMenu();
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Menu m = menu(((ViewGroup) v).getChildAt(i));
			if (m != null) {
				return m;
			}
		}
		return null;
	}

	private static Menu menu(Activity a) {
		return menu(a.getWindow().getDecorView());
	}

	private static String page(Activity a, int id) throws Exception {
		ShadowWebView w = shadowOf((WebView) a.findViewById(id));
		// Waits for the WebView to receive HTML, then returns that HTML.
		assertTrue(Stubs.waitFor(() -> w.getLastLoadDataWithBaseURL() != null));
		return w.getLastLoadDataWithBaseURL().data;
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static int circle(Activity a, int id) {
		// Returns the resource id the view's background drawable was created from.
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private static String texts(Activity a, int... ids) {
		StringBuilder s = new StringBuilder();
		for (int id : ids) {
			// The separator is added only from the second value on, so there is no leading "|".
			s.append(s.length() > 0 ? "|" : "").append(((TextView) a.findViewById(id)).getText());
		}
		return s.toString();
	}
}
