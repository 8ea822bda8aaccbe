/*
 * Shows one ski field's report. On resume it sets a background image for the field, wires the
 * slider tiles to their detail screens, and fetches the field's JSON with AQuery. The callback
 * fills the snow-depth columns, lift counts, field and road status circles, and the forecast,
 * webcam, TV and advert tiles. The fetched object is kept in integratedData, which most tile
 * handlers pass on as a string extra. Until the callback sets it, those handlers open nothing.
 * Optional keys are read in their own try blocks so a missing key leaves an empty string, and an
 * empty or "null" value hides the matching view. Every view lookup goes through the host activity
 * rather than the fragment's own view, and the fragment is retained across activity recreation.
 */
package com.lanvolix.snow.snow;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.Tracker;
import com.lanvolix.snow.MainActivity;
import com.lanvolix.snow.MainApplication;
import com.lanvolix.snow.R;
import com.lanvolix.snow.html5.AdvertActivity;
import com.lanvolix.snow.html5.ConditionsHTMLActivity;
import com.lanvolix.snow.html5.ForecastHTMLActivity;
import com.lanvolix.snow.html5.LiftsHTMLActivity;
import com.lanvolix.snow.util.MiscUtils;
import com.lanvolix.snow.video.VideoActivity;
import com.lanvolix.snow.warnings.WarningsListActivity;
import com.lanvolix.snow.webcam.SnowWebCam;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The lint suppression allows the constructor that takes a name. A fragment built through the
 * no-argument constructor keeps a null skiField, so the request address ends in "null" and
 * setSnowBackground changes nothing.
 */
@SuppressLint("ValidFragment")
public class SkiFieldFragment extends Fragment {
    /**
     * API name of the ski field. It is used for the request address, the title lookup, the
     * background choice, every analytics label and the warnings intent extra.
     */
    protected String skiField;
    /**
     * Link for the advert tile, copied from the response's ADVERT entry. It starts empty, so a tap
     * before any advert has loaded passes an empty string.
     */
    protected String advertLink = "";
    /**
     * Last response object, or null while a load is pending. It is cleared at the start of each
     * load and set at the top of the callback, before any parsing.
     */
    JSONObject integratedData;
    /**
     * Analytics tracker taken from the application in onCreate. Every trackEvent call in the click
     * handlers reads it.
     */
    private Tracker tracker;

    /**
     * Leaves skiField null; see the class annotation.
     */
    public SkiFieldFragment() {
    }

    /**
     * name is the API field name, the same form setSnowBackground and the request address expect.
     */
    public SkiFieldFragment(String name) {
        this.skiField = name;
    }

    /**
     * Branches on the id of the tapped view. The one case listed, the forecast tile, has an empty
     * body, so no id leads to any action here.
     */
    public void onSliderTap(View view) {
        switch (view.getId()) {
            case R.id.slider_forecast_tile:

        }
    }

    /**
     * Sets the background image that belongs to the given ski field.
     *
     * @param field API field name
     */
    public void setSnowBackground(String field) {
        // A null field leaves whatever image the background view already shows.
        if (field != null) {
            int fieldId;

            // Names are lower-cased with the default locale and stripped of hyphens before
            // matching. For example "Coronet-Peak" becomes "coronetpeak" and picks that field's
            // drawable.
            switch (field.toLowerCase(Locale.getDefault()).replace("-", "")) {
                case "cardrona":
                    fieldId = R.drawable.w_cardrona;
                    break;
                case "cheeseman":
                    fieldId = R.drawable.w_cheeseman;
                    break;
                case "coronetpeak":
                    fieldId = R.drawable.w_coronetpeak;
                    break;
                case "manganui":
                    fieldId = R.drawable.w_manganui;
                    break;
                case "mountdobson":
                    fieldId = R.drawable.w_mountdobson;
                    break;
                case "mounthutt":
                    fieldId = R.drawable.w_mounthutt;
                    break;
                case "ohau":
                    fieldId = R.drawable.w_ohau;
                    break;
                case "porterheights":
                    fieldId = R.drawable.w_porterheights;
                    break;
                case "remarkables":
                    fieldId = R.drawable.w_remarkables;
                    break;
                case "roundhill":
                    fieldId = R.drawable.w_roundhill;
                    break;
                case "snowfarm":
                    fieldId = R.drawable.w_snowfarm;
                    break;
                case "templebasin":
                    fieldId = R.drawable.w_templebasin;
                    break;
                case "treblecone":
                    fieldId = R.drawable.w_treblecone;
                    break;
                case "turoa":
                    fieldId = R.drawable.w_turoa;
                    break;
                case "whakapapa":
                    fieldId = R.drawable.w_whakapapa;
                    break;
                // Any name not listed, including an empty string, falls back to the default image.
                default:
                    fieldId = R.drawable.w_default;
            }

            ((ImageView) getActivity().findViewById(R.id.snow_background)).setImageResource(fieldId);
        }
    }

    /**
     * Runs once per fragment instance. Because of setRetainInstance, a retained fragment is not
     * created again when the activity is recreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the host application to be MainApplication; the tracker it returns is
        // shared by every event in this class.
        tracker = ((MainApplication) getActivity().getApplication()).getTracker();

        // Sends a "Skifield" event labelled with the lower-cased field name, or an empty label
        // when the name is null.
        MiscUtils.trackEvent(tracker, "Skifield", MiscUtils.toLowerOrEmpty(skiField));
        // Keeps this object, with skiField, integratedData and advertLink, across activity
        // recreation instead of building a new fragment.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is no view to return. loadSkiField still finds its views through
        // the activity, so it depends on this layout having been inflated into the activity.
        return container == null
            ? null
            : inflater.inflate(R.layout.snow_fragment_one, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the background and starts a fresh load on every resume, so returning from a detail
        // screen refreshes the report.
        setSnowBackground(skiField);
        // Each call re-registers every listener and issues a new request; the five-minute cache
        // expiry below decides whether it hits the network.
        loadSkiField();
    }

    /**
     * load data for the given ski field
     */
    public void loadSkiField() {
        // The cast requires the host to be MainActivity. getSiteName turns the API name into the
        // display name used as the activity title.
        final String skiFieldHumanName = ((MainActivity) getActivity()).getSiteName(skiField);
        getActivity().setTitle(skiFieldHumanName);

        final ScrollView detailScroll = (ScrollView) getActivity().findViewById(R.id.snow_frag1_detail);
        final RelativeLayout loadingLayout = (RelativeLayout) getActivity().findViewById(R.id.snow_frag1_loading);

        // The detail scroll stays hidden behind the loading layout until the callback has parsed
        // the three required sections.
        detailScroll.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);

        // Captured for the touch listeners below, which hand touch interception back and forth
        // between this slider and the vertical scroll.
        final HorizontalScrollView horizontalScroll = (HorizontalScrollView) getActivity().findViewById(R.id.hsv);
        // The forecast tap is tracked before the data check, so taps made while a load is pending
        // are counted but open nothing.
        getActivity().findViewById(R.id.slider_forecast_tile).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MiscUtils.trackEvent(tracker, "Forecast", MiscUtils.toLowerOrEmpty(skiField));
                if (integratedData != null) {
                    // The whole response travels as JSON text under the integrated-data extra; the
                    // opened activity parses it again.
                    Intent myIntent = new Intent(getActivity(), ForecastHTMLActivity.class)
                        .putExtra("SKIFIELD_INTEGRATED_DATA_FIELD", integratedData.toString());
                    startActivity(myIntent);
                }
            }
        });
        new GestureDetectorCompat(getActivity(), new TapListener());

        // Unlike the forecast tile, the webcam tap is tracked only once data has arrived.
        getActivity().findViewById(R.id.slider_webcam_tile).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (integratedData != null) {
                    MiscUtils.trackEvent(tracker, "Webcam", MiscUtils.toLowerOrEmpty(skiField));
                    Intent myIntent = new Intent(getActivity(), SnowWebCam.class)
                        .putExtra("SKIFIELD_INTEGRATED_DATA_FIELD", integratedData.toString());
                    startActivity(myIntent);
                }
            }
        });

        // Tracks first, then opens the conditions screen with the full response only when data is
        // present.
        getActivity().findViewById(R.id.slider_conditions_tile).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MiscUtils.trackEvent(tracker, "Conditions", MiscUtils.toLowerOrEmpty(skiField));
                if (integratedData != null) {
                    Intent myIntent = new Intent(getActivity(), ConditionsHTMLActivity.class)
                        .putExtra("SKIFIELD_INTEGRATED_DATA_FIELD", integratedData.toString());
                    startActivity(myIntent);
                }
            }
        });

        // Same pattern as conditions: tracked on every tap, opened only with data.
        getActivity().findViewById(R.id.slider_lifts_tile).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MiscUtils.trackEvent(tracker, "Lifts", MiscUtils.toLowerOrEmpty(skiField));
                if (integratedData != null) {
                    Intent myIntent = new Intent(getActivity(), LiftsHTMLActivity.class)
                        .putExtra("SKIFIELD_INTEGRATED_DATA_FIELD", integratedData.toString());
                    startActivity(myIntent);
                }
            }
        });

        // The video tile does not depend on integratedData and sends no extras, so it opens even
        // while a load is pending.
        getActivity().findViewById(R.id.slider_tv_tile).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MiscUtils.trackEvent(tracker, "Video", MiscUtils.toLowerOrEmpty(skiField));
                Intent myIntent = new Intent(getActivity(), VideoActivity.class);
                startActivity(myIntent);
            }
        });

        // A touch on the vertical scroll clears the disallow flag on the slider's parent, letting
        // vertical scrolling intercept again after a slider gesture. Returning false leaves normal
        // touch handling in place.
        detailScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                horizontalScroll.getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        // A touch on the slider asks its parent not to intercept, so a horizontal swipe is not
        // taken over by the enclosing vertical scroll. Returning false still lets the slider
        // scroll.
        horizontalScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // Sets the same background that onResume has already set.
        setSnowBackground(skiField);
        // The same AQuery instance issues the JSON request and, inside the callback, loads the
        // webcam and advert images.
        AQuery loader = new AQuery(getActivity());

        // The request address is the data endpoint with the raw field name appended.
        final String urlString = "https://data.skiapp.example/publicData/mobileSkiFieldData_" + skiField;
        Log.d("AJAX", "GET " + urlString);

        // Cleared before the request so tile taps during the load cannot forward the previous
        // field's data.
        integratedData = null;
        // 300000 ms, five minutes, is the cache expiry handed to AQuery. A cached response younger
        // than that is returned without fetching again.
        loader.ajax(urlString, JSONObject.class, 300000L, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                // Stored before parsing, so a response that later fails to parse still lets the
                // tiles open. If the callback receives null, the first getJSONObject throws a
                // NullPointerException and the error text is shown.
                integratedData = json;
                System.gc();
                try {
                    // forecast, status and slider are required. A missing one throws straight into
                    // the outer catch, and none of the views below are filled.
                    JSONObject snowForecastObj = json.getJSONObject("forecast");
                    JSONObject generalObj = json.getJSONObject("status");
                    JSONObject sliderObj = json.getJSONObject("slider");

                    // lastSnowData is optional and stays null when absent. The depth and shortDate
                    // reads then throw inside their own try blocks and leave empty strings.
                    JSONObject lastSnowObj = null;
                    try {
                        lastSnowObj = generalObj.getJSONObject("lastSnowData");

                    } catch (Exception e) {
                        //json parse error
                    }

                    // Every value defaults to an empty string; later checks treat empty as absent
                    // and hide the matching view.
                    String dateTime = "";
                    String depth = "";
                    String timeAgo = "";

                    String lowerBase = "";
                    String upperBase = "";

                    String feedName = "";

                    String fieldStatusText = "";
                    String fieldStatus = "";

                    String roadStatusText = "";
                    String roadStatus = "";

                    String numClosed = "";
                    String numOnHold = "";
                    String numOpen = "";

                    // Each status key is read in its own try, so one missing key does not discard
                    // the values already read.
                    try {
                        dateTime = generalObj.getString("dateTime");
                    } catch (Exception e) {
                        //json parse error
                    }
                    try {
                        depth = lastSnowObj.getString("depthCm");
                    } catch (Exception e) {
                        //json parse error
                    }
                    try {
                        timeAgo = lastSnowObj.getString("shortDate");
                    } catch (Exception e) {
                        //json parse error
                    }
                    try {
                        lowerBase = generalObj.getString("lowerSnowBase");

                    } catch (Exception e) {
                        //json parse error
                    }
                    try {
                        upperBase = generalObj.getString("upperSnowBase");
                    } catch (Exception e) {
                        //json parse error
                    }
                    try {
                        feedName = generalObj.getString("feedSrcName");
                    } catch (Exception e) {
                        //json parse error
                    }
                    try {
                        // The code is held in a local and assigned only after the text read
                        // succeeds. As a result, fieldStatus and fieldStatusText are either both
                        // set or both empty. Non-breaking space entities in the text become plain
                        // spaces.
                        String value = generalObj.getString("fieldStatus");
                        fieldStatusText = generalObj.getString("fieldStatusText").replace("&nbsp;", " ");
                        fieldStatus = value;

                    } catch (Exception e) {
                        //json parse error
                    }
                    try {
                        // Same all-or-nothing pairing as the field status, applied to the road
                        // code and its text.
                        String value = generalObj.getString("roadStatus");
                        roadStatusText = generalObj.getString("roadStatusText").replace("&nbsp;", " ");
                        roadStatus = value;

                    } catch (Exception e) {
                        //json parse error
                    }
                    try {
                        // the lift counts are only used when all three are present
                        String closed = generalObj.getString("numClosed");
                        String onHold = generalObj.getString("numOnHold");
                        numOpen = generalObj.getString("numOpen");
                        numClosed = closed;
                        numOnHold = onHold;

                    } catch (Exception e) {
                        //json parse error
                    }

                    //Slider Data Objects
                    String forecastName = "";
                    String webcamName = "";
                    String liftsName = "";
                    String conditionsName = "";
                    String advertUrl = "";
                    String sliderAdvertLink = "";
                    String metTvUrl = "";
                    String webcamUrl = "";

                    // The content array is required, and each entry must carry title and type, or
                    // the whole load fails. When two entries share a type, the later one wins.
                    JSONArray sliderContent = sliderObj.getJSONArray("content");
                    for (int iContent = 0; iContent < sliderContent.length(); iContent++) {
                        JSONObject jsonObj = sliderContent.getJSONObject(iContent);
                        String title = jsonObj.getString("title");
                        String type = jsonObj.getString("type");

                        // Types are matched by exact string and unknown types are ignored. A
                        // non-empty title later decides whether the tile is shown.
                        if (type.equals("TODAYS_FORECAST")) {
                            forecastName = title;
                        }

                        if (type.equals("WEBCAM")) {
                            webcamName = title;
                            // A webcam entry without a latest image keeps webcamUrl empty, which
                            // hides the tile even though it has a title.
                            try {
                                JSONObject latestImage = jsonObj.getJSONObject("latestImage");
                                webcamUrl = latestImage.getString("url");
                            } catch (Exception e) {
                                // no latest image, the webcam tile stays hidden
                            }
                        }
                        if (type.equals("LIFTS")) {
                            liftsName = title;
                        }
                        if (type.equals("CONDITIONS")) {
                            conditionsName = title;
                        }
                        // An ADVERT entry needs url, link and width. The width is read but not
                        // kept, so its absence fails the whole load through the outer catch.
                        if (type.equals("ADVERT")) {
                            advertUrl = jsonObj.getString("url");
                            sliderAdvertLink = jsonObj.getString("link");
                            jsonObj.getString("width");
                        }
                        // Only whether this title is empty is used later, to show or hide the TV
                        // tile.
                        if (type.equals("MET_TV")) {
                            metTvUrl = title;
                        }

                    }

                    // The days array is required and must have at least one entry. An empty array
                    // throws and shows the error text.
                    JSONArray snowForecastArr = snowForecastObj.getJSONArray("days");

                    JSONObject snowForecastDayOne = snowForecastArr.getJSONObject(0).getJSONObject("skiFieldModelData");

                    String localHigh = "";
                    String localLow = "";
                    String rainFall = "";
                    String snowFall = "";

                    // Today = days.0.skiFieldModelData
                    try {
                        // All four values share one try. If totalRain is missing, for example, the
                        // high and low keep their values while rain and snow stay empty.
                        localHigh = snowForecastDayOne.getString("maxTemp");
                        localLow = snowForecastDayOne.getString("minTemp");

                        rainFall = snowForecastDayOne.getString("totalRain");
                        snowFall = snowForecastDayOne.getString("totalSnow");
                    } catch (Exception e) {
                        //json parse error
                    }

                    // The value is read but not kept; a missing key still sends the load to the
                    // outer catch.
                    snowForecastObj.getString("manualForecastLocation");

                    Resources res = getResources();
                    TextView warn = (TextView) getActivity().findViewById(R.id.snow_warning);
                    // hasWarning is optional and trimmed, empty when absent. MainActivity decides
                    // how the banner view shows it.
                    String hasWarning = json.has("hasWarning") ? json.getString("hasWarning").trim() : "";
                    ((MainActivity) getActivity()).updateWarningsBanner(hasWarning, warn, res);

                    // The swap happens before the views are filled. An exception after this point
                    // therefore leaves the detail visible while the error text is also set.
                    detailScroll.setVisibility(View.VISIBLE);
                    loadingLayout.setVisibility(View.GONE);

                    FrameLayout sliderForecastView = (FrameLayout) getActivity().findViewById(R.id.slider_forecast_tile);
                    FrameLayout sliderWebcamView = (FrameLayout) getActivity().findViewById(R.id.slider_webcam_tile);
                    ImageView sliderWebcamImgView = (ImageView) getActivity().findViewById(R.id.slider_webcam_tile_img);

                    FrameLayout sliderConditionsView = (FrameLayout) getActivity().findViewById(R.id.slider_conditions_tile);
                    FrameLayout sliderLiftsView = (FrameLayout) getActivity().findViewById(R.id.slider_lifts_tile);

                    LinearLayout sliderAdvertView = (LinearLayout) getActivity().findViewById(R.id.slider_advert_tile);
                    ImageView sliderAdvertImgView = (ImageView) getActivity().findViewById(R.id.slider_advert_tile_img);

                    FrameLayout sliderTVView = (FrameLayout) getActivity().findViewById(R.id.slider_tv_tile);

                    TextView sliderForecastHigh = (TextView) getActivity().findViewById(R.id.slider_forecast_tile_high_value);
                    TextView sliderForecastNight = (TextView) getActivity().findViewById(R.id.slider_forecast_tile_night_value);
                    TextView sliderForecastRain = (TextView) getActivity().findViewById(R.id.slider_forecast_tile_rain_value);
                    TextView sliderForecastSnow = (TextView) getActivity().findViewById(R.id.slider_forecast_tile_snow_value);

                    TextView sliderLiftsOpenCircle = (TextView) getActivity().findViewById(R.id.slider_lifts_tile_open_status_circle);
                    TextView sliderLiftsOpenValue = (TextView) getActivity().findViewById(R.id.slider_lifts_tile_open_status_value);
                    TextView sliderLiftsOpenLabel = (TextView) getActivity().findViewById(R.id.slider_lifts_tile_open_status_label);

                    TextView sliderLiftsHoldCircle = (TextView) getActivity().findViewById(R.id.slider_lifts_tile_hold_status_circle);
                    TextView sliderLiftsHoldValue = (TextView) getActivity().findViewById(R.id.slider_lifts_tile_hold_status_value);
                    TextView sliderLiftsHoldLabel = (TextView) getActivity().findViewById(R.id.slider_lifts_tile_hold_status_label);

                    TextView sliderLiftsClosedCircle = (TextView) getActivity().findViewById(R.id.slider_lifts_tile_closed_status_circle);
                    TextView sliderLiftsClosedValue = (TextView) getActivity().findViewById(R.id.slider_lifts_tile_closed_status_value);
                    TextView sliderLiftsClosedLabel = (TextView) getActivity().findViewById(R.id.slider_lifts_tile_closed_status_label);

                    TextView sliderconditionFieldCircle = (TextView) getActivity().findViewById(R.id.slider_conditions_tile_field_status_circle);
                    TextView sliderconditionFieldLabel = (TextView) getActivity().findViewById(R.id.slider_conditions_tile_field_status_label);

                    TextView sliderconditionRoadCircle = (TextView) getActivity().findViewById(R.id.slider_conditions_tile_road_status_circle);
                    TextView sliderconditionRoadLabel = (TextView) getActivity().findViewById(R.id.slider_conditions_tile_road_status_label);

                    // These three drawables are shared between the field and road status circles.
                    Drawable circleClosed = res.getDrawable(R.drawable.circle_red_close);
                    Drawable circlePaused = res.getDrawable(R.drawable.circle_orange_pause);
                    Drawable circleOpen = res.getDrawable(R.drawable.circle_green_check);

                    res.getDrawable(R.drawable.circle_red_large);
                    res.getDrawable(R.drawable.circle_orange_large);
                    res.getDrawable(R.drawable.circle_green_large);

                    TextView updated = (TextView) getActivity().findViewById(R.id.report_updated);
                    LinearLayout detailLayout = (LinearLayout) getActivity().findViewById(R.id.detail_holder_left);
                    LinearLayout detailLayoutLower = (LinearLayout) getActivity().findViewById(R.id.detail_holder_center);
                    LinearLayout detailLayoutUpper = (LinearLayout) getActivity().findViewById(R.id.detail_holder_right);
                    TextView snowFallLabel = (TextView) getActivity().findViewById(R.id.latest_snow_fall_label);
                    TextView snowFallValue = (TextView) getActivity().findViewById(R.id.latest_snow_fall_value);

                    TextView snowFallLowerValue = (TextView) getActivity().findViewById(R.id.lower_mountain_base_value);
                    TextView snowFallUpperValue = (TextView) getActivity().findViewById(R.id.upper_mountain_base_value);
                    TextView testServer = (TextView) getActivity().findViewById(R.id.test_server);

                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);

                    String emptyData = "";

                    // numeric copies used only to decide the text size
                    String depthNumber = depth;
                    String upperBaseNumber = upperBase;
                    String lowerBaseNumber = lowerBase;
                    // An absent value or the text "null" becomes "0" so parseInt below always has
                    // a number to read.
                    if (emptyData.equals(depthNumber) || depthNumber == null || depthNumber.equals("null"))
                        depthNumber = "0";
                    if (emptyData.equals(upperBaseNumber) || upperBaseNumber == null || upperBaseNumber.equals("null"))
                        upperBaseNumber = "0";
                    if (emptyData.equals(lowerBaseNumber) || lowerBaseNumber == null || lowerBaseNumber.equals("null"))
                        lowerBaseNumber = "0";

                    // If any of the three values exceeds 99, all three are shrunk together so they
                    // match. For example, depth "120" with bases "80" and "95" shrinks every value
                    // to 40dp with 4px top padding. A non-integer such as "12.5" throws
                    // NumberFormatException into the outer catch.
                    if (Integer.parseInt(depthNumber) > 99 || Integer.parseInt(upperBaseNumber) > 99 || Integer.parseInt(lowerBaseNumber) > 99) {
                        snowFallValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
                        snowFallLowerValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
                        snowFallUpperValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);

                        snowFallValue.setPadding(0, 4, 0, 0);
                        snowFallLowerValue.setPadding(0, 4, 0, 0);
                        snowFallUpperValue.setPadding(0, 4, 0, 0);
                    }

                    // The test-server label is cleared and hidden on every load.
                    testServer.setText("");
                    testServer.setVisibility(View.GONE);

                    // With no timestamp the label gets a single space instead of the "Updated at:"
                    // prefix.
                    if (dateTime.equals(""))
                        updated.setText(" ");
                    else
                        updated.setText("Updated at: " + dateTime);

                    // Each block hides its own column when the value is empty or "null", and shows it
                    // again otherwise. The three checks are independent, so any of the columns may be
                    // hidden.
                    if (emptyData.equals(depth) || depth == null || depth.equals("null")) {
                        // Hiding works on the whole column, so its label and value disappear
                        // together.
                        detailLayout.setVisibility(View.GONE);
                    } else {
                        detailLayout.setVisibility(View.VISIBLE);
                        snowFallValue.setText(depth);
                        // timeAgo may be empty when shortDate is missing, which leaves the label
                        // reading "Last Snowfall " with nothing after it.
                        snowFallLabel.setText("Last Snowfall " + timeAgo);
                    }
                    if (emptyData.equals(lowerBase) || lowerBase == null || lowerBase.equals("null"))
                        detailLayoutLower.setVisibility(View.GONE);
                    else {
                        detailLayoutLower.setVisibility(View.VISIBLE);
                        snowFallLowerValue.setText(lowerBase);
                    }

                    if (emptyData.equals(upperBase) || upperBase == null || upperBase.equals("null"))
                        detailLayoutUpper.setVisibility(View.GONE);
                    else {
                        detailLayoutUpper.setVisibility(View.VISIBLE);
                        snowFallUpperValue.setText(upperBase);
                    }
                        /* ATTRIBUTION */
                    if (feedName.equals("SnowHQ")) {
                        LinearLayout snowHQ = (LinearLayout) getActivity().findViewById(R.id.detail_attribution_wrapper);
                        TextView snowHQ_text = (TextView) getActivity().findViewById(R.id.detail_attribution);
                        snowHQ.setVisibility(View.VISIBLE);

                        snowHQ_text.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // Opens the attribution website in a browser as a new task.
                                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.snowhq.com"));
                                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(myIntent);
                            }
                        });
                    }

                    //SLIDER WIDGET
                    if (liftsName.equals(""))
                        sliderLiftsView.setVisibility(View.GONE);
                    else {

                        // The three counts are shown or hidden independently. Their circles and
                        // labels are looked up but not changed here.
                        sliderLiftsView.setVisibility(View.VISIBLE);

                        if (emptyData.equals(numClosed) || numClosed == null || numClosed.equals("null")) {
                            sliderLiftsClosedValue.setVisibility(View.GONE);

                        } else {
                            sliderLiftsClosedValue.setVisibility(View.VISIBLE);
                            sliderLiftsClosedValue.setText(numClosed);
                        }
                        if (emptyData.equals(numOnHold) || numOnHold == null || numOnHold.equals("null")) {
                            sliderLiftsHoldValue.setVisibility(View.GONE);

                        } else {
                            sliderLiftsHoldValue.setVisibility(View.VISIBLE);
                            sliderLiftsHoldValue.setText(numOnHold);
                        }
                        if (emptyData.equals(numOpen) || numOpen == null || numOpen.equals("null")) {
                            sliderLiftsOpenValue.setVisibility(View.GONE);

                        } else {
                            sliderLiftsOpenValue.setVisibility(View.VISIBLE);
                            sliderLiftsOpenValue.setText(numOpen);
                        }

                    }

                    if (conditionsName.equals(""))
                        sliderConditionsView.setVisibility(View.GONE);
                    else {
                        sliderConditionsView.setVisibility(View.VISIBLE);
                        // The status text and the status circle are handled separately, although
                        // the earlier pairing means both are empty or both are set.
                        if (emptyData.equals(fieldStatusText)) {

                            sliderconditionFieldLabel.setVisibility(View.GONE);

                        } else {
                            sliderconditionFieldLabel.setVisibility(View.VISIBLE);
                            sliderconditionFieldLabel.setText(fieldStatusText);
                        }

                        // The circle is made visible first so a previous load's hidden state does
                        // not carry over. OPEN and CLOSED match exactly and ON HOLD ignores case;
                        // any other code keeps the circle visible with its existing background.
                        sliderconditionFieldCircle.setVisibility(View.VISIBLE);
                        if (emptyData.equals(fieldStatus)) {
                            sliderconditionFieldCircle.setVisibility(View.GONE);

                        } else if (fieldStatus.equals("OPEN")) {
                            if ((res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                                sliderconditionFieldCircle.setBackgroundDrawable(circleOpen);
                            } else {
                                sliderconditionFieldCircle.setBackgroundDrawable(circleOpen);
                            }
                        } else if (fieldStatus.equals("CLOSED")) {
                            if ((res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                                sliderconditionFieldCircle.setBackgroundDrawable(circleClosed);
                            } else {
                                sliderconditionFieldCircle.setBackgroundDrawable(circleClosed);
                            }

                        } else if (fieldStatus.equalsIgnoreCase("ON HOLD")) {
                            if ((res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                                sliderconditionFieldCircle.setBackgroundDrawable(circlePaused);
                            } else {
                                sliderconditionFieldCircle.setBackgroundDrawable(circlePaused);
                            }

                        }

                        //ROAD
                        if (emptyData.equals(roadStatusText)) {

                            sliderconditionRoadLabel.setVisibility(View.GONE);

                        } else {
                            // The road text has its non-breaking-space entities replaced, like the
                            // field text.
                            sliderconditionRoadLabel.setVisibility(View.VISIBLE);
                            sliderconditionRoadLabel.setText(roadStatusText);

                        }

                        // Road status follows the same rules as field status: visible by default,
                        // hidden when empty, and coloured only for the three known codes.
                        sliderconditionRoadCircle.setVisibility(View.VISIBLE);
                        if (emptyData.equals(roadStatus)) {

                            sliderconditionRoadCircle.setVisibility(View.GONE);

                        } else if (roadStatus.equals("OPEN")) {
                            if ((res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                                sliderconditionRoadCircle.setBackgroundDrawable(circleOpen);
                            } else {
                                sliderconditionRoadCircle.setBackgroundDrawable(circleOpen);
                            }
                        } else if (roadStatus.equals("CLOSED")) {
                            if ((res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                                sliderconditionRoadCircle.setBackgroundDrawable(circleClosed);
                            } else {
                                sliderconditionRoadCircle.setBackgroundDrawable(circleClosed);
                            }

                        } else if (roadStatus.equalsIgnoreCase("ON HOLD")) {
                            if ((res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                                sliderconditionRoadCircle.setBackgroundDrawable(circlePaused);
                            } else {
                                sliderconditionRoadCircle.setBackgroundDrawable(circlePaused);
                            }

                        }

                    }

                    // The forecast tile depends on the TODAYS_FORECAST title, not on whether any
                    // forecast values were read.
                    if (forecastName.equals(""))
                        sliderForecastView.setVisibility(View.GONE);
                    else {
                        sliderForecastView.setVisibility(View.VISIBLE);
                        // Each value replaces its text only when present, so a missing value keeps
                        // whatever text the view already had.
                        if (!(localHigh.equals(""))) {
                            // Units are appended to the raw strings; for example, "5" is shown as
                            // "5°C" and a snowfall of "12" as "12cm".
                            sliderForecastHigh.setText(localHigh + "°C");
                        }
                        if (!(localLow.equals(""))) {
                            sliderForecastNight.setText(localLow + "°C");
                        }
                        if (!(rainFall.equals(""))) {
                            sliderForecastRain.setText(rainFall + "mm");
                        }
                        if (!(snowFall.equals(""))) {
                            sliderForecastSnow.setText(snowFall + "cm");
                        }
                    }

                    // The webcam tile needs both a WEBCAM title and a latest-image URL.
                    if (webcamName.equals(""))
                        sliderWebcamView.setVisibility(View.GONE);
                    else if (webcamUrl.equals(""))
                        sliderWebcamView.setVisibility(View.GONE);
                    else {
                        // The image below is fetched without the memory or file cache, so each
                        // load asks for the current picture.
                        sliderWebcamView.setVisibility(View.VISIBLE);

                        // Backslashes are removed from the relative path before it is joined to
                        // the host, so "\/cams\/a.jpg" becomes "/cams/a.jpg".
                        // Fetched off the main thread and uncached, so each load shows the latest image.
                        loader.id(sliderWebcamImgView)
                            .image("https://data.skiapp.example" + webcamUrl.replace("\\", ""), false, false);
                    }

                    if (liftsName.equals(""))
                        sliderLiftsView.setVisibility(View.GONE);
                    if (conditionsName.equals(""))
                        sliderConditionsView.setVisibility(View.GONE);

                    // Visibility follows the advert link, not the image URL. The link is saved to
                    // advertLink for the advert tile's click handler.
                    if (sliderAdvertLink.equals(""))
                        sliderAdvertView.setVisibility(View.GONE);
                    else {
                        sliderAdvertView.setVisibility(View.VISIBLE);
                        advertLink = sliderAdvertLink;

                        // Backslashes are dropped from the relative path before it is joined to
                        // the host, as with the webcam image.
                        loader.id(sliderAdvertImgView)
                            .image("https://data.skiapp.example" + advertUrl.replace("\\", ""), false, false);
                        // Fixed layout sizes are in pixels, 130 high by 180 wide, applied to both
                        // the container and the image.
                        ViewGroup.LayoutParams layoutParams = sliderAdvertView.getLayoutParams();
                        layoutParams.height = 130;
                        layoutParams.width = 180;
                        sliderAdvertView.setLayoutParams(layoutParams);

                        layoutParams = sliderAdvertImgView.getLayoutParams();
                        layoutParams.height = 130;
                        layoutParams.width = 180;
                        sliderAdvertImgView.setLayoutParams(layoutParams);
                    }

                    // Only the presence of a MET_TV entry matters; the tile's click handler opens
                    // the video screen without this value.
                    if (metTvUrl.equals(""))
                        sliderTVView.setVisibility(View.GONE);
                    else {
                        sliderTVView.setVisibility(View.VISIBLE);
                    }


                } catch (Exception e) {
                    // Any exception not caught by an inner try lands here, including missing
                    // required sections, bad numbers and missing views.
                    e.printStackTrace();
                    // Marks the AQuery result invalid, so this response is not kept in its cache
                    // and the next load fetches again.
                    status.invalidate();
                    // The spinner is replaced by the error text. integratedData keeps whatever
                    // object arrived, so the tiles may still open with it.
                    ProgressBar spinner = (ProgressBar) getActivity().findViewById(R.id.snow_frag1_progressbar);
                    TextView error_text = (TextView) getActivity().findViewById(R.id.snow_frag1_error);
                    error_text.setText("Sorry, there was an error fetching the data, please try again later");
                    error_text.setVisibility(View.VISIBLE);
                    spinner.setVisibility(View.GONE);
                }
            }
        });

        getActivity().findViewById(R.id.snow_warning).setOnTouchListener(new View.OnTouchListener() {
            boolean consumed = false;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                MiscUtils.trackEvent(tracker, "Warnings", MiscUtils.toLowerOrEmpty(skiField));
                // Passes the raw API field name under the warnings extra key; this handler does
                // not depend on integratedData.
                Intent myIntent = new Intent(getActivity(), WarningsListActivity.class).putExtra("SKFIELD_API_FIELD", skiField);
                startActivity(myIntent);

                return consumed;
            }
        });
        // The advert tile opens only once a response has arrived and passes advertLink, which may
        // still be empty if no advert was in the data.
        getActivity().findViewById(R.id.slider_advert_tile).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (integratedData != null) {
                    Intent myIntent = new Intent(getActivity(), AdvertActivity.class).putExtra("ADVERT_LINK_URL", advertLink);
                    startActivity(myIntent);
                }
            }
        });
    }

    /**
     * Gesture callback that forwards a single tap-up to onSliderTap with no view and reports the
     * tap as handled.
     */
    class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            onSliderTap(null);
            return true;
        }
    }
}
