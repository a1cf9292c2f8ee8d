/*
 * Full-screen splash that fades in an image and then opens MainActivity. onCreate makes the image
 * fully transparent, and onPostCreate starts a background task that ticks every 50 ms and posts
 * each new alpha to the UI thread. The loop ends after about three seconds, or sooner once the
 * image is touched. Either way onPostExecute starts MainActivity and finishes the splash.
 */
package com.ag44.zapette2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageView;

import java.util.ArrayList;

public class SplashActivity extends Activity implements OnTouchListener
{
	private static final int SPLASH_MAX_TIME_IN_MILLIS = 3000; // 3 seconds

	public static SplashActivity activity;
	
	ImageView iv = null;
	float alpha = 0;
	int ticks = 0;
	/**
	 * Set by the touch listener and read by the background loop, which returns at its next check.
	 */
	private boolean bArretDemande = false;
	
	@SuppressLint("NewApi") @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		SplashActivity.activity = this;

		ticks = 0;
		alpha = 0;

		setContentView(R.layout.activity_splash);
		iv = (ImageView) findViewById(R.id.imageView1);
		// Starting from zero makes the fade begin fully invisible.
		iv.setAlpha(0.0f);

		iv.setOnTouchListener(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		new SplashTask().execute("");
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Any touch event counts as a stop request, and returning true consumes it.
		bArretDemande = true;
		return true;
	}
	
	class SplashTask extends AsyncTask<String, Void, Void>
	{
		ArrayList<Enregistrement> tab = new ArrayList<Enregistrement>();

		@Override
		protected Void doInBackground(String... params)
		{
			try
			{
				while( true )
				{
					if( bArretDemande )
						return null;
					
					Thread.sleep(50);
					ticks++;
					// Alpha grows by 0.05 per tick, so it reaches 1.0 at tick 20, one second in.
					alpha = ticks / 20.0f;
					if( alpha > 255 ) 
						alpha = 255;

					try
					{
						// Views may only be changed on the UI thread, so the new alpha is posted
						// there rather than set from the worker.
						SplashActivity.this.runOnUiThread( new Runnable() { public void run() { 
							iv.setAlpha(alpha); 
						} } );
					}
					catch (Exception e)
					{
						Database.err(e);
					}
					
					// 3000 ms at 50 ms per tick: the check first passes at tick 61 (3050 ms),
					// which ends the loop.
					if( ticks * 50 > SPLASH_MAX_TIME_IN_MILLIS )
						break;
				}
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// This runs on the UI thread after both a timeout and a touch, so MainActivity starts
			// either way, unless the user has left the splash (back). finish() takes the splash
			// off the back stack.
			if( SplashActivity.this.isFinishing() )
				return;
			Intent mySuperIntent = new Intent(SplashActivity.activity, MainActivity.class);
			SplashActivity.this.startActivity(mySuperIntent);
			SplashActivity.this.finish();

		}

	}	
}
