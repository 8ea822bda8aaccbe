/*
 * Lists New Zealand weather warnings and, when the intent names a ski field, that field's warnings
 * above them. Two ajax requests fill one-element holder arrays. populateList runs after each reply
 * but waits until every needed payload has arrived, then builds a flat list of WarningItem rows.
 * WarningAdapter inflates one view per row up front, with a badge that shows whether the warning
 * is in effect. Tapping a row opens WarningDetailsActivity with that warning's code and name.
 */
package com.lanvolix.snow.warnings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.lanvolix.snow.MainActivity;
import com.lanvolix.snow.R;
import com.lanvolix.snow.WarningsHtml;
import com.lanvolix.snow.warninglist.WarningItem;
import com.lanvolix.snow.warninglist.WarningItemType;
import com.lanvolix.snow.util.DialogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WarningsListActivity extends MainActivity {

    private WarningAdapter adapter;

    /**
     * Both requests run at once and either may finish first. Example: if the ski field reply comes
     * first, populateList returns early because national data is still null, and the later
     * national reply builds the whole list.
     */
    private void loadWarnings(final String resortApiField) {
        final boolean onlyShowNationalWarnings = resortApiField == null;
        // Single-element arrays let the anonymous callbacks write results that the other callback
        // can then read.
        final JSONObject[] locationWarnings = new JSONObject[1];
        final JSONObject[] skiFieldWarnings = new JSONObject[1];

        AQuery loader = new AQuery(this);
        loader.ajax("https://mobile-apps.snowapp.example/publicData/mobileWarningsForLocation_NZ", JSONObject.class, 60000L, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject response, AjaxStatus status) {
                // Stored even when null, so a failed national fetch keeps populateList from ever
                // building.
                locationWarnings[0] = response;
                if (response == null) {
                    DialogUtils.showAlert(WarningsListActivity.this,
                            "There was a problem accessing the server");
                } else {
                    populateList(onlyShowNationalWarnings, locationWarnings[0], skiFieldWarnings[0]);
                }
            }
        });
        if (!onlyShowNationalWarnings) {
            // get the specific location warnings
            final String resortWarningsUrl = "https://mobile-apps.snowapp.example/publicData/mobileWarningsForSkiField_" + resortApiField;
            loader.ajax(resortWarningsUrl, JSONObject.class, 60000L, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject response, AjaxStatus status) {
                    if (response == null) {
                        DialogUtils.showAlert(WarningsListActivity.this,
                                "There was a problem accessing the server");
                    } else {
                        // Stored only on success, so a failed ski field fetch leaves the screen
                        // showing the alert and the loading state.
                        skiFieldWarnings[0] = response;
                        populateList(onlyShowNationalWarnings, locationWarnings[0], skiFieldWarnings[0]);
                    }
                }
            });
        }
    }

    /**
     * Keeps the original order; getBoolean throws JSONException if an entry lacks hasWarning, and
     * that aborts the whole build.
     */
    private ArrayList<JSONObject> filterActiveWarnings(JSONArray json_warnings) throws JSONException {
        ArrayList<JSONObject> warnings = new ArrayList<JSONObject>();
        for (int i = 0; i < json_warnings.length(); i++) {
            JSONObject warning = json_warnings.getJSONObject(i);
            if (warning.getBoolean("hasWarning")) {
                warnings.add(warning);
            }
        }
        return warnings;
    }

    /**
     * The two guards make the build wait for every payload it needs: national only when no ski
     * field was given, otherwise both.
     */
    private void populateList(boolean onlyShowNationalWarnings, JSONObject nationalWarningData, JSONObject resortWarningData) {
        if (onlyShowNationalWarnings && nationalWarningData == null) return;
        if (!onlyShowNationalWarnings && (nationalWarningData == null || resortWarningData == null)) return;

        WebView warnings_wv_html = (WebView) findViewById(R.id.warnings_list_webview_html);
        // Loaded while the view is still hidden; it appears only through the fallback branches
        // below.
        warnings_wv_html.loadDataWithBaseURL("", WarningsHtml.unavailableWarningsHtml, "text/html", "UTF-8", "");

        RelativeLayout loading = (RelativeLayout) findViewById(R.id.warnings_list_loading);
        ProgressBar loading_progress_bar = (ProgressBar) findViewById(R.id.warnings_list_progressbar);
        try {
            // Without a warnings array, show the unavailable message instead of the list
            if (!nationalWarningData.has("warnings")) {
                loading_progress_bar.setVisibility(View.GONE);
                warnings_wv_html.setVisibility(View.VISIBLE);
            } else {

                final List<WarningItem> items = new ArrayList<WarningItem>();

                if (!onlyShowNationalWarnings) {
                    // The ski field section goes first and takes its heading from the response's
                    // locationName.
                    items.add(new WarningItem(WarningItemType.WARNING_LIST_ITEM_HEADER, "For " + resortWarningData.getString("locationName")));


                    ArrayList<JSONObject> activeWarnings = filterActiveWarnings(resortWarningData.getJSONArray("warnings"));
                    if (activeWarnings.size() > 0) {
                        for (JSONObject w : activeWarnings) {
                            boolean hasWarning = w.getBoolean("hasWarning");
                            if (hasWarning) {
                                WarningInfo wi = new WarningInfo(w.getString("code"), w.getString("name"), hasWarning);
                                items.add(new WarningItem(WarningItemType.WARNING_LIST_ITEM, w.getString("name"), new WarningClickListener(wi)));
                            }
                        }
                    } else {
                        // An empty ski field section still gets a single row, so its header never
                        // stands alone.
                        items.add(new WarningItem(WarningItemType.WARNING_LIST_ITEM_MINIMAL, "No warnings in place at this time"));
                    }
                }

                items.add(new WarningItem(WarningItemType.WARNING_LIST_ITEM_HEADER, "For New Zealand"));

                // Every national entry is listed, active or not; its hasWarning flag only chooses
                // the badge.
                JSONArray json_warnings = nationalWarningData.getJSONArray("warnings");
                for (int i = 0; i < json_warnings.length(); i++) {
                    JSONObject w = json_warnings.getJSONObject(i);
                    WarningInfo wi = new WarningInfo(w.getString("code"), w.getString("name"), w.getBoolean("hasWarning"));
                    items.add(new WarningItem(WarningItemType.WARNING_LIST_ITEM, w.getString("name"), new WarningClickListener(wi)));
                }

                // setItems inflates the row views and notifies the ListView.
                adapter.setItems(items);

                View list = findViewById(R.id.warnings_list);
                list.setVisibility(View.VISIBLE);
                loading.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            loading_progress_bar.setVisibility(View.GONE);
            warnings_wv_html.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getSupportActionBar().hide();
        setContentView(R.layout.warning_list_layout);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh adapter and a fresh fetch are made on every resume, so the list is reloaded each
        // time the screen returns.
        final ListView listView = (ListView) findViewById(R.id.warning_list_view);
        adapter = new WarningAdapter(this, R.layout.warning_list_item, new WarningItem[]{});
        listView.setAdapter(adapter);

        Intent i = getIntent();
        String resortApiField = i.getStringExtra("SKFIELD_API_FIELD"); // null shows national warnings only
        loadWarnings(resortApiField);

        View closeBtn= findViewById(R.id.warnings_list_top_bar_close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Carries the code and name that are sent to the details screen, and the flag that chooses the
     * badge.
     */
    private static class WarningInfo {
        public String code;
        public String name;
        public boolean hasWarning;
        public boolean selected;

        public WarningInfo(String code, String name, boolean hasWarning) {
            this.code = code;
            this.name = name;
            this.hasWarning = hasWarning;
            this.selected = false;
        }
    }

    /**
     * Keeps its own lists of items and views instead of the array given to ArrayAdapter (always
     * empty here); the count comes from the prebuilt views.
     */
    private class WarningAdapter extends ArrayAdapter {
        private List<View> itemViews = new ArrayList<View>();
        private List<WarningItem> items = new ArrayList<WarningItem>();

        public WarningAdapter(Context context, int layoutId, WarningItem[] items) {
            super(context, layoutId, items);
        }

        /**
         * Inflated with no parent; only rows whose listener is a WarningClickListener get a badge,
         * from its hasWarning value.
         */
        private void addItemView(WarningItem item) {
            LayoutInflater inflater= (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v= inflater.inflate(item.getType().getLayoutId(), null);
            itemViews.add(v);
            if (item.getClickListener() != null && item.getClickListener() instanceof WarningClickListener) {
                // display the correct warning badge
                WarningClickListener clickListener = (WarningClickListener) item.getClickListener();
                ImageView imageView = (ImageView) v.findViewById(R.id.warningActiveIcon);
                if (clickListener.isWarningActive()) {
                    imageView.setImageResource(R.drawable.icon_warnings_ineffect);
                } else {
                    imageView.setImageResource(R.drawable.icon_warnings_none);
                }
            }

            if (item.getClickListener()!=null) {
                v.setOnClickListener(item.getClickListener());
            }
        }
        /**
         * The lists are replaced entirely, so a repeated build does not pile up rows; the same
         * order is kept in items and itemViews, which pairs them by position.
         */
        private void setItems(List<WarningItem> items) {
            if (this.items!=null && !this.items.isEmpty()) {
                itemViews.clear();
            }
            this.items.clear();
            this.items.addAll(items);

            for (WarningItem item: this.items) {
                addItemView(item);
            }
            notifyDataSetChanged();
        }

        public WarningItem getEntry(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return itemViews.size();
        }

        @Override
        public Object getItem(int position) {
            return getEntry(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Returns the prebuilt view for the position and ignores convertView, so rows are
            // never recycled.
            WarningItem item= getEntry(position);

            if (item==null) return convertView;

            if (itemViews.size()-1<position)  return convertView;

            View v= itemViews.get(position);

            // The label id depends on the row type; the text is skipped when that layout has no
            // such view.
            TextView label = (TextView) v.findViewById(item.getType().getNameId());
            if (label != null) {
                label.setText(item.getText());
            }
            return v;
        }

        /**
         * One view type per WarningItemType constant.
         */
        @Override
        public int getViewTypeCount() {
            return WarningItemType.values().length;
        }
    }

    /**
     * One listener per row: it supplies the badge state and, on tap, passes the code and name as
     * the extras that WarningDetailsActivity reads in onCreate.
     */
    private class WarningClickListener implements View.OnClickListener {
        private final WarningInfo info;

        public WarningClickListener(WarningInfo info) {
            this.info = info;
        }

        public boolean isWarningActive() {
            return this.info.hasWarning;
        }

        @Override
        public void onClick(View v) {
            Intent i = new Intent(WarningsListActivity.this, WarningDetailsActivity.class);
            i.putExtra("code",  info.code);
            i.putExtra("warningLocName", info.name);
            startActivity(i);
        }
    }
}
