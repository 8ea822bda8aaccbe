package com.lanvolix.snow.maps;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.Tracker;
import com.lanvolix.snow.MainActivity;
import com.lanvolix.snow.MainApplication;
import com.lanvolix.snow.R;
import com.lanvolix.snow.util.DialogUtils;
import com.lanvolix.snow.util.MiscUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Show the rain radar activity.
 */
public class RainRadarActivity extends MainActivity implements
		View.OnClickListener {

	/**
	 * Static, so the id, the frame list and the position outlive a single instance and are shared
	 * by every instance of this activity.
	 */
	private static String radarId = "";
	private static JSONArray images = null;
	private static Integer frameIndex = 0;
	private static Integer frameCount = 0;

	private TableRow scrubber;
	private View playButton, pauseButton, keyPanel;
	/**
	 * 1 while autoplay runs, 0 when paused. It also serves as the step passed to advanceFrame by
	 * the timer, so the timer never moves the frame while paused.
	 */
	private int playing = 1;
	private Tracker tracker;
	/**
	 * Numbers the timer chains. Each start takes a new number, and a tick from an older chain is
	 * dropped, so one chain steps the frames.
	 */
	private int timerChain = 0;

	// Advance a frame each time the playback timer fires
	Handler frameHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Runs on the main thread, so the view changes in advanceFrame are made from the UI
			// thread.
			if (msg.what == timerChain) {
				advanceFrame(playing);
			}
		}
	};

	/*
	 * Take the desired action, advance left or advance right, and schedule the
	 * next advance right if autoplay is active
	 */
	private void advanceFrame(int increment) {
		// Left and right taps pass -1 or +1. Autoplay passes 1 through the timer, and 0 after a
		// pause, which leaves the frame where it is. Indexes past either end wrap. A forward step
		// past the last frame stops autoplay instead of looping.
		try {
			// Clear highlight
			if ((frameCount - 1) != frameIndex) {
				// The highlight on the last cell is kept here. onClick clears it itself before
				// stepping.
				clearHighlight(frameIndex);
			}

			frameIndex = frameIndex + increment;

			if (frameIndex >= frameCount) {
				// While paused, a forward step past the end wraps to frame 0. While playing,
				// playback stops and frameIndex stays out of range, so no cell is found below and
				// nothing is shown.
				if (playing == 0) {
					// Back to the beginning
					frameIndex = 0;
				} else {
					// Ensure we stop and don't wrap twice
					pausePlayback();
				}
			} else if (frameIndex < 0) {
				// Have to go back to the last one if we
				// went back from position 0
				frameIndex = frameCount - 1;
			}

			// Set highlight on the new time
			TextView selectedCell = (TextView) scrubber.getChildAt(frameIndex);
			// A null cell means the index has no scrubber cell, for example during playback past
			// the end or before the list loads.
			if (selectedCell != null) {
				selectedCell.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.player_active_cell_background));
				JSONObject activeImage = (JSONObject) images.get(frameIndex);
				showFrame(activeImage);
			}

			// Schedule the next advance right
			if (playing == 1) {
				// Each timer tick schedules the next one, so the chain ends once playing becomes
				// 0.
				scheduleNextFrame();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The same state change as the pause button. It is used when playback reaches the end and when
	 * the activity leaves the screen.
	 */
	private void pausePlayback() {
		pauseButton.setVisibility(View.GONE);
		playButton.setVisibility(View.VISIBLE);
		playing = 0;
	}

	/***
	 * Remove highlight from a cell
	 */
	public void clearHighlight(Integer index) {

		TextView oldSelectedCell = (TextView) scrubber.getChildAt(index);
		if (oldSelectedCell != null) {
			oldSelectedCell.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	/**
	 * Show a frame of the radar scan
	 */
	public void showFrame(JSONObject selected) throws JSONException {
		// The image entries hold paths relative to this host.
		String imageUrl = "https://mobile-apps.lanvolix.com"
				+ selected.getString("url");

		WebView webview = (WebView) findViewById(R.id.rain_radar_webview);
		webview.setBackgroundColor(Color.WHITE);

		ForecastViewBinder.bindForecast(this, selected, imageUrl, webview,
				(ProgressBar) findViewById(R.id.rain_radar_progressbar),
				"longDateTime",
				(TextView) findViewById(R.id.rain_radar_description), null,
				null);
	}

	/**
	 * Load the radar JSON from the API in the background
	 */
	public void loadApiJson() {

		AQuery ajaxLoader = new AQuery(this);
		String url = "https://mobile-apps.lanvolix.com/publicData/mobileRainRadar_RADAR_"
				+ radarId;

		try {
			if (Build.VERSION.SDK_INT >= 16) {
				// >= jb then use a lower resolution map if we have low ram
				ActivityManager actManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
				ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
				actManager.getMemoryInfo(memInfo);

				// 74547200 bytes is 72800 kB (about 71 MB). Devices at or under this get the 320
				// variant of the feed.
				if (memInfo.totalMem <= 74547200L) {
					url = "https://mobile-apps.lanvolix.com/publicData/mobileRainRadar_RADAR320_"
							+ radarId;
				}
			} else if (Build.VERSION.SDK_INT == 15
					&& readTotalMemory() <= 74547200L) {
				// On ICS the total memory is read from /proc/meminfo
				url = "https://mobile-apps.lanvolix.com/publicData/mobileRainRadar_RADAR320_"
						+ radarId;
			}
		} catch (Exception e) {
		}

		// The 100 passed with the url and type is a time value in the loader's units.
		// SurfacePressureChartsActivity passes 5 minutes in milliseconds for its feed.
		ajaxLoader.ajax(url, JSONObject.class, 100L,
				new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject response,
							AjaxStatus status) {

						if (response == null) {
							DialogUtils
									.showAlert(RainRadarActivity.this,
											"There was a problem accessing the server");
						} else {
							try {
								images = response.getJSONArray("imageList");
								frameCount = images.length();

								TableLayout scrubberParent = (TableLayout) findViewById(R.id.rain_radar_scrubber_parent);
								TextView titleBox = (TextView) findViewById(R.id.rain_radar_title);
								titleBox.setText(WordUtils.capitalize(response
										.getString("name") + " rain radar"));

								// Builds one scrubber cell per frame. Only the cell at the current
								// frameIndex is highlighted and shown.
								scrubber.removeAllViews();
								for (Integer i = 0; i < frameCount; i++) {
									JSONObject image = (JSONObject) images
											.get(i);
									TextView cell = new TextView(
											RainRadarActivity.this);
									cell.setLayoutParams(new TableRow.LayoutParams(
											LayoutParams.WRAP_CONTENT,
											LayoutParams.WRAP_CONTENT, 1
													/ frameCount));
									// Zero width, so the stretched columns share the row equally
									// instead of sizing to their text.
									cell.setWidth(0);
									scrubberParent.setColumnStretchable(i, true);

									if (i.equals(frameIndex)) {
										cell.setBackgroundDrawable(getResources()
												.getDrawable(
														R.drawable.player_active_cell_background));
										showFrame(image);
									}

									scrubber.addView(cell);
								}

								// Autoplay steps only once the frames are in place.
								if (playing == 1) {
									timerChain++;
									scheduleNextFrame();
								}

							} catch (Exception e) {
								e.printStackTrace();
								status.invalidate();
								ProgressBar progressbar = (ProgressBar) findViewById(R.id.rain_radar_progressbar);
								TextView description = (TextView) findViewById(R.id.rain_radar_description);
								LinearLayout webviewWrapper = (LinearLayout) findViewById(R.id.rain_radar_webview_wrapper);

								description
										.setText("Sorry, there was an error fetching the latest images, please try again later");
								description.setVisibility(View.VISIBLE);
								progressbar.setVisibility(View.GONE);
								webviewWrapper.setVisibility(View.GONE);
							}
						}
					}
				});
	}

	// Sleep and then send message to keep the slide show playing
	public void scheduleNextFrame() {

		final int chain = timerChain;
		Runnable runnable = new Runnable() {

			@Override
			public void run() {

				// Waits 2 seconds on a background thread. The loop resumes the wait after an early
				// wakeup, so the full delay always passes.
				long futureTime = System.currentTimeMillis() + 2000;

				while (System.currentTimeMillis() < futureTime) {
					synchronized (this) {
						try {
							wait(futureTime - System.currentTimeMillis());
						} catch (Exception e) {
						}
					}
				}

				// The view update is handed back to the main thread through the handler.
				frameHandler.sendEmptyMessage(chain);
			}
		};

		new Thread(runnable).start();
	}

	// Total memory in bytes, taken from the first line of /proc/meminfo (in kB)
	public long readTotalMemory() {

		long memorySize;

		try {
			BufferedReader reader = new BufferedReader(new FileReader(
					"/proc/meminfo"), 8192);
			String[] result = reader.readLine().split("\\s+");
			// For example, "MemTotal: 1024000 kB" gives 1048576000. The kB value is multiplied as
			// an int, so totals above about 2 GB overflow.
			memorySize = Integer.valueOf(result[1]) * 1024;

			reader.close();
		} catch (IOException e) {
			// -1 passes the low-memory check, so a failed read selects the smaller feed.
			memorySize = -1;
		}

		return memorySize;
	}

	@Override
	public void onClick(View v) {

		if (v != null) {
			// Handle all button taps here
			if (v.getId() == R.id.rain_radar_key_btn) {
				if (keyPanel.isShown()) {
					keyPanel.setVisibility(View.GONE);
				} else {
					keyPanel.setVisibility(View.VISIBLE);
				}
			}

			if (frameCount > 0) {

				if (v.getId() == R.id.rain_radar_left_btn) {
					pauseButton.setVisibility(View.GONE);
					playButton.setVisibility(View.VISIBLE);
					playing = 0;
					clearHighlight(frameIndex);
					advanceFrame(-1);
				} else if (v.getId() == R.id.rain_radar_right_btn) {
					pauseButton.setVisibility(View.GONE);
					playButton.setVisibility(View.VISIBLE);
					playing = 0;
					// frameIndex can sit at frameCount after autoplay runs past the end. The clamp
					// keeps the clear on a real cell.
					clearHighlight((frameIndex >= frameCount ? frameCount - 1
							: frameIndex));
					advanceFrame(+1);
				} else if (v.getId() == R.id.rain_radar_pause_btn) {
					pauseButton.setVisibility(View.GONE);
					playButton.setVisibility(View.VISIBLE);
					playing = 0;
				} else if (v.getId() == R.id.rain_radar_play_btn) {
					playButton.setVisibility(View.GONE);
					pauseButton.setVisibility(View.VISIBLE);
					playing = 1;

					// From the last frame, or from past it, play restarts from frame 0. The step
					// below moves -1 to 0.
					if (frameIndex >= (frameCount - 1)) {
						clearHighlight(frameCount - 1);
						frameIndex = -1;
					}

					timerChain++;
					advanceFrame(+1);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Analytics
		tracker = ((MainApplication) getApplication()).getTracker();

		getSupportActionBar().hide();
		setContentView(R.layout.activity_rain_radar);

		findViewById(R.id.rain_radar_left_btn).setOnClickListener(this);
		findViewById(R.id.rain_radar_right_btn).setOnClickListener(this);
		playButton = findViewById(R.id.rain_radar_play_btn);
		playButton.setOnClickListener(this);
		pauseButton = findViewById(R.id.rain_radar_pause_btn);
		pauseButton.setOnClickListener(this);
		View keyBtn = findViewById(R.id.rain_radar_key_btn);
		keyPanel = findViewById(R.id.rain_radar_key);
		keyBtn.setOnClickListener(this);

		scrubber = (TableRow) findViewById(R.id.rain_radar_scrubber);
		// The static index persists, so each new instance starts from the first frame.
		frameIndex = 0;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		pausePlayback();
	}

	@Override
	protected void onPause() {
		super.onPause();

		pausePlayback();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The id passed in by RainRadarSelectionActivity. If the extra is missing, radarId is
		// null, and onWindowFocusChanged then throws.
		radarId = this.getIntent().getStringExtra("RAIN_RADAR_INTENT_FIELD");

		// Analytics
		MiscUtils.trackEvent(tracker, "Rain Radar",
				MiscUtils.toLowerOrEmpty(radarId));

		// Close button
		findViewById(R.id.rain_radar_top_bar_close_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		// Start image load
		loadApiJson();

		// Autoplay shows as running; its timer starts when the frames arrive
		if (playing == 1) {
			playButton.setVisibility(View.GONE);
			pauseButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Only the NZ radar is resized, once the window has focus and the webview has its measured
		// size.
		if (radarId.equals("NZ") && hasFocus) {
			WebView webview = (WebView) findViewById(R.id.rain_radar_webview);
			webview.setBackgroundColor(Color.WHITE);

			int width = webview.getWidth(), height = webview.getHeight();

			// Scale the rain radar image so that it fills the height of the
			// webview, but does not exceed the aspect ratio
			while (width * 1.28 > height) {
				width--;
			}

			webview.setLayoutParams(new LinearLayout.LayoutParams(width,
					LayoutParams.MATCH_PARENT));
		}
	}
}
