/*
 * A player for a sequence of three-day rain forecast images. Each resume fetches the image list as
 * JSON and builds one scrubber cell per frame in a TableRow. It highlights the cell at
 * currentIndex and loads that frame's image through ForecastViewBinder. Left and right step one
 * frame at a time. Play starts a background thread that sleeps two seconds, then posts a message
 * whose what is the timer chain number. The handler advances only if that number is still current,
 * and each advance schedules the next tick while playMode is 1. imageList, currentIndex and
 * frameCount are static, so they outlive one activity instance.
 */
package com.lanvolix.snow.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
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

public class ThreeDayRainForecast extends MainActivity implements View.OnClickListener{
	/**
	 * Set by the loadApiJson callback; each element is a frame object with "url", "longDateTime"
	 * and "issuedTime" strings.
	 */
	private static JSONArray imageList = null;
	/**
	 * Index of the highlighted frame. onCreate resets it to 0, and play can set it to -1 just
	 * before advancing.
	 */
	private static Integer currentIndex = 0;
	/**
	 * Zero until the first successful fetch; onClick ignores every button while it is zero.
	 */
	private static Integer frameCount = 0;
	private TableRow scrubberRow;
	private View playButton, pauseButton, keyPanel;

	// 0 - stopped, 1 - playing
	private int playMode = 0;
	// Numbers the timer chains; play starts a new one, and a message from an older chain is dropped.
	private int timerChain = 0;
	/**
	 * Built with the no-argument constructor, so messages from the timer threads are handled on
	 * the thread that constructed the activity.
	 */
	Handler frameHandler = new Handler()
	{
	    @Override
	    public void handleMessage(Message msg)
	    {
	        if (msg.what == timerChain){
	            // Passes 1 while playing. If playback was stopped without a new chain, playMode is
	            // 0 and advanceFrame(0) only re-highlights and reloads the current frame.
	            advanceFrame(playMode);
	        }
	    }
	};
	
	/**
	 * Move to the next frame forward/backward
	 * @param direction 1 or -1
	 */
	private void advanceFrame(int direction){
		try {
			// The last cell's highlight is not cleared here. Callers clear it, or the wrap-around
			// branch below clears it when playing.
			if (frameCount - 1 != currentIndex){
				clearCellHighlight(currentIndex);
			}
				
			currentIndex += direction;
			if (currentIndex >= frameCount){
				if (playMode == 0){
					// Stepping forward past the last frame while stopped wraps to the first frame.
					currentIndex = 0;
				}else{
					// During play, running past the last frame ends playback on frame 0. For
					// example, with 5 frames, index 4 becomes 5, is reset to 0, cell 4 is cleared
					// and the play button returns.
					currentIndex = 0;
					clearCellHighlight(frameCount - 1);
					stopPlayback();
				}
			}
			else if (currentIndex < 0){
				// Stepping back from frame 0 wraps to the last frame; with 5 frames, -1 becomes 4.
				currentIndex = frameCount - 1;
			}
			
			TextView cell = (TextView) scrubberRow.getChildAt(currentIndex);
			// getChildAt returns null for an index with no cell, which can happen before the
			// scrubber is built. In that case nothing is highlighted or loaded.
			if (cell != null){
				cell.setBackgroundDrawable(getResources().getDrawable(R.drawable.player_active_cell_background));
				loadImage((JSONObject) imageList.get(currentIndex));
			}
				
			if (playMode == 1){
				// Each frame schedules the next, so play continues one two-second tick at a time
				// until playMode becomes 0.
				startFrameTimer();
			}
		} catch (JSONException e) {
			// JSON errors are only logged, and currentIndex keeps its new value.
			e.printStackTrace();
		}
	}
	
	/**
	 * Stop the image playing
	 */
	private void stopPlayback() {
		pauseButton.setVisibility(View.GONE);
		playButton.setVisibility(View.VISIBLE);
		// timerChain is not changed here, so a tick already in flight still reaches the handler.
		playMode = 0;
	}
	
	/**
	 * Remove highlight from this cell
	 * @param index of the cell
	 */
	public void clearCellHighlight(Integer index){
		TextView cell = (TextView) scrubberRow.getChildAt(index);
		if (cell != null)
		{
			cell.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	/**
	 * Load the relevent image
	 * @param imgSource
	 * @throws JSONException
	 */
	public void loadImage(JSONObject imgSource) throws JSONException{
		// The frame's "url" is a path appended to the fixed host.
		String urlToLoad = "https://mobile-apps.forecast.example" + imgSource.getString("url");
		WebView wb = (WebView)findViewById(R.id.threeday_rain_webview);
		// These WebView settings are applied again for every frame, so the image is fitted to the
		// view.
		wb.setBackgroundColor(Color.WHITE);
		wb.getSettings().setUseWideViewPort(true);
		wb.getSettings().setLoadWithOverviewMode(true);
		wb.setScrollbarFadingEnabled(true);
		wb.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		ForecastViewBinder.bindForecast(ThreeDayRainForecast.this, 
										imgSource, 
										urlToLoad,  
										wb, 
										(ProgressBar)findViewById(R.id.threeday_rain_progressbar), 
										"longDateTime",  
										(TextView)findViewById(R.id.threeday_rain_description), 
										"issuedTime", 
										(TextView)findViewById(R.id.threeday_rain_issuedTime));
	}
	
	/**
	 * Fetches the 3 day rain forecast image list and builds the scrubber cells
	 */
	public void loadApiJson(){
		AQuery ajax = new AQuery(ThreeDayRainForecast.this);
		
		// 300000 ms is the five-minute cache age passed to AQuery for this response.
		ajax.ajax("https://mobile-apps.forecast.example/publicData/mobileRainForecast3Day", JSONObject.class, 300000L, new AjaxCallback<JSONObject>(){
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// A null JSON means the request or parse failed; only an alert is shown and the
				// old frames stay.
				if(json == null){
					DialogUtils.showAlert(ThreeDayRainForecast.this, "There was a problem accessing the server");
				}else{
					try {
						imageList = json.getJSONArray("imageList");
						frameCount = imageList.length();
						
						TableLayout table = (TableLayout)findViewById(R.id.threeday_rain_scrubber_parent);
						
						// Clearing first keeps repeated resumes from adding a second set of cells.
						scrubberRow.removeAllViews();
						for(Integer i = 0; i < frameCount; i++){
							JSONObject obj = imageList.getJSONObject(i);
							TextView tv = new TextView(ThreeDayRainForecast.this);
				
							tv.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
									  							TableRow.LayoutParams.WRAP_CONTENT, 
																1 / frameCount));
							// Cells start at zero width and every column is stretchable, so the
							// table spreads the row's width across the cells.
							tv.setWidth(0);
				
							table.setColumnStretchable(i, true);
							
							// Only the cell at currentIndex is highlighted and loaded. After a
							// resume this is the frame that was showing, not always frame 0.
							if (i.equals(currentIndex)){
								tv.setBackgroundDrawable(getResources().getDrawable(R.drawable.player_active_cell_background));
								loadImage(obj);
							}

							scrubberRow.addView(tv);
						}
						
					}catch(Exception e){
						// If anything unintended went wrong, show there was an error
						e.printStackTrace();
						// Invalidates this response so the bad result is not reused on the next
						// request.
						status.invalidate();
						
						ProgressBar progBar = (ProgressBar) findViewById(R.id.threeday_rain_progressbar);
						
						TextView errorMessage = (TextView)findViewById(R.id.threeday_rain_description);
						LinearLayout webviewWrapper = (LinearLayout)findViewById(R.id.threeday_rain_webview_wrapper);
						
						webviewWrapper.setBackgroundColor(Color.WHITE);
						
						errorMessage.setText("Sorry, there was an error fetching the latest images, please try again later");
						errorMessage.setVisibility(View.VISIBLE);
						progBar.setVisibility(View.GONE);
						// The error text goes into the description view, which is shown while the
						// progress bar and image area are hidden.
						webviewWrapper.setVisibility(View.GONE); 
					}
				}
			}
		});
	}
	
	public void startFrameTimer(){
		// The chain is captured when the tick starts, so a play pressed later makes this tick
		// stale.
		final int chain = timerChain;
		Runnable r = new Runnable(){
			public void run(){
				long futureTime = System.currentTimeMillis() + 2000;
			    // The loop waits on the runnable's own monitor until 2000 ms have passed. An early
			    // wakeup or a swallowed interruption just waits again for the rest of the time.
			    while (System.currentTimeMillis() < futureTime) {
			        synchronized (this) {
			            try {
			                wait(futureTime - System.currentTimeMillis());
			            } catch (Exception Ex) {
			            		
			            }
			        }
			    }
			    frameHandler.sendEmptyMessage(chain);
			}
		};
		// Each tick runs on its own new thread.
		new Thread(r).start();
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_three_day_rain_forecast);
        findViewById(R.id.threeday_rain_left_btn).setOnClickListener(this);
        findViewById(R.id.threeday_rain_right_btn).setOnClickListener(this);
        playButton = findViewById(R.id.threeday_rain_play_btn);
        playButton.setOnClickListener(this);
        pauseButton = findViewById(R.id.threeday_rain_pause_btn);
        pauseButton.setOnClickListener(this);
        View keyButton = findViewById(R.id.threeday_rain_key_btn);
        keyPanel = findViewById(R.id.threeday_rain_key);
        keyButton.setOnClickListener(this);
        scrubberRow = (TableRow)findViewById(R.id.threeday_rain_scrubber);
        // The index is static and may hold a value from an earlier instance, so it is reset to
        // start at frame 0.
        currentIndex = 0;
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    protected void onDestroy(){
    		super.onDestroy();
    		// Setting playMode to 0 stops the next tick from scheduling another.
    		stopPlayback();
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    protected void onPause(){
    		super.onPause();
    		stopPlayback();
    }
    
    public void onResume(){
    		super.onResume();
    		findViewById(R.id.rain_forecast_top_bar_close_btn).setOnClickListener(new View.OnClickListener(){
    			public void onClick(View v) {
    				finish();
    			}
    		});

    		// The list is fetched on every resume, which rebuilds the scrubber and reloads the
    		// current frame.
    		loadApiJson();	        
    }

	public void onClick(View v) {
		if(v != null){
			// Before any frames have loaded, every button is ignored, including the key button.
			if (frameCount > 0){
				if (v.getId() == R.id.threeday_rain_key_btn){
					if (keyPanel.isShown()){
						keyPanel.setVisibility(View.GONE);
					}else{
						keyPanel.setVisibility(View.VISIBLE);
					}
				}
				if (v.getId() == R.id.threeday_rain_left_btn){
					pauseButton.setVisibility(View.GONE);
					playButton.setVisibility(View.VISIBLE);
					// The current cell is cleared here because advanceFrame leaves the last cell's
					// highlight in place.
					clearCellHighlight(currentIndex);
					playMode = 0;
					advanceFrame(-1);
				}else if (v.getId() == R.id.threeday_rain_right_btn){
					pauseButton.setVisibility(View.GONE);
					playButton.setVisibility(View.VISIBLE);
					// currentIndex is limited to the last cell in case it is at or past
					// frameCount.
					clearCellHighlight((currentIndex >= frameCount)?frameCount - 1: currentIndex);
					playMode = 0;
					advanceFrame(1);
				}else if (v.getId() == R.id.threeday_rain_pause_btn){
					pauseButton.setVisibility(View.GONE);
					playButton.setVisibility(View.VISIBLE);
					clearCellHighlight(currentIndex);
					playMode = 0;
				}else if (v.getId() == R.id.threeday_rain_play_btn){
					playButton.setVisibility(View.GONE);
					pauseButton.setVisibility(View.VISIBLE);
					playMode = 1;
					// From the last frame, play restarts from the beginning. With 5 frames, index
					// 4 becomes -1, and advanceFrame(1) lands on 0.
					if (currentIndex >= frameCount - 1){
						clearCellHighlight(frameCount - 1);
						currentIndex = -1;
					}
					// A new chain number makes any tick left from an earlier play be dropped.
					timerChain++;
					advanceFrame(1);
				}
			}
		}
	}
	
	public void onWindowFocusChanged (boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus){
			WebView wb = (WebView)findViewById(R.id.threeday_rain_webview);
			wb.setBackgroundColor(Color.WHITE);
			wb.getSettings().setUseWideViewPort(true);
			wb.getSettings().setLoadWithOverviewMode(true);
			wb.setScrollbarFadingEnabled(true);
			wb.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			
			// Resize img
			int newWidth = wb.getWidth();
			int newHeight = wb.getHeight();
			
			// Narrows the view until its width is at most height / 1.28. For example, width 500
			// and height 512 end at 400, because 1.28 * 400 = 512.
			while((1.28 * newWidth) > newHeight){
				newWidth--;
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(newWidth, LinearLayout.LayoutParams.MATCH_PARENT);
			wb.setLayoutParams(params);
		}
	}
}
