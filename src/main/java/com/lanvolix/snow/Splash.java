/*
 * Shows the splash screen at most once per day, then forwards to the start screen. On a first
 * daily launch it downloads a small indicator text and compares it with the saved copy, then
 * either downloads a fresh splash image or shows the cached one. After 2000 ms the cached or
 * default image appears if nothing has yet. Meanwhile a server check sets the static
 * serverReachable flag, and after 3100 ms the app opens the saved home field, the selector or the
 * connection retry screen. The imageShown field lets only the first image to arrive be displayed.
 */
package com.lanvolix.snow;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.analytics.Tracker;
import com.lanvolix.snow.util.MiscUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class Splash extends Activity
{
	
	final long splashDelay = 2000; // 2 seconds
	final long redirectDelay = 3100;
	
	/**
	 * Static and shared with DetectConnection; it starts false and keeps the last check's result
	 * until a new ServerCheckTask finishes.
	 */
	public static Boolean serverReachable = false;
	
	private Tracker tracker;
	
	/**
	 * Set by whichever of the cached, default or downloaded image is shown first; later arrivals
	 * do not replace it on screen.
	 */
	public boolean imageShown = false;
	
	public static Intent resolveStartIntent(SharedPreferences prefs, Activity activity)
	{
		// No stored choice means the user must pick a home field, so the selector opens.
		if(prefs == null || prefs.getAll().size()<=0){
			return new Intent(activity, HomeScreenSelector.class);	
		}
		else{
			Set<String> set = prefs.getAll().keySet();
		    // The key set is turned into its string form and the brackets stripped; with the
		    // single key HomeScreenSelector stores, "[NorthIsland|abc]" becomes "NorthIsland|abc".
		    String selectedSite = set.toString();
		    
		    selectedSite = selectedSite.substring(1, selectedSite.length() -1);
			if(selectedSite.contains("SouthIsland|") || selectedSite.contains("NorthIsland|"))
			{
				// Splitting on the escaped bar gives island "NorthIsland" and apiName "abc" for
				// the example above; "NorthIsland" sets the region to "North" and any other island
				// value to "South".
				String[] parts = selectedSite.split("\\|");
				String island = parts[0];
				String apiName = parts[1];
				
				MainActivity.selectedApiName = apiName;
				MainActivity.homeSite=apiName;
				MainActivity.selectedRegion = island.equals("NorthIsland") ? "North" : "South";
		    	Intent skiFieldActivity= MainActivity.createSnowIntent(activity, apiName);
				
		    	return skiFieldActivity;
			}
			else
			{
				return new Intent(activity, HomeScreenSelector.class);
			}
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Use full screen mode for the Splash view
		if (Build.VERSION.SDK_INT > 18) {
			// Only applied above API level 18; older devices keep the normal system bars.
			getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
		}

		// This preferences file is read by isSameDay and written by markSplashShown.
		SharedPreferences splashPrefs = getSharedPreferences("splashscreenPrefsFile", 0);
    	        // check if splahscreen info already seen today
    	if(MiscUtils.isSameDay(splashPrefs))
    	{
        	Log.i("Splash","splashscreen already seen today so redirecting to home page");
        	// redirect to the home page as already seen the splashscreen today
        	Intent redirectIntent = resolveStartIntent(getSharedPreferences("home", 0), this);
        	// On the same-day path no layout, server check or analytics event happens; the stored
        	// choice opens at once.
        	startActivity(redirectIntent);
    	}
    	else
    	{
    		MainApplication application = (MainApplication) getApplication();
        	tracker = application.getTracker();
			
        	setContentView(R.layout.activity_splash);
			// Must follow setContentView, since it looks up the splash ImageView in that layout.
			checkSplashUpdate();
			scheduleRedirect();
			
    	    MiscUtils.trackEvent(tracker, "Splashscreen");
    	}

	}

	private void scheduleRedirect()
	{
		
    	// set the redirect/detect connection
    	new ServerCheckTask().execute();
		// The handler is created on the main thread, so the runnable runs there too, the same
		// thread on which ServerCheckTask's onPostExecute updates the flag.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				Intent redirectIntent;
				
				if(serverReachable)
				{
					// redirect to the home page
					redirectIntent = resolveStartIntent(getSharedPreferences("home", 0), Splash.this);
					
				}
				else
				{
					// redirect to the detectConnectionActivity
					redirectIntent = new Intent(Splash.this, DetectConnection.class);
					// Only the unreachable path marks the splash as shown here; on the other path
					// the 2000 ms timer in checkSplashUpdate does the marking.
					MiscUtils.markSplashShown(getSharedPreferences("splashscreenPrefsFile", 0));
				}
				startActivity(redirectIntent);
			}
		}, redirectDelay);
	}
	
	/**
	 * Downloads the indicator text in the background, then on the main thread decides between
	 * downloading a new image and showing the cached one.
	 */
	private class IndicatorTask extends AsyncTask<String, Void, String>
	{
		
		ImageView imageView = null;
		
		public IndicatorTask(ImageView imageView)
		{
			this.imageView = imageView;
		}
		
	    protected String downloadIndicator(String... urls)
	    {
	    	Log.i("Splash","Loading the splash-screen-update-indicator from the server...");	    	
	        String urlDisplay = urls[0];
	        byte[] indicatorData = null;
	        try
	        {
	            URL url = new URL(urlDisplay);
	            InputStream is = url.openStream();
	            BufferedInputStream bis = new BufferedInputStream(is);
	            
	            // 50 is only the starting capacity; the buffer grows as bytes are copied one at a
	            // time until read returns -1.
	            ByteArrayOutputStream baos = new ByteArrayOutputStream(50);

	            int current = 0;
	            while ((current = bis.read()) != -1)
	            {
	               baos.write((byte) current);
	            }
	            bis.close();
	            indicatorData = baos.toByteArray();

	        }	        
	        catch (Exception e)
	        {
	            // Any failure, such as a bad URL or a network error, leaves indicatorData null so
	            // the method returns null.
	            Log.e("Splash", e.getMessage(),e);
	        }
	        if (indicatorData != null)
	        {
	        	// Decoded with the platform default charset.
	        	return new String(indicatorData);	        	
	        }
	        return null;
	    }
	    
	    protected void handleIndicator(String result)
	    {
			if (result == null)
			{
				Log.i("Splash","Failed to load the splash-screen-update-indicator contents from the server...");	    	
			}
			else
			{
				// Trimmed before both comparing and saving, so the stored copy and the next
				// download still compare equal when only surrounding whitespace differs.
				String indicatorContent = result.trim();
					
				try
				{
					Log.i("Splash","Finished loading the splash-screen-update-indicator contents from the server...");	    	
					
					// determine whether we need to show the new splash image, and display the cached one if we should not					
					boolean showNewImage = false;

					// do we already have the splash-screen-update-indicator saved?
					if (MiscUtils.fileExists(Splash.this, "_SPLASH_IMAGE_UPDATE_INDICATOR.txt"))
					{
						Log.i("Splash","The splash-screen-update-indicator file exists");	    	

						String existingIndicatorContent = MiscUtils.readInternalFile(Splash.this, "_SPLASH_IMAGE_UPDATE_INDICATOR.txt");
						Log.i("Splash","--> Existing splash-screen-update-indicator file content: " + existingIndicatorContent + ", bytes:" + existingIndicatorContent.getBytes().length);

						// compare the existing indicator with the one downloaded from the server and reload the image only if changed
						if (!indicatorContent.equals(existingIndicatorContent))
						{
							                        // new image
							showNewImage = true;	// we should show the new splash-screen image since the indicator was changed
						}
					}
					else
					{
						                    // first time
						showNewImage = true;	// we should show the new splash-screen image
					}
					Log.i("Splash","--> New splash-screen-update-indicator file content: " + indicatorContent + ", bytes:" + indicatorContent.getBytes().length);

					// save the indicator for later
					try
					{
						// The indicator is saved even when unchanged, and a write failure is only
						// logged; the image decision below still goes ahead.
						MiscUtils.writeInternalFile(Splash.this, indicatorContent.getBytes(), "_SPLASH_IMAGE_UPDATE_INDICATOR.txt");
					}
					catch (IOException e)
					{
						Log.e("Splash", e.getMessage(),e);
					}
					
					Log.i("Splash","Do we need to reload the splash image? " + showNewImage);	    	
					if (showNewImage)
					{
						// The file name carries the density bucket, for example
						// "android-snow-splash-xhdpi.jpg" on a screen of density 2.0.
						String splashFileName = "https://mobile-apps.forecast.example/special/snow-app/android-snow-splash-" + getDensityBucket() + ".jpg";
						Log.i("Splash","splashFileName = " + splashFileName);	    	
						
						SplashImageLoader imageLoader = new SplashImageLoader(imageView);
						imageLoader.execute(splashFileName);
					}
					else
					{
						// An unchanged indicator shows the saved image, or the default one if no
						// image file has been saved yet.
						showCachedImage(imageView);
					}

				}
				catch (IOException e)
				{
					Log.e("Splash", e.getMessage(),e);
				}
			}
	    }
	    
	    @Override
	    protected String doInBackground(String... urls)
	    {
	       return downloadIndicator(urls);
	    }
	    
	    @Override
	    protected void onPostExecute(String result)
	    {
	       handleIndicator(result);
	    }
	    
	}

	/**
	 * Static and public so DetectConnection can rerun the check; it reports through the static
	 * flag rather than a callback.
	 */
	public static class ServerCheckTask extends AsyncTask<Void, Void, Boolean>
	{

		protected Boolean checkServer(Void... dummy)
    	{
			URL url;
			URLConnection conn;
			Boolean reachable = false;
    	    
    	    try {
    	      // Only a connection is opened and no response is read, so any successful connect
    	      // within the timeout counts as reachable.
    	      url = new URL( "https://mobile-apps.forecast.example/publicData/" );
    	      conn = url.openConnection();
    	      // Set just under the 3100 ms delay after which the redirect reads the flag.
    	      conn.setConnectTimeout(3000);
    	      conn.connect();
    	      reachable = true;
    	      ((HttpURLConnection) conn).disconnect();
    	    } catch (Exception e) {
    	    }
    	    
    	    // Any exception, including a timeout, leaves the result false.
    	    return reachable;
    	}
		
		protected void applyServerResult(Boolean reachable)
    	{
			// Runs on the main thread through onPostExecute and overwrites the shared flag.
			serverReachable = reachable;
    	}
		
		@Override
	    protected Boolean doInBackground(Void... arg0)
	    {
	       return checkServer(arg0);
	    }
	    
	    @Override
	    protected void onPostExecute(Boolean reachable)
	    {
	       applyServerResult(reachable);
	    }
    	
    }
	
	
	private class SplashImageLoader extends AsyncTask<String, Void, byte[]>
	{
		ImageView imageView = null;
		
		public SplashImageLoader(ImageView imageView)
		{
			this.imageView = imageView;
		}
		
		protected void showLoadedImage(byte[] imgData)
	    {
			if (imgData == null)
			{
				Log.i("Splash","Failed to load the splash screen from the server...");	    	
			}
			else
			{
				Log.i("Splash","Finished loading the splash screen from the server...");	    	
				Log.i("Splash","Image length = " + imgData.length + " bytes");	    	
				
				// A downloaded image is shown only if no cached or default image is already on
				// screen, but it is saved either way for the next launch's cached view.
				if (!imageShown)
				{
					Log.i("Splash","Showing the newly loaded splash screen from the server...");	    	
					Bitmap bitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
					imageView.setImageBitmap(bitmap);
					imageShown = true;
				}
				
				Log.i("Splash","Saving the newly loaded splash screen from the server...");	    	
				// save the image
				try
				{
					MiscUtils.writeInternalFile(Splash.this, imgData, "splash-image.jpg");
				}
				catch (IOException e)
				{
					Log.e("Splash", e.getMessage(),e);
				}
			}		
	    }
	    
	    protected byte[] downloadImage(String... urls)
	    {
	    	Log.i("Splash","Loading the splash screen from the server...");	    	
	        String urlDisplay = urls[0];
	        byte[] imgData = null;
	        try
	        {
	            URL url = new URL(urlDisplay);
	            InputStream is = url.openStream();
	            BufferedInputStream bis = new BufferedInputStream(is);
	            
	            // Same byte-by-byte copy as the indicator download; the method returns null if
	            // anything throws.
	            ByteArrayOutputStream baos = new ByteArrayOutputStream(50);

	            int current = 0;
	            while ((current = bis.read()) != -1)
	            {
	               baos.write((byte) current);
	            }
	            bis.close();
	            imgData = baos.toByteArray();
	        }
	        catch (Exception e)
	        {
	            Log.e("Splash", e.getMessage(),e);
	        }
	        return imgData;
	    }
	    
	    @Override
	    protected byte[] doInBackground(String... urls)
	    {
	       return downloadImage(urls);
	    }
	    
	    @Override
	    protected void onPostExecute(byte[] result)
	    {
	       showLoadedImage(result);
	    }
	    
	}

	/**
	 * Maps screen density to the name used in the splash image URL: 3.0 and up gives "xxhdpi", 2.0
	 * "xhdpi", 1.5 "hdpi", and anything lower, including 0.75, "mdpi".
	 */
	public String getDensityBucket()
	{
		String result = "xxhdpi";
		float density = getResources().getDisplayMetrics().density;
		if (density >= 3.0)
		{
			result = "xxhdpi";
		}
		else if (density >= 2.0)
		{
			result = "xhdpi";
		}
		else if (density >= 1.5)
		{
			result = "hdpi";
		}
		else if (density >= 1.0)
		{
			result = "mdpi";
		} 
		else
		{
			result = "mdpi";
		}
		return result;
	}

	private void checkSplashUpdate()
	{
		final ImageView splashImage = (ImageView)findViewById(R.id.splash_screen_image);

	    // start downloading the indicator
		String splashCacheUpdateIndicatorUrl = "https://mobile-apps.forecast.example/special/snow-app/_SPLASH_IMAGE_UPDATE_INDICATOR.txt";
		Log.i("Splash","splashCacheUpdateIndicatorUrl = " + splashCacheUpdateIndicatorUrl);	    	

		// The task receives the ImageView so a later downloaded or cached image can be drawn into
		// it.
		IndicatorTask indicatorTask = new IndicatorTask(splashImage);
		indicatorTask.execute(splashCacheUpdateIndicatorUrl);
    	
		
		// Display the cached image after some time, assuming that the load delay is acceptable; otherwise, just keep the default image
		new Timer().schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				// Timer runs its task on a background thread, so the view change is posted to the
				// UI thread.
				Splash.this.runOnUiThread(new Runnable()
				{
					
					@Override
					public void run()
					{
						showCachedImage(splashImage);
						// Marking here records the splash as seen whichever image was shown, so
						// isSameDay can skip the splash on a later launch.
						MiscUtils.markSplashShown(getSharedPreferences("splashscreenPrefsFile", 0));
					}
				});
			}
		}, splashDelay);

	}
	
	private void showCachedImage(final ImageView splashImage)
	{
		// The flag is set even when the default image is used, which stops a later download from
		// replacing it on screen.
		if (!imageShown)
		{
			Log.i("Splash","Using the cached verion of the splash screen");	    	

			if (MiscUtils.fileExists(Splash.this, "splash-image.jpg"))
			{
		    	File cachedFile = Splash.this.getFileStreamPath("splash-image.jpg");
		    	Log.i("Splash","Cached file path = " + cachedFile.getPath());	    	
		    	Log.i("Splash","Cached file length = " + cachedFile.length());	    	

		    	Bitmap bitmap = BitmapFactory.decodeFile(cachedFile.getPath());
		    	splashImage.setImageBitmap(bitmap);
			}
			else
			{
				showDefaultImage();
			}
		    imageShown = true;
		}
	}

	private void showDefaultImage()
	{
		((ImageView)findViewById(R.id.splash_screen_image)).setImageResource(R.drawable.splash);
		// The layout background turns white along with the bundled drawable.
		findViewById(R.id.splash_screen_layout).setBackgroundColor(Color.WHITE);
	}
	
}
