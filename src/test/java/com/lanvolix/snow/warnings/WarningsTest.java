/*
 * Robolectric tests for the warnings list screen and the warning details screen, run against Stubs
 * feeds. list() opens the list, with or without a field extra, and waits for it to appear. rows()
 * renders each adapter row through getView and reads its text, whether the row is a plain TextView
 * header or a warning row with a name and badge icon. A details screen is opened either from the
 * intent the list started or from one built by hand. The failure test swaps the national feed for
 * an empty object, then for a failing request, and restores it afterwards.
 */
package com.lanvolix.snow.warnings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvolix.snow.R;
import com.lanvolix.snow.Stubs;
import com.lanvolix.snow.WarningsHtml;
import com.lanvolix.snow.util.MiscUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WarningsTest {

	private static final String NZ = "https://mobile-apps.snowapp.example/publicData/mobileWarningsForLocation_NZ";

	@Before
	public void setUp() throws Exception {
		Stubs.up();
		MiscUtils.markSplashShown(RuntimeEnvironment.getApplication().getSharedPreferences("splashscreenPrefsFile", 0));
	}

	private static <T extends Activity> T open(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	private static WarningsListActivity list(String field) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), WarningsListActivity.class);
		WarningsListActivity a = open(WarningsListActivity.class, field == null ? i : i.putExtra("SKFIELD_API_FIELD", field));
		// The result of this wait is not asserted. If the list never shows, the later assertions
		// on its rows fail instead.
		Stubs.waitFor(() -> a.findViewById(R.id.warnings_list).getVisibility() == View.VISIBLE);
		return a;
	}

	private static View row(Activity a, int i) {
		ListView l = (ListView) a.findViewById(R.id.warning_list_view);
		// A null convertView makes the adapter build a fresh row on each call.
		return l.getAdapter().getView(i, null, l);
	}

	private static String text(Activity a, int i) {
		View v = row(a, i);
		// Header rows are TextViews themselves, while warning rows hold their text in a
		// warningName child view.
		return ((TextView) (v instanceof TextView ? v : v.findViewById(R.id.warningName))).getText().toString();
	}

	private static int badge(Activity a, int i) {
		return shadowOf(((ImageView) row(a, i).findViewById(R.id.warningActiveIcon)).getDrawable()).getCreatedFromResId();
	}

	private static String rows(Activity a) {
		ListView l = (ListView) a.findViewById(R.id.warning_list_view);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			s.append(text(a, i)).append('|');
		}
		return s.toString();
	}

	private static WarningDetailsActivity details(Intent i) throws Exception {
		WarningDetailsActivity d = open(WarningDetailsActivity.class, i);
		// Waits for the loading view to be gone, without asserting that it happened.
		Stubs.waitFor(() -> d.findViewById(R.id.warnings_loading).getVisibility() == View.GONE);
		return d;
	}

	private static String page(Activity a, int id) {
		return shadowOf((WebView) a.findViewById(id)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void nationalListShowsEveryWarningWithItsBadge() throws Exception {
		WarningsListActivity a = list(null);
		assertEquals("For New Zealand|Heavy Snow Warning|Strong Wind Watch|Marine Warnings|", rows(a));
		// Row 1 carries the in-effect badge and row 2 the none badge.
		assertEquals(R.drawable.icon_warnings_ineffect, badge(a, 1));
		assertEquals(R.drawable.icon_warnings_none, badge(a, 2));
		a.findViewById(R.id.warnings_list_top_bar_close_btn).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void fieldListPutsTheFieldsActiveWarningsFirst() throws Exception {
		// A field's own section comes before the national one. If that field has no warning, its
		// section holds a single no-warnings row.
		assertEquals("For Whakapapa|Heavy Snow Warning|For New Zealand|Heavy Snow Warning|Strong Wind Watch|Marine Warnings|",
				rows(list("WHAKAPAPA")));
		assertEquals("For Mt Hutt|No warnings in place at this time|For New Zealand|Heavy Snow Warning|Strong Wind Watch|Marine Warnings|",
				rows(list("MOUNT-HUTT")));
	}

	@Test
	public void warningDetailsShowItsFirstEdition() throws Exception {
		WarningsListActivity a = list(null);
		// Row 2 is the Strong Wind Watch, whose details page is checked below.
		row(a, 2).performClick();
		WarningDetailsActivity d = details(shadowOf(a).getNextStartedActivity());
		assertEquals("<p>No strong wind watches are in force.</p>", page(d, R.id.warnings_webview_html));
		assertEquals("Strong Wind Watch", ((TextView) d.findViewById(R.id.warnings_detail_top_bar_text)).getText().toString());
		d.findViewById(R.id.warnings_detail_top_bar_close_btn).performClick();
		assertTrue(d.isFinishing());
	}

	@Test
	public void missingDataShowsTheUnavailablePageOrAlert() throws Exception {
		// An unknown warning code gives the unavailable page instead of an error.
		WarningDetailsActivity d = details(new Intent(RuntimeEnvironment.getApplication(), WarningDetailsActivity.class)
				.putExtra("code", "NO_SUCH").putExtra("warningLocName", "X"));
		assertEquals(WarningsHtml.unavailableWarningsHtml, page(d, R.id.warnings_webview_html));
		// An empty JSON object makes the list show the unavailable page in its WebView, while a
		// failing request shows the server alert.
		String old = Stubs.serve(NZ, "{}");
		try {
			WarningsListActivity a = open(WarningsListActivity.class, null);
			WebView w = (WebView) a.findViewById(R.id.warnings_list_webview_html);
			assertTrue(Stubs.waitFor(() -> w.getVisibility() == View.VISIBLE));
			assertEquals(WarningsHtml.unavailableWarningsHtml, page(a, R.id.warnings_list_webview_html));
			Stubs.serve(NZ, null);
			open(WarningsListActivity.class, null);
			assertTrue(Stubs.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
			assertEquals("There was a problem accessing the server", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		} finally {
			// Restores the national feed even when an assertion above fails.
			Stubs.serve(NZ, old);
		}
	}
}
