/*
 * Plays the surface pressure charts as a slideshow. loadApiJson fetches a JSON list of frames,
 * builds one scrubber cell per frame and shows the starting frame through showFrame. advanceFrame
 * moves the highlight and the shown frame, and while playing it asks scheduleNextFrame for the
 * next step, which a background thread posts back to frameHandler two seconds later. The buttons
 * and lifecycle methods switch the playing flag, and timerChain ensures that only the newest timer
 * chain steps the frames. Each resume reloads the frames from the server.
 */
package com.lanvolix.snow.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.lanvolix.snow.MainActivity;
import com.lanvolix.snow.R;
import com.lanvolix.snow.util.DialogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Show the Surface Pressure chart activity.
 */
public class SurfacePressureChartsActivity extends MainActivity implements View.OnClickListener {

    /**
     * The position and the frame list below are static, so they survive across instances, like
     * RainRadarActivity. The row is this instance's own.
     */
    private TableRow scrubber;
    private static JSONArray images = null;
    private static Integer frameIndex = 0;
    private static Integer frameCount = 0;
    /**
     * Index of the frame the server marked as selected; playback that runs off the end returns
     * here rather than to the first frame.
     */
    private static Integer selectedIndex = 0;

    private View playButton, pauseButton;
    /**
     * 1 while the slideshow plays and 0 when paused. It is also the step size a timer tick passes
     * to advanceFrame, so a tick that lands after a pause steps by zero and schedules nothing.
     */
    private int playing = 0;
    // Numbers the timer chains; play starts a new one, and a tick from an older chain is dropped.
    private int timerChain = 0;

    /**
     * The handler is created on the activity's thread, so messages sent from the timer threads are
     * handled there, where the views can be touched; msg.what carries the chain number the tick
     * was scheduled under.
     */
    Handler frameHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == timerChain) {
                advanceFrame(playing);
            }
        }
    };

    /**
     * Moves by increment (-1, 0 or +1), wrapping at both ends, then highlights and shows the new
     * frame. With frameCount 5: stepping +1 from 4 while playing lands on selectedIndex and stops
     * playback; while paused it lands on 0; stepping -1 from 0 lands on 4.
     */
    private void advanceFrame(int increment) {
        try {
            // Clear highlight
            TextView oldSelectedCell = (TextView) scrubber.getChildAt(frameIndex);

            if (oldSelectedCell != null) {
                oldSelectedCell.setBackgroundColor(Color.TRANSPARENT);
            }

            frameIndex = frameIndex + increment;

            // Wrap around
            if (frameIndex >= frameCount && playing == 1) {
                // Have to go back to the selected image
                frameIndex = selectedIndex;

                // Stop playback
                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
                // Clearing the flag here also keeps the check below from scheduling another tick,
                // so playback stops after one pass.
                playing = 0;
            } else if (frameIndex >= frameCount && playing == 0) {
                // Have to go back to the beginning
                frameIndex = 0;
            } else if (frameIndex < 0) {
                // Have to go back to the last chart
                frameIndex = frameCount - 1;
            }

            // Set selected
            TextView selectedCell = (TextView) scrubber.getChildAt(frameIndex);
            selectedCell.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.player_active_cell_background));
            JSONObject activeImage = (JSONObject) images.get(frameIndex);
            showFrame(activeImage);

            // Each step schedules only the next one, so playback is a chain of single timers
            // rather than a repeating one.
            if (playing == 1) {
                scheduleNextFrame();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void pausePlayback() {
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
        playing = 0;
    }

    // Show the frame
    public void showFrame(JSONObject selected) throws JSONException {

        // The frame's "url" value is a path that is appended to the host to form the address the
        // web view loads.
        String imageUrl = "https://mobile-apps.lanvolix.com" + selected.getString("url");
        WebView webview = (WebView) findViewById(R.id.tasmansea_webview);
        webview.setBackgroundColor(Color.WHITE);

        // A wide viewport with overview mode lets the page zoom out so the chart fits the web
        // view's width.
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.setScrollbarFadingEnabled(true);
        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // The binder receives the frame, the keys for its description and issued time, the views
        // those values belong in, and the progress bar.
        ForecastViewBinder.bindForecast(this, selected, imageUrl, webview,
                (ProgressBar) findViewById(R.id.tasmansea_progressbar), "description",
                (TextView) findViewById(R.id.tasmansea_description), "issuedTime",
                (TextView) findViewById(R.id.tasmansea_issuedTime));
    }

    public void loadApiJson() {

        AQuery ajaxLoader = new AQuery(this);
        // A cached response up to five minutes old (5 * 60 * 1000 = 300000 ms) may be returned
        // instead of a new request being made.
        ajaxLoader.ajax("https://mobile-apps.lanvolix.com/publicData/mobileTasmanSeaCombinedCharts",
                JSONObject.class, 5 * 60 * 1000L, new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject response, AjaxStatus status) {
                        if (response == null) {
                            DialogUtils.showAlert(SurfacePressureChartsActivity.this,
                                    "There was a problem accessing the server");
                        } else {
                            try {
                                images = response.getJSONArray("imageData");
                                // The server's index is shifted down by one to match the scrubber
                                // cells: a selectedImageIndex of 3 starts on the third cell, index
                                // 2. The same value becomes both the start position and the point
                                // that playback returns to.
                                frameIndex = response.getInt("selectedImageIndex") - 1;
                                selectedIndex = response.getInt("selectedImageIndex") - 1;
                                frameCount = images.length();

                                TableLayout scrubberParent = (TableLayout) findViewById(R.id.tasmansea_scrubber_parent);

                                // The row is cleared first so that a reload on resume does not
                                // append a second set of cells.
                                scrubber.removeAllViews();
                                for (Integer i = 0; i < frameCount; i++) {
                                    JSONObject image = (JSONObject) images.get(i);
                                    TextView cell = new TextView(SurfacePressureChartsActivity.this);
                                    cell.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,
                                            LayoutParams.WRAP_CONTENT, 1 / frameCount));
                                    // A zero width, with every column stretchable, lets the table
                                    // share the row's width evenly among the cells.
                                    cell.setWidth(0);
                                    scrubberParent.setColumnStretchable(i, true);

                                    // Only the cell at the starting position is highlighted and
                                    // has its frame shown.
                                    if (i.equals(frameIndex)) {
                                        cell.setBackgroundDrawable(getResources().getDrawable(
                                                R.drawable.player_active_cell_background));
                                        showFrame(image);
                                    }

                                    scrubber.addView(cell);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                // Marks this response invalid in AQuery's cache so the bad data is
                                // not served again on the next load.
                                status.invalidate();
                                ProgressBar progressbar = (ProgressBar) findViewById(R.id.tasmansea_progressbar);
                                TextView description = (TextView) findViewById(R.id.tasmansea_description);
                                WebView webview = (WebView) findViewById(R.id.tasmansea_webview);

                                webview.setBackgroundColor(Color.WHITE);
                                webview.getSettings().setUseWideViewPort(true);
                                webview.getSettings().setLoadWithOverviewMode(true);
                                webview.setScrollbarFadingEnabled(true);
                                webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

                                // The error text takes the chart's place: the description stays
                                // visible while the progress bar and web view are hidden.
                                description
                                        .setText("Sorry, there was an error fetching the latest images, please try again later");
                                description.setVisibility(View.VISIBLE);
                                progressbar.setVisibility(View.GONE);
                                webview.setVisibility(View.GONE);
                            }
                        }
                    }
                });
    }

    public void scheduleNextFrame() {
        // The chain number is captured now, so if play is pressed again before this tick arrives,
        // the handler sees an older number and drops the tick.
        final int chain = timerChain;
        Runnable runnable = new Runnable() {

            @Override
            public void run() {

                long futureTime = System.currentTimeMillis() + 2000;

                // The loop waits again if wait returns early, so the tick is posted only after the
                // full 2000 ms.
                while (System.currentTimeMillis() < futureTime) {
                    synchronized (this) {
                        try {
                            wait(futureTime - System.currentTimeMillis());
                        } catch (Exception e) {
                        }
                    }
                }

                // The message's what field is the chain number, and its handler runs advanceFrame
                // on the activity's thread.
                frameHandler.sendEmptyMessage(chain);
            }
        };

        new Thread(runnable).start();
    }

    @Override
    public void onClick(View v) {
        // No button reacts until frames have loaded, because stepping needs the frame list and the
        // scrubber cells.
        if (v != null && frameCount > 0) {
            // Handle all button taps here
            if (v.getId() == R.id.tasmansea_left_btn) {
                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
                playing = 0;
                // Manual steps pause first, so advanceFrame takes its paused branch and wraps past
                // the end to frame 0 rather than stopping at the selected frame.
                advanceFrame(-1);
            } else if (v.getId() == R.id.tasmansea_right_btn) {
                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
                playing = 0;
                advanceFrame(+1);
            } else if (v.getId() == R.id.tasmansea_pause_btn) {
                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
                playing = 0;
            } else if (v.getId() == R.id.tasmansea_play_btn) {
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
                playing = 1;
                // A new chain number makes any tick still pending from an earlier play be ignored;
                // the first step comes two seconds later, not at once.
                timerChain++;
                scheduleNextFrame();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();
        setContentView(R.layout.activity_tasman_sea_charts);

        findViewById(R.id.tasmansea_left_btn).setOnClickListener(this);
        findViewById(R.id.tasmansea_right_btn).setOnClickListener(this);
        playButton = findViewById(R.id.tasmansea_play_btn);
        playButton.setOnClickListener(this);
        pauseButton = findViewById(R.id.tasmansea_pause_btn);
        pauseButton.setOnClickListener(this);

        // The row is kept for advanceFrame and loadApiJson, which find cells by their column
        // index.
        scrubber = (TableRow) findViewById(R.id.tasmansea_scrubber);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pausePlayback();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag makes any pending tick step by zero and end its chain instead of
        // continuing while the activity is away.
        pausePlayback();
    }

    @Override
    protected void onResume() {
        super.onResume();

        findViewById(R.id.surface_pressure_top_bar_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Resuming always starts paused; loadApiJson then fetches the frames again and, on
        // success, resets the position to the server's selected index.
        pausePlayback();
        loadApiJson();
    }
}
