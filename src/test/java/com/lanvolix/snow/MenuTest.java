/*
 * Drives the list screens through their adapters. It covers the home selector, the sliding side
 * menu of SkiLocationSelectionActivity, and the island lists with favourite checkboxes. The "home"
 * and "favourites" preferences and the MainActivity statics decide which rows appear and whether a
 * tap starts anything, so setUp clears them. tap finds a row by its label, clicks it and returns
 * the activity started, or null if none was started.
 */
package com.lanvolix.snow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lanvolix.snow.snow.SkiLocationSelectionActivity;
import com.lanvolix.snow.snow.SnowFragmentActivity;
import com.lanvolix.snow.util.MiscUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	@Before
	public void setUp() throws Exception {
		Stubs.up();
		MiscUtils.markSplashShown(prefs("splashscreenPrefsFile"));
		// Both preference files and the statics persist between tests in the JVM, and are emptied
		// so that one test's home or favourites do not appear in the next.
		prefs("home").edit().clear().commit();
		prefs("favourites").edit().clear().commit();
		MainActivity.selectedRegion = MainActivity.selectedApiName = MainActivity.currentActivityName = "";
		MainActivity.homeSite = "not_set";
		MainActivity.showWarningsBanner = false;
	}

	@Test
	public void homeSelectorTapSavesHomeAndOpensForecast() {
		HomeScreenSelector a = Robolectric.buildActivity(HomeScreenSelector.class).setup().get();
		assertForecast("MOUNT-HUTT", tap(a, R.id.list_home_options, "Mt Hutt"));
		// Tapping a field saves exactly one key, and the returned intent opens that field's
		// forecast.
		assertEquals(Map.of("SouthIsland|MOUNT-HUTT", true), prefs("home").getAll());
	}

	@Test
	public void homeSelectorListsIslandsAndKeepsOneHome() {
		prefs("home").edit().putBoolean("SouthIsland|OHAU", true).commit();
		HomeScreenSelector a = Robolectric.buildActivity(HomeScreenSelector.class).setup().get();
		List<String> l = labels(a, R.id.list_home_options);
		// Each island's header row is followed by its fields sorted by name. The 26 rows counted
		// below include both headers.
		assertEquals(Arrays.asList("NORTH ISLAND SKIFIELDS", "Manganui", "Tukino", "Turoa", "Whakapapa",
				"SOUTH ISLAND SKIFIELDS", "Broken River"), l.subList(0, 7));
		assertEquals(26, l.size());
		assertForecast("WHAKAPAPA", tap(a, R.id.list_home_options, "Whakapapa"));
		// Choosing another home replaces the old key rather than adding one, sets the region and
		// finishes the selector.
		assertEquals(Map.of("NorthIsland|WHAKAPAPA", true), prefs("home").getAll());
		assertEquals("North", MainActivity.selectedRegion);
		assertTrue(a.isFinishing());
		// A tap after finishing is still handled, and again leaves a single key and the matching
		// region.
		tap(a, R.id.list_home_options, "Ohau");
		assertEquals(Map.of("SouthIsland|OHAU", true), prefs("home").getAll());
		assertEquals("South", MainActivity.selectedRegion);
	}

	@Test
	public void homeButtonTogglesMenuAndEntryOpensScreen() {
		SkiLocationSelectionActivity a = island("South");
		SlidingMenu m = a.getSlidingMenu();
		// With no home and no favourites, those sections are left out, so the forecasts header
		// follows the warnings row at index 1.
		assertEquals("SKIFIELD FORECASTS", labels(a, R.id.listview).get(1));
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertTrue(m.isMenuShowing());
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertFalse(m.isMenuShowing());
		// A third press opens the menu again. Tapping About then starts AboutActivity and closes
		// the menu.
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertEquals(com.lanvolix.snow.about.AboutActivity.class.getName(),
				tap(a, R.id.listview, "About").getComponent().getClassName());
		assertFalse(m.isMenuShowing());
	}

	@Test
	public void menuListsHomeFavouritesAndSectionsInOrder() {
		prefs("home").edit().putBoolean("SouthIsland|MOUNT-HUTT", true).commit();
		// MANGANUI is stored as false and NOWHERE matches no field, so neither is listed. The
		// favourites from both islands are merged and sorted by name: Cardrona, Remarkables,
		// Turoa, Whakapapa.
		prefs("favourites").edit().putBoolean("NorthIsland|WHAKAPAPA", true).putBoolean("SouthIsland|REMARKABLES", true)
				.putBoolean("NorthIsland|TUROA", true).putBoolean("SouthIsland|CARDRONA", true)
				.putBoolean("NorthIsland|MANGANUI", false).putBoolean("SouthIsland|NOWHERE", true).commit();
		SkiLocationSelectionActivity a = island("South");
		assertEquals(Arrays.asList("Severe Weather Information", "HOME", "Mt Hutt", "FAVOURITES", "Cardrona",
				"Remarkables", "Turoa", "Whakapapa", "SKIFIELD FORECASTS", "North Island", "South Island",
				"MAPS & RADAR", "Rain Radars", "3 Day Rain Forecast", "Surface Pressure Charts", "LANVOLIX TV",
				"Snow Update", "INFO", "About", "Safety Information", "MORE APPS", "LanvoLix NZ Weather",
				"LanvoLix Marine", "LanvoLix Rural Weather"), labels(a, R.id.listview));
		ListView lv = (ListView) a.findViewById(R.id.listview);
		// Pairs a row index with its left icon: the six section headers, the forecasts header at
		// 8, and the last app row at 23.
		int[][] icons = { { 1, R.drawable.icon_home }, { 3, R.drawable.icon_drawer_favourites },
				{ 8, R.drawable.icon_drawer_skifield }, { 11, R.drawable.icon_radar }, { 15, R.drawable.icon_tv },
				{ 17, R.drawable.icon_about }, { 20, R.drawable.icon_drawer_android }, { 23, R.drawable.icon_app_rural } };
		for (int[] p : icons) {
			TextView row = (TextView) lv.getAdapter().getView(p[0], null, lv);
			assertEquals(row.getText().toString(), p[1], shadowOf(row.getCompoundDrawables()[0]).getCreatedFromResId());
		}
	}

	@Test
	public void menuEntriesOpenTheirScreenUnlessCurrent() {
		prefs("home").edit().putBoolean("SouthIsland|MOUNT-HUTT", true).commit();
		prefs("favourites").edit().putBoolean("NorthIsland|WHAKAPAPA", true).commit();
		SkiLocationSelectionActivity a = island("South");
		String[][] screens = { { "Severe Weather Information", "warnings.WarningsListActivity" },
				{ "Rain Radars", "maps.RainRadarSelectionActivity" }, { "3 Day Rain Forecast", "maps.ThreeDayRainForecast" },
				{ "Surface Pressure Charts", "maps.SurfacePressureChartsActivity" }, { "Snow Update", "video.VideoActivity" },
				{ "About", "about.AboutActivity" }, { "Safety Information", "about.InfoPages" } };
		for (String[] s : screens) {
			// When currentActivityName equals the target's simple name, the tap starts nothing.
			// replaceAll keeps what follows the last dot, so "maps.RainRadarSelectionActivity"
			// becomes "RainRadarSelectionActivity".
			MainActivity.currentActivityName = "SkiLocationSelectionActivity";
			assertEquals("com.lanvolix.snow." + s[1], tap(a, R.id.listview, s[0]).getComponent().getClassName());
			MainActivity.currentActivityName = s[1].replaceAll(".*\\.", "");
			assertNull(s[0], tap(a, R.id.listview, s[0]));
		}
		// The first tap on Safety Information also left the page key for InfoPages to open.
		assertEquals("safety_info", MainActivity.pendingPage);
		assertEquals(SkiLocationSelectionActivity.class.getName(),
				tap(a, R.id.listview, "North Island").getComponent().getClassName());
		assertEquals("North", MainActivity.selectedRegion);
		tap(a, R.id.listview, "South Island");
		assertEquals("South", MainActivity.selectedRegion);
		// A favourite from the other island switches the region to that island.
		assertForecast("WHAKAPAPA", tap(a, R.id.listview, "Whakapapa"));
		assertEquals("North", MainActivity.selectedRegion);
		// Inside the forecast screen, the field just opened (Whakapapa) starts nothing, while a
		// different field still opens.
		MainActivity.currentActivityName = "SnowFragmentActivity";
		assertNull(tap(a, R.id.listview, "Whakapapa"));
		assertForecast("MOUNT-HUTT", tap(a, R.id.listview, "Mt Hutt"));
		assertEquals("South", MainActivity.selectedRegion);
	}

	@Test
	public void appEntriesOpenMarketThenWebStorePage() {
		SkiLocationSelectionActivity a = island("South");
		String[][] apps = { { "LanvoLix NZ Weather", "kryten" }, { "LanvoLix Marine", "marine" },
				{ "LanvoLix Rural Weather", "fmgrural" } };
		for (String[] p : apps) {
			// Each app row opens the market URI built from its package suffix, for example
			// "marine" gives id com.lanvolix.marine.
			assertEquals("market://details?id=com.lanvolix." + p[1], tap(a, R.id.listview, p[0]).getDataString());
		}
		String web = "http://play.google.com/store/apps/details?id=com.lanvolix.marine";
		// With activity checking on, the market intent has no handler. Only the web store URL
		// resolves, so the row falls back to it.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)),
				new ResolveInfo());
		assertEquals(web, tap(a, R.id.listview, "LanvoLix Marine").getDataString());
	}

	@Test
	public void swipeFromLeftEdgeOpensMenu() {
		SlidingMenu m = island("South").getSlidingMenu();
		// A drag starting at x=150 leaves the menu shut, and one starting at x=5, at the left
		// edge, opens it.
		swipe(m, 150, 300);
		assertFalse(m.isMenuShowing());
		swipe(m, 5, 250);
		assertTrue(m.isMenuShowing());
	}

	@Test
	public void islandEntryListsFieldsAndRowOpensForecast() {
		SkiLocationSelectionActivity a = island("South");
		Intent i = tap(a, R.id.listview, "North Island");
		// Building the activity from the tapped intent shows the North list in place of the South
		// one.
		SkiLocationSelectionActivity n = Robolectric.buildActivity(SkiLocationSelectionActivity.class, i).setup().get();
		assertEquals(Arrays.asList("Manganui", "Tukino", "Turoa", "Whakapapa"), labels(n, R.id.standard_listview));
		assertForecast("TUROA", tap(n, R.id.standard_listview, "Turoa"));
	}

	@Test
	public void islandListHomeHasNoCheckBoxAndCheckBoxSavesFavourite() {
		MainActivity.homeSite = "MOUNT-HUTT";
		SkiLocationSelectionActivity a = island("South");
		// Setting homeSite to MOUNT-HUTT makes that row appear without a favourite checkbox.
		assertNull(row(a, "Mt Hutt").findViewById(R.id.checkBoxFavourite));
		CheckBox cb = (CheckBox) row(a, "Cardrona").findViewById(R.id.checkBoxFavourite);
		cb.performClick();
		assertTrue(prefs("favourites").getBoolean("SouthIsland|CARDRONA", false));
		// The new favourite appears in the side menu as soon as the checkbox is ticked.
		assertTrue(labels(a, R.id.listview).contains("Cardrona"));
		cb.performClick();
		assertFalse(prefs("favourites").getBoolean("SouthIsland|CARDRONA", true));
		a = island("North");
		((CheckBox) row(a, "Tukino").findViewById(R.id.checkBoxFavourite)).performClick();
		// Unticking stores false rather than removing the key, so CARDRONA stays in the file next
		// to TUKINO.
		assertEquals(Map.of("SouthIsland|CARDRONA", false, "NorthIsland|TUKINO", true), prefs("favourites").getAll());
		assertTrue(((CheckBox) row(island("North"), "Tukino").findViewById(R.id.checkBoxFavourite)).isChecked());
	}

	private static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
	}

	private static SkiLocationSelectionActivity island(String region) {
		MainActivity.selectedRegion = region;
		return Robolectric.buildActivity(SkiLocationSelectionActivity.class).setup().get();
	}

	private static void assertForecast(String field, Intent i) {
		assertEquals(SnowFragmentActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(field, i.getStringExtra("SKFIELD_API_FIELD"));
	}

	private static String text(View v) {
		// Row layouts are followed through their first child down to a TextView. A layout with no
		// children would fail here.
		return v instanceof TextView ? ((TextView) v).getText().toString() : text(((ViewGroup) v).getChildAt(0));
	}

	private static List<String> labels(Activity a, int list) {
		ListView lv = (ListView) a.findViewById(list);
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			l.add(text(lv.getAdapter().getView(i, null, lv)));
		}
		return l;
	}

	private static View row(Activity a, String label) {
		ListView lv = (ListView) a.findViewById(R.id.standard_listview);
		// Finds a row in the island list rather than in the side menu, and builds a fresh view for
		// it.
		return lv.getAdapter().getView(labels(a, R.id.standard_listview).indexOf(label), null, lv);
	}

	private static Intent tap(Activity a, int list, String label) {
		ListView lv = (ListView) a.findViewById(list);
		int i = labels(a, list).indexOf(label);
		// The position is also passed as the row id.
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		return shadowOf(a).getNextStartedActivity();
	}

	private static void swipe(View v, float from, float to) {
		long t = android.os.SystemClock.uptimeMillis();
		// Sends DOWN at from, MOVE halfway, MOVE at to and UP at to, 50 ms apart at y=300.
		// swipe(5, 250) gives x values of 5, 127.5, 250 and 250.
		float[] xs = { from, (from + to) / 2, to, to };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int k = 0; k < 4; k++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 50, actions[k], xs[k], 300, 0));
		}
	}
}
