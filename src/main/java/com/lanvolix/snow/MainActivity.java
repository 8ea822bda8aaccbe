/*
 * Base screen for the ski forecast app: it holds the shared sliding drawer, the favourite and home
 * actions, and static state that every screen reads. Site data comes from a bundled JSON asset
 * loaded once into apiJson. Favourites and the home site are stored as boolean preferences keyed
 * "island|apiName". refreshDrawerItems rebuilds the drawer list from those preferences on each
 * resume and after each favourite or home change. The drawer click handler sets the static
 * selection fields before starting the next screen, and uses currentActivityName to skip reopening
 * the screen already shown.
 */
package com.lanvolix.snow;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.Tracker;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.activity.SlidingActivity;
import com.lanvolix.snow.about.AboutActivity;
import com.lanvolix.snow.about.InfoPages;
import com.lanvolix.snow.maps.RainRadarActivity;
import com.lanvolix.snow.maps.RainRadarSelectionActivity;
import com.lanvolix.snow.maps.SurfacePressureChartsActivity;
import com.lanvolix.snow.maps.ThreeDayRainForecast;
import com.lanvolix.snow.snow.SkiLocationSelectionActivity;
import com.lanvolix.snow.snow.SnowFragmentActivity;
import com.lanvolix.snow.util.MiscUtils;
import com.lanvolix.snow.video.VideoActivity;
import com.lanvolix.snow.warnings.WarningsListActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends SlidingActivity {
	/**
	 * Display name to region code; LinkedHashMap keeps insertion order, so iteration starts with
	 * "New Zealand" and follows the order of the put calls below.
	 */
	public static Map<String, String> regionCodes = new LinkedHashMap<String, String>();
	/**
	 * Parsed site list, shared by all instances; onCreate loads it only while it is null, so it is
	 * read from the asset once per process unless loading failed.
	 */
	public static JSONObject apiJson = null;
	/**
	 * Site chosen from the drawer; read by getSelectedSite, the warnings banner text and the
	 * favourite and home keys.
	 */
	public static String selectedApiName = "";
	public static String selectedRegion = "";
	public static String pendingPage = "";
	/**
	 * Must be "SouthIsland" or "NorthIsland" for the favourite and home menu actions to build a
	 * key; any other value leaves the key empty and nothing is saved.
	 */
	public static String selectedIsland = "";

	/**
	 * Recomputed in onResume: true only when the resumed screen is the snow screen and its site
	 * equals homeSite.
	 */
	public static Boolean returnedFromSnow = false;

	/**
	 * Read by DrawerAdapter.getView to drop the arrow from the Severe Weather Information row.
	 */
	public static Boolean showWarningsBanner = false;
	/**
	 * Also acts as state: onOptionsItemSelected compares the menu title with this text to decide
	 * which way to toggle, so the titles set in updateMenu must match these exactly.
	 */
	public final String addFavouriteLabel = "Add to favourites";
	public final String removeFavouriteLabel = "Remove from favourites";

	private Tracker analytics;
	/**
	 * Static, so every screen shares one list; refreshDrawerItems clears and refills it, and
	 * DrawerAdapter reads it by position.
	 */
	private final static ArrayList<DrawerItem> drawerItems = new ArrayList<DrawerItem>();

	// Keeps track of where you've been in the app
	public static String currentActivityName = "";
	/**
	 * Stays "not_set" until the set-home action runs in this process.
	 */
	public static String homeSite = "not_set";

	static {

		// Make a list of provinces
		regionCodes.put("New Zealand", "NZ");
		regionCodes.put("Auckland", "AUCKLAND");
		regionCodes.put("Bay of Plenty", "BAY-OF-PLENTY");
		regionCodes.put("Gisborne/Hawke's Bay", "MAHIA");
		regionCodes.put("Taranaki", "NEW-PLYMOUTH");
		regionCodes.put("Wellington", "WELLINGTON");
		regionCodes.put("Canterbury", "CHRISTCHURCH");
		regionCodes.put("Westland", "WESTLAND");
		regionCodes.put("Southland", "INVERCARGILL");
	}

	/**
	 * Static so other screens can build it without an instance; the site's API name travels as the
	 * SKFIELD_API_FIELD extra.
	 */
	public static Intent createSnowIntent(Context context, String apiField) {

		// Prepare the ski field intent
		Intent intent = new Intent(context, SnowFragmentActivity.class);
		intent.putExtra("SKFIELD_API_FIELD", apiField);
		return intent;
	}

	// loadApiJson will attempt to load up the json data
	// It expects the data to be in the assets directory called snowapi.json.
	private JSONObject loadApiJson() {
		// Sizes the buffer from available() and fills it with a single read before decoding the
		// asset.
		JSONObject obj = null;
		try {
			InputStream is = getAssets().open("snowapi.json");
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			// The asset is decoded as UTF-8 before parsing.
			String json = new String(buffer, "UTF-8");
			obj = new JSONObject(json);
		} catch (Exception ex) {
			// Any failure, such as a missing asset or malformed JSON, returns null, and the next
			// onCreate tries again because apiJson is still null.
			ex.printStackTrace();
			obj = null;
		}
		return obj;
	}

	/**
	 * Linear, case-insensitive search that returns the first match or null; with the list from
	 * getAllSites, North Island entries are checked first.
	 */
	public SiteEntry findSiteByApiName(String apiName, ArrayList<SiteEntry> sites) {
		for (SiteEntry site : sites) {
			if (site.apiName.equalsIgnoreCase(apiName)) {
				return site;
			}
		}
		return null;
	}

	public Boolean isFavourite(SiteEntry site, SharedPreferences prefs) {
		return isFavourite(site.apiName, site.island, prefs);
	}

	/**
	 * A key that was never written reads as false, so unknown sites are never favourites.
	 */
	public Boolean isFavourite(String apiName, String island, SharedPreferences prefs) {
		return prefs.getBoolean(island + "|" + apiName, false);
	}

	/**
	 * Searches the "South Island" array and then the "North Island" array and returns the display
	 * name of the first case-insensitive match, e.g. "craigieburn-valley" matches
	 * "CRAIGIEBURN-VALLEY". Both no match and a JSONException, such as a missing key, fall through
	 * to "...".
	 */
	public String getSiteName(String apiName) {
		// Loop through JSON items
		try {
			JSONArray southIsland = apiJson.getJSONArray("South Island");
			for (int i = 0; i < southIsland.length(); i++) {
				JSONObject entry = southIsland.getJSONObject(i);
				if (entry.getString("apiName").equalsIgnoreCase(apiName)) {
					return entry.getString("name");
				}
			}
			JSONArray northIsland = apiJson.getJSONArray("North Island");
			for (int i = 0; i < northIsland.length(); i++) {
				JSONObject entry = northIsland.getJSONObject(i);
				if (entry.getString("apiName").equalsIgnoreCase(apiName)) {
					return entry.getString("name");
				}
			}
		} catch (JSONException e) {
			// TODO Error handling
			e.printStackTrace();
		}
		// else return
		return "...";
	}

	/**
	 * The favourite item has three states: a favourite shows the remove label, a site that is
	 * neither favourite nor home shows the add label, and a home site that is not a favourite
	 * hides the item. The favourite check comes first, so it wins when both are true.
	 */
	public void updateMenu(Menu menu, String apiName, String island) {
		SharedPreferences prefFavs = getSharedPreferences("favourites", Context.MODE_PRIVATE);
		SharedPreferences prefHomes = getSharedPreferences("home", Context.MODE_PRIVATE);
		Boolean isfav = isFavourite(apiName, island, prefFavs);
		Boolean ishome = isHome(apiName, island, prefHomes);
		if (isfav) {
			menu.findItem(R.id.ab_favourite).setTitle(removeFavouriteLabel);
		} else if (!ishome) {
			menu.findItem(R.id.ab_favourite).setTitle(addFavouriteLabel);
		} else {
			menu.findItem(R.id.ab_favourite).setVisible(false);
		}

		// The set-home item is hidden for the current home site and otherwise titled for setting
		// one.
		if (ishome) {
			menu.findItem(R.id.set_home).setVisible(false);
		} else {
			menu.findItem(R.id.set_home).setTitle("Set as home screen");
		}

	}

	/**
	 * Any hasWarning other than the exact text "false", including an empty string, shows the
	 * banner; the site name comes from selectedApiName, not from a parameter.
	 */
	public void updateWarningsBanner(String hasWarning, TextView banner, Resources resources) {

		if (!hasWarning.equals("false")) {
			// put the banner in...
			banner.setText("Severe Weather Information for " + getSiteName(selectedApiName));
			banner.setVisibility(View.VISIBLE);
			banner.setBackgroundColor(resources.getColor(R.color.warnings_background));

			Drawable drawable = resources.getDrawable(R.drawable.icon_warnings_white);
			// setCompoundDrawables draws using the drawable's existing bounds, so the bounds must
			// be set first or the icon shows with zero size.
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

			banner.setCompoundDrawables(drawable, null, null, null);
		} else {
			// Remove banner
			banner.setVisibility(View.GONE);
			// The hidden banner is reset to the action bar colour with no icon, so a later show
			// starts from a known state.
			banner.setBackgroundColor(resources.getColor(R.color.actionbar_background));
			banner.setCompoundDrawables(null, null, null, null);
		}

	}

	/**
	 * Same "island|apiName" key scheme as favourites, but in the "home" preferences file.
	 */
	public Boolean isHome(String apiName, String island, SharedPreferences prefHomes) {
		return prefHomes.getBoolean(island + "|" + apiName, false);
	}

	// Loads the sites listed for an island
	ArrayList<SiteEntry> loadIslandSites(String island) {

		// Contains the code and name of a field
		ArrayList<SiteEntry> sites = new ArrayList<SiteEntry>();

		// Loop through JSON items
		String islandKey = toIslandKey(island);
		// An island other than NorthIsland or SouthIsland maps to an empty key, getJSONArray
		// throws, and an empty list is returned; if an entry lacks a field, the sites added before
		// it are kept.
		try {
			JSONArray islandSites = apiJson.getJSONArray(islandKey);
			for (int i = 0; i < islandSites.length(); i++) {
				JSONObject entry = islandSites.getJSONObject(i);
				// The caller's island spelling (e.g. "SouthIsland") is stored on each entry, not
				// the JSON key.
				sites.add(new SiteEntry(entry.getString("apiName"), entry.getString("name"), island));
			}
		} catch (JSONException e) {
			// TODO Error handling
			e.printStackTrace();
		}

		// else return
		return sites;
	}

	/**
	 * Maps the compact island id used in preference keys to the JSON key, matching
	 * case-insensitively; for example "southisland" gives "South Island", and anything else gives
	 * an empty string.
	 */
	public String toIslandKey(String island) {
		if (island.equalsIgnoreCase("NorthIsland"))
			return "North Island";
		if (island.equalsIgnoreCase("SouthIsland"))
			return "South Island";

		return "";
	}

	public void refreshDrawerItems() {

		// The list is static and rebuilt from scratch, so it is cleared before anything is added.
		drawerItems.clear();
		drawerItems.add(new DrawerItem("Severe Weather Information", "swx"));

		//
		// Add in home if set
		//
		SharedPreferences prefHomes = getSharedPreferences("home", Context.MODE_PRIVATE);
		Map<String, ?> homes = prefHomes.getAll();
		for (Map.Entry<String, ?> entry : homes.entrySet()) {
			// The pipe is escaped because split takes a regular expression; "SouthIsland|OHAU"
			// gives ["SouthIsland", "OHAU"].
			String[] parts = entry.getKey().split("\\|");
			// Keys without an island prefix are skipped, so parts[1] is only read when the key has
			// the expected form.
			if (entry.getKey().contains("SouthIsland|") || entry.getKey().contains("NorthIsland|")) {
				String island = parts[0]; // Contains 'SouthIsland'
											// 'NorthIsland'
				String apiName = parts[1]; // Contains the value name e.g.
											// CRAIGIEBURN-VALLEY
				Boolean isHome = (Boolean) entry.getValue();
				if (isHome) {
					// Bingo!
					drawerItems.add(new DrawerItem("HOME", "divider"));
					drawerItems.add(new DrawerItem(getSiteName(apiName), true, island, apiName));
					// The break keeps at most one home row; set-home clears the file before
					// writing, so only one true key is expected anyway.
					break;
				}
			}
		}

		//
		// Add in favourites
		//
		SharedPreferences prefFavs = getSharedPreferences("favourites", Context.MODE_PRIVATE);
		Map<String, ?> favs = prefFavs.getAll();

		ArrayList<SiteEntry> foundSouthFavs = new ArrayList<SiteEntry>();
		ArrayList<SiteEntry> foundNorthFavs = new ArrayList<SiteEntry>();

		int numFavs = 0;
		// Loaded once before the loop so each favourite is checked against the JSON; favourites
		// whose site is not in the JSON are left out.
		ArrayList<SiteEntry> domain = getAllSites();
		for (Map.Entry<String, ?> entry : favs.entrySet()) {
			String[] parts = entry.getKey().split("\\|");
			if (entry.getKey().contains("SouthIsland|") || entry.getKey().contains("NorthIsland|")) {
				String island = parts[0]; // Contains 'SouthIsland' 'NorthIsland'
				String apiName = parts[1]; // Contains the value name e.g.
											// CRAIGIEBURN-VALLEY
				SiteEntry site = findSiteByApiName(apiName, domain);
				if (site != null) {
					Boolean isFav = (Boolean) entry.getValue();
					if (isFav) {
						// The island part of the key picks the group, while the site itself is
						// matched by name across both islands.
						if (island.equals("NorthIsland")) {
							foundNorthFavs.add(site);
							numFavs++;
						}
						
						if (island.equals("SouthIsland")) {
							foundSouthFavs.add(site);
							numFavs++;
						}
					}
				}

			}
		}

		// Sort favourites
		Collections.sort(foundSouthFavs);
		Collections.sort(foundNorthFavs);

		// There were some favs found so display
		if (numFavs > 0) {
			drawerItems.add(new DrawerItem("FAVOURITES", "divider"));
			for (int i = 0; i < foundSouthFavs.size(); i++) {
				drawerItems.add(new DrawerItem(foundSouthFavs.get(i).name, true, "SouthIsland",
						foundSouthFavs.get(i).apiName));
			}

			for (int i = 0; i < foundNorthFavs.size(); i++) {
				drawerItems.add(new DrawerItem(foundNorthFavs.get(i).name, true, "NorthIsland",
						foundNorthFavs.get(i).apiName));
			}

		}

		drawerItems.add(new DrawerItem("SKIFIELD FORECASTS", "divider"));

		// Island rows have isSite false, so clicking one opens the site selection list rather than
		// a forecast.
		drawerItems.add(new DrawerItem("North Island", "NorthIsland"));
		drawerItems.add(new DrawerItem("South Island", "SouthIsland"));

		drawerItems.add(new DrawerItem("MAPS & RADAR", "divider"));
		drawerItems.add(new DrawerItem("Rain Radars", "rainRadar"));
		drawerItems.add(new DrawerItem("3 Day Rain Forecast", "rainForecast"));
		drawerItems.add(new DrawerItem("Surface Pressure Charts", "isobar"));

		drawerItems.add(new DrawerItem("LANVOLIX TV", "divider"));
		drawerItems.add(new DrawerItem("Snow Update", "snowUpdate"));

		drawerItems.add(new DrawerItem("INFO", "divider"));
		drawerItems.add(new DrawerItem("About", "about"));
		drawerItems.add(new DrawerItem("Safety Information", "safety_info"));

		drawerItems.add(new DrawerItem("MORE APPS", "divider"));
		// Rows for other apps use "app" as their apiName marker and the app key as their kind;
		// both the click handler and getView rely on this.
		drawerItems.add(new DrawerItem("LanvoLix NZ Weather", false, "towns", "app"));
		drawerItems.add(new DrawerItem("LanvoLix Marine", false, "marine", "app"));
		drawerItems.add(new DrawerItem("LanvoLix Rural Weather", false, "rural", "app"));

		// A new adapter is set on every refresh so the list shows the rebuilt items.
		DrawerAdapter drawerAdapter = new DrawerAdapter();
		ListView listView = (ListView) findViewById(R.id.listview);
		listView.setAdapter(drawerAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

				Intent intent = null;

				// Get item that has been clicked.
				DrawerItem item = (DrawerItem) view.getTag();

				// work out what to load up.
				Boolean isSite = item.isSite;
				String kind = item.kind;
				String apiName = item.apiName;

				// The drawer is closed before any navigation, including when nothing new is
				// started.
				getSlidingMenu().toggle();

				// Check current activity and if the same as what we're
				// trying to load quit.
				if (currentActivityName.equals(SnowFragmentActivity.class.getSimpleName())
						&& selectedApiName.equalsIgnoreCase(apiName)) {
					return;
				}

				// Each branch below leaves intent null when its target is already the current
				// screen, so nothing is started.
				if (kind.equals("swx")) {
					if (!currentActivityName.equals(WarningsListActivity.class.getSimpleName())) {
						MiscUtils.trackEvent(analytics, "Warnings", "nz");
						intent = new Intent(MainActivity.this, WarningsListActivity.class);
					}
				}

				else if (kind.equals("SouthIsland")) {
					// Is this a site?
					if (isSite) {
						// The static selection is set before the intent is built so the opened
						// screen can read it.
						selectedApiName = apiName;
						selectedRegion = "South";
						intent = createSnowIntent(MainActivity.this, selectedApiName);
					} else {
						// Only the region is set for the list screen, which picks the island from
						// it.
						selectedRegion = "South";
						intent = new Intent(MainActivity.this, SkiLocationSelectionActivity.class);
					}
				}

				else if (kind.equals("NorthIsland")) {
					// Is this a site?
					if (isSite) {
						selectedApiName = apiName;
						selectedRegion = "North";
						intent = createSnowIntent(MainActivity.this, selectedApiName);
					} else {
						selectedRegion = "North";
						intent = new Intent(MainActivity.this, SkiLocationSelectionActivity.class);
					}
				}

				else if (kind.equals("rainRadar")) {
					if (!currentActivityName.equals(RainRadarSelectionActivity.class.getSimpleName())) {
						intent = new Intent(MainActivity.this, RainRadarSelectionActivity.class);
					}
				}

				else if (kind.equals("rainForecast")) {
					if (!currentActivityName.equals(ThreeDayRainForecast.class.getSimpleName())) {
						MiscUtils.trackEvent(analytics, "3-Day Rain Forecast");
						intent = new Intent(MainActivity.this, ThreeDayRainForecast.class);
					}
				}

				else if (kind.equals("isobar")) {
					if (!currentActivityName.equals(SurfacePressureChartsActivity.class.getSimpleName())) {
						MiscUtils.trackEvent(analytics, "Surface Pressure Charts");
						intent = new Intent(MainActivity.this, SurfacePressureChartsActivity.class);
					}
				}

				else if (apiName != null && apiName.equals("app")) {
					String appName = "";
					Map<String, String> androidApps = new LinkedHashMap<String, String>();
					androidApps.put("rural", "com.lanvolix.fmgrural");
					androidApps.put("marine", "com.lanvolix.marine");
					androidApps.put("audi_connect", "de.audi.mmiapp");
					androidApps.put("towns", "com.lanvolix.kryten");

					appName = androidApps.get(kind);

					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
					} catch (ActivityNotFoundException anfe) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="
								+ appName)));
					}

				}

				else if (kind.equals("safety_info")) {
					if (!currentActivityName.equals(InfoPages.class.getSimpleName())) {
						intent = new Intent(MainActivity.this, InfoPages.class);
						// pendingPage tells InfoPages which page to show; here it is
						// "safety_info".
						pendingPage = kind;
					}
				}

				else if (kind.equals("about")) {
					if (!currentActivityName.equals(AboutActivity.class.getSimpleName())) {
						MiscUtils.trackEvent(analytics, "About");
						intent = new Intent(MainActivity.this, AboutActivity.class);
					}
				}

				else if (kind.equals("snowUpdate")) {
					if (!currentActivityName.equals(VideoActivity.class.getSimpleName())) {
						MiscUtils.trackEvent(analytics, "Video", "nz");
						intent = new Intent(MainActivity.this, VideoActivity.class);
					}
				}

				// Default if nothing set.
				if (intent != null) {
					startActivity(intent);
				}
			}
		});

		// Set sliding menu properties.
		SlidingMenu sm = getSlidingMenu();
		// Sets the shadow, the behind offset and the fade for the drawer sliding out.
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadowright);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f);
		// In margin mode the menu opens only by a swipe from the edge.
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		// Called after setBehindOffsetRes, so this 120-pixel offset replaces the resource value.
		sm.setBehindOffset(120);

	}

	/**
	 * Hard-coded site to radar region table keyed on selectedApiName and matched
	 * case-insensitively, e.g. "mount-hutt" gives "CHRISTCHURCH" and "TUROA" gives "NEW-PLYMOUTH".
	 * An unlisted or empty site gives null, and the rain radar menu action then does nothing.
	 */
	public String getRainRadarRegion() {
		String region = null;
		String selSite = getSelectedSite();

		if (selSite.equalsIgnoreCase("MANGANUI")) {
			region = "NEW-PLYMOUTH";
		} else if (selSite.equalsIgnoreCase("TUKINO")) {
			region = "NEW-PLYMOUTH";
		} else if (selSite.equalsIgnoreCase("TUROA")) {
			region = "NEW-PLYMOUTH";
		} else if (selSite.equalsIgnoreCase("WHAKAPAPA")) {
			region = "NEW-PLYMOUTH";
		} else if (selSite.equalsIgnoreCase("BROKEN-RIVER")) {
			region = "CHRISTCHURCH";
		} else if (selSite.equalsIgnoreCase("CARDRONA")) {
			region = "INVERCARGILL";
		} else if (selSite.equalsIgnoreCase("CHEESEMAN")) {
			region = "WESTLAND";
		} else if (selSite.equalsIgnoreCase("CORONET-PEAK")) {
			region = "INVERCARGILL";
		} else if (selSite.equalsIgnoreCase("CRAIGIEBURN-VALLEY")) {
			region = "WESTLAND";
		} else if (selSite.equalsIgnoreCase("FOX-PEAK")) {
			region = "CHRISTCHURCH";
		} else if (selSite.equalsIgnoreCase("HANMER-SPRINGS")) {
			region = "WESTLAND";
		} else if (selSite.equalsIgnoreCase("MOUNT-DOBSON")) {
			region = "CHRISTCHURCH";
		} else if (selSite.equalsIgnoreCase("MOUNT-HUTT")) {
			region = "CHRISTCHURCH";
		} else if (selSite.equalsIgnoreCase("MOUNT-LYFORD")) {
			region = "CHRISTCHURCH";
		} else if (selSite.equalsIgnoreCase("MT-OLYMPUS")) {
			region = "WESTLAND";
		} else if (selSite.equalsIgnoreCase("OHAU")) {
			region = "CHRISTCHURCH";
		} else if (selSite.equalsIgnoreCase("PORTER-HEIGHTS")) {
			region = "CHRISTCHURCH";
		} else if (selSite.equalsIgnoreCase("RAINBOW-VALLEY")) {
			region = "WELLINGTON";
		} else if (selSite.equalsIgnoreCase("REMARKABLES")) {
			region = "INVERCARGILL";
		} else if (selSite.equalsIgnoreCase("ROUNDHILL")) {
			region = "CHRISTCHURCH";
		} else if (selSite.equalsIgnoreCase("SNOWFARM")) {
			region = "INVERCARGILL";
		} else if (selSite.equalsIgnoreCase("SNOWPARK")) {
			region = "INVERCARGILL";
		} else if (selSite.equalsIgnoreCase("TEMPLE-BASIN")) {
			region = "CHRISTCHURCH";
		} else if (selSite.equalsIgnoreCase("TREBLE-CONE")) {
			region = "INVERCARGILL";
		}

		return region;
	}

	public String getSelectedSite() {
		return selectedApiName;
	}

	public ArrayList<SiteEntry> getNorthIslandSites() {
		return loadIslandSites("NorthIsland");
	}

	public ArrayList<SiteEntry> getSouthIslandSites() {
		return loadIslandSites("SouthIsland");
	}

	/**
	 * North Island sites come first, then South Island.
	 */
	public ArrayList<SiteEntry> getAllSites() {
		ArrayList<SiteEntry> allSites = getNorthIslandSites();
		allSites.addAll(getSouthIslandSites());
		return allSites;
	}

	/**
	 * Either a divider (kind "divider"), a navigation row whose kind is the action key, a site row
	 * (isSite true, apiName set), or an app row (apiName "app").
	 */
	private static class DrawerItem {
		public String label;
		public String kind;
		public String apiName;
		public Boolean isSite;

		public DrawerItem(String label, String kind) {
			super();
			this.label = label;
			this.isSite = false;
			this.kind = kind;
			this.apiName = null;
		}

		public DrawerItem(String label, boolean isSite, String kind, String apiName) {
			super();
			this.label = label;
			this.isSite = isSite;
			this.kind = kind;
			this.apiName = apiName;
		}

	}

	/**
	 * Reads the static drawerItems directly, so the list must not change while the adapter is
	 * showing it without a new adapter being set.
	 */
	private class DrawerAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return drawerItems.size();
		}

		@Override
		public Object getItem(int position) {
			return drawerItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Must exceed every value returned by getItemViewType (0 to 2); the rebuilt list
			// always holds more than three items.
			return drawerItems.size();
		}

		@Override
		public boolean isEnabled(int position) {
			String kind = drawerItems.get(position).kind;
			// Dividers are disabled so the list does not treat them as clickable; every other row
			// is enabled.
			if (kind.equals("divider")) {
				return false;
			} else if (kind.equals("favourite") || kind.equals("home")) {
				return true;
			} else {
				return true;
			}
		}

		@Override
		public int getItemViewType(int position) {
			// Divider rows get type 0, so recycled views never mix separator and item layouts.
			String kind = drawerItems.get(position).kind;

			if (kind.equals("divider")) {
				return 0;
			} else if (kind.equals("favourite")) {
				return 1;
			} else {
				return 2;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			int viewType = getItemViewType(position);
			Boolean isEnabled = isEnabled(position);

			// A recycled view is reused as is; new views use the separator layout for disabled
			// rows and the item layout for all others.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(MainActivity.this);

				if (isEnabled) {
					convertView = inflater.inflate(R.layout.drawer_list_item, parent, false);
				} else {
					convertView = inflater.inflate(R.layout.drawer_separator_item, parent, false);
				}

			}

			// get the current item from the list
			DrawerItem item = (DrawerItem) getItem(position);

			String value = item.label;
			String kind = item.kind;
			String apiName = item.apiName;

			((TextView) convertView).setText(value);
			((TextView) convertView).setTag(item);

			// Transparent by default, so a divider whose label is not listed below still keeps its
			// icon space.
			Drawable drawable = getResources().getDrawable(R.drawable.transparent);

			if (viewType == 0) {

				// Divider icons are chosen by label text, so renaming a divider in
				// refreshDrawerItems also needs a change here.
				if (value.equals("SKIFIELD FORECASTS")) {
					drawable = getResources().getDrawable(R.drawable.icon_drawer_skifield);
				} else if (value.equals("SKIFIELDS")) {
					drawable = getResources().getDrawable(R.drawable.icon_skifields);
				} else if (value.equals("MAPS & RADAR")) {
					drawable = getResources().getDrawable(R.drawable.icon_radar);
				} else if (value.equals("LANVOLIX TV")) {
					drawable = getResources().getDrawable(R.drawable.icon_tv);
				} else if (value.equals("INFO")) {
					drawable = getResources().getDrawable(R.drawable.icon_about);
				} else if (value.equals("MORE APPS")) {
					drawable = getResources().getDrawable(R.drawable.icon_drawer_android);
				} else if (value.equals("FAVOURITES")) {
					drawable = getResources().getDrawable(R.drawable.icon_drawer_favourites);
				} else if (value.equals("HOME")) {
					drawable = getResources().getDrawable(R.drawable.icon_home);
				}

				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

				((TextView) convertView).setCompoundDrawables(drawable, null, null, null);
			}

			else {

				Resources r = getResources();
				// Converts 10dp to pixels; on a screen with density 2.0 this gives 20.
				int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());

				// With the warnings flag set, the weather row shows no arrow and keeps only left
				// padding.
				if (kind.equals("swx") && showWarningsBanner) {
					((TextView) convertView).setCompoundDrawables(null, null, null, null);
					((TextView) convertView).setPadding(padding, 0, 0, 0);
				}

				else if (apiName != null && apiName.equals("app")) {

					Resources resources = getResources();
					// The icon name is built from the kind, e.g. "towns" gives icon_app_towns, so
					// each app row needs a matching drawable or getDrawable throws
					// Resources.NotFoundException.
					final int resourceId = resources.getIdentifier("@drawable/icon_app_" + kind, "drawable",
							getPackageName());

					// icon app
					drawable = resources.getDrawable(resourceId);
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
					((TextView) convertView).setCompoundDrawables(drawable, null, null, null);
					((TextView) convertView).setPadding(0, 0, 0, 0);
				}

				else {
					// Every other row gets a right-hand arrow with 10dp padding on both sides.
					drawable = r.getDrawable(getResources().getIdentifier("@drawable/arrow_right_on_grey",
							"drawable", getPackageName()));
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
					((TextView) convertView).setCompoundDrawables(null, null, drawable, null);
					((TextView) convertView).setPadding(padding, 0, padding, 0);
				}
			}

			return convertView;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Screens that run this onCreate share the same tracker, JSON and drawer setup.
		super.onCreate(savedInstanceState);

		// Analytics tracker
		analytics = ((MainApplication) getApplication()).getTracker();
		
		// Attempt to load up the cached JSON.
		if (apiJson == null) {
			// Only loads when nothing is cached, so later screens reuse the parsed object.
			apiJson = loadApiJson();
		}

		// Set up the sliding menu
		setBehindContentView(R.layout.drawer_list_view);

		// Set up the action bar.
		ActionBar ab = getSupportActionBar();
		// The up button comes back as android.R.id.home, which onOptionsItemSelected uses to
		// toggle the drawer.
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setIcon(R.drawable.icon_boxdrawer);
		ab.setDisplayShowTitleEnabled(true);

		Log.i("MainActivity", "Main Activity created");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.main, menu);
		// The options item is inflated but hidden on this screen.
		menu.findItem(R.id.ab_options).setVisible(false);
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Caches are only trimmed when the last screen of the task is destroyed, passing the
		// AQuery file cache cleaner 3,000,000 and 2,000,000 byte limits and clearing the bitmap
		// memory cache.
		if (isTaskRoot()) {
			AQUtility.cleanCacheAsync(this, 3000000L, 2000000L);
			BitmapAjaxCallback.clearCache();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		String favouriteKey = "";

		switch (item.getItemId()) {
		case android.R.id.home:
			getSlidingMenu().toggle();
			ret = true;
			break;
		case R.id.rainradar:
			// Returns false even after starting the radar screen, so the selection is not marked
			// as consumed.
			String region = getRainRadarRegion();
			if (region != null) {
				Intent intent = new Intent(this, RainRadarActivity.class).putExtra(
						"RAIN_RADAR_INTENT_FIELD", region);
				startActivity(intent);
			}

			ret = false;
			break;
		case R.id.ab_options:
			ret = true;
			break;

		case R.id.ab_favourite: {
			Boolean isFav = false;
			// The current title decides the direction: "Add to favourites" stores true and flips
			// the title to the remove text. The title flips even when no key can be built.
			if (item.getTitle().equals(addFavouriteLabel)) {
				isFav = true;
				item.setTitle(removeFavouriteLabel);
			} else {
				isFav = false;
				item.setTitle(addFavouriteLabel);
			}

			if (selectedIsland.equals("SouthIsland")) {
				favouriteKey = "SouthIsland|" + selectedApiName;
			} else if (selectedIsland.equals("NorthIsland")) {
				favouriteKey = "NorthIsland|" + selectedApiName;
			}

			// Save preferences
			if (!favouriteKey.equals("")) {
				SharedPreferences pref = getSharedPreferences("favourites", MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean(favouriteKey, isFav);
				editor.commit();

				refreshDrawerItems();
			}

			ret = true;
			break;
		}

		case R.id.set_home: {
			String homekey = "";
			// Hidden at once because the site becomes home whenever a key is built.
			item.setVisible(false);
			if (selectedIsland.equals("SouthIsland")) {
				homekey = "SouthIsland|" + selectedApiName;
				homeSite = selectedApiName;
			} else if (selectedIsland.equals("NorthIsland")) {
				homekey = "NorthIsland|" + selectedApiName;
				homeSite = selectedApiName;
			}

			// Save preferences
			if (!homekey.equals("")) {
				SharedPreferences pref = getSharedPreferences("home", MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				// Clearing the file first keeps a single home key, replacing any earlier home.
				editor.clear();
				editor.putBoolean(homekey, true);
				editor.commit();

				// Remove from favourites.
				SharedPreferences prefFavs = getSharedPreferences("favourites", MODE_PRIVATE);
				SharedPreferences.Editor editorFavs = prefFavs.edit();
				// The home site is dropped from favourites by writing false under the same key;
				// refreshDrawerItems skips false entries.
				editorFavs.putBoolean(homekey, false);
				editorFavs.commit();

				// Asks for the options menu to be created again so its items reflect the new home.
				supportInvalidateOptionsMenu();

				// Create "home" drawer item
				refreshDrawerItems();
			}

			ret = true;
			break;
		}

		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	@Override
	protected void onResume() {
		super.onResume();

		//
		// Check to see if we have already viewed the splash screen for today, if not go to it
		//
		if (!MiscUtils.isSameDay(getSharedPreferences("splashscreenPrefsFile", MODE_PRIVATE))) {
			Log.i("MainActivity", "Invoking splashscreen from a resume");
			Intent intent = new Intent(MainActivity.this, Splash.class);
			startActivity(intent);
			finish();
		}

		// Up date the side bar
		refreshDrawerItems();

		// getClass() gives the runtime class, so a subclass records its own name here.
		currentActivityName = this.getClass().getSimpleName(); // We are the
																// main one

		returnedFromSnow = currentActivityName.equals(SnowFragmentActivity.class.getSimpleName())
				&& homeSite.equals(selectedApiName);

	}

}
