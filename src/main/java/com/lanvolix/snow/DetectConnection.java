/*
 * Lets the user retry the server check after a failed one. The button hides and a progress bar
 * shows, then a fresh check runs. 3100 ms later the shared reachability flag decides whether to
 * open the start screen or restore the button.
 */
package com.lanvolix.snow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

public class DetectConnection extends Activity
{
	Button redetectButton = null;
	ProgressBar progressBar = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_detect_connection);
		
		redetectButton = (Button) this.findViewById(R.id.redetect_button);
		progressBar = (ProgressBar) this.findViewById(R.id.redetect_progressbar);
		
	}
	
	public void redetectConnection(View v)
	{
		
		redetectButton.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		 
		// Starts a new check that overwrites the static flag when it finishes; the delayed
		// runnable below reads whatever value the flag holds at that moment.
		new Splash.ServerCheckTask().execute();
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if(Splash.serverReachable)
				{
					Intent redirectIntent = Splash.resolveStartIntent(getSharedPreferences("home", 0), DetectConnection.this);
					startActivity(redirectIntent);
				}
				else
				{
					progressBar.setVisibility(View.GONE);
					redetectButton.setVisibility(View.VISIBLE);
				}
			}
		}, 3100L);
		
	}
	

}
