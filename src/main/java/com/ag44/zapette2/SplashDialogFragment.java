/*
 * Full-screen dialog fragment that shows the splash layout and dismisses itself after about ten
 * seconds or on the first touch. onCreate picks a fullscreen theme with no title, and onStart
 * stretches the dialog window to fill the screen. onCreateDialog inflates the layout, attaches the
 * touch listener and starts the background timer. When the timer ends, onPostExecute dismisses the
 * fragment if it is still added. Each new instance is stored in the static splash field by the
 * constructor.
 */
package com.ag44.zapette2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

public class SplashDialogFragment extends DialogFragment implements OnTouchListener
{
	private static final int SPLASH_MAX_TIME_IN_MILLIS = 10000; // 10 seconds

	public static SplashDialogFragment splash;
	
	float alpha = 0;
	int ticks = 0;
	private boolean bArretDemande = false;
	
	public SplashDialogFragment()
	{
		SplashDialogFragment.splash = this;
		// Empty constructor required for DialogFragment
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	        // The style has to be set before the dialog is built in onCreateDialog, so it is set
	        // here ahead of everything else.
	        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

	        super.onCreate(savedInstanceState);
	    }

	    @Override
	    public void onStart() {
	        super.onStart();
	        // getDialog() can return null, for example when the fragment is not being shown as a
	        // dialog, hence the check.
	        Dialog dialog = getDialog();
	        if (dialog != null)
	        {
	            int width = ViewGroup.LayoutParams.MATCH_PARENT;
	            int height = ViewGroup.LayoutParams.MATCH_PARENT;
	            // MATCH_PARENT for both width and height makes the window fill the screen. This is
	            // done in onStart because the dialog window exists by then.
	            dialog.getWindow().setLayout(width, height);
	        }
	    }
	    
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// Pass null as the parent view because its going in the dialog layout
		View v = inflater.inflate(R.layout.splash, null);

		builder.setView(v);

		v.setOnTouchListener(this);

		// Each call to onCreateDialog starts another timer task, which runs alongside any earlier
		// one.
		new SplashTask().execute("");

		return builder.create();
	}

	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Any touch on the inflated view sets the shared flag that the timer loop polls.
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
					alpha = ticks / 20.0f;
					if( alpha > 255 ) 
						alpha = 255;

					try
					{
						// Any exception thrown while posting is passed to Database.err, and the
						// loop carries on.
						MainActivity.activity.runOnUiThread( new Runnable() { public void run() {
						} } );
					}
					catch (Exception e)
					{
						Database.err(e);
					}
					
					// 10000 ms at 50 ms per tick: the loop breaks at tick 201, about ten seconds
					// of sleeping.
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
			// This runs on the UI thread after either a timeout or a touch, possibly once the
			// fragment has been detached (rotation) or its state saved (app in the background).
			if( isAdded() )
				dismissAllowingStateLoss();
		}

	}

}
