/*
 * Shows a license dialog until the user accepts it, and closes the hosting activity if they
 * decline. show() reads one boolean flag from the default shared preferences and does nothing once
 * it is true. While it is false, show() builds the dialog text from the "eula.txt" asset with its
 * placeholders filled in. Only the accept button sets the flag, so a decline, or any other way out
 * of the dialog, leaves it to appear again on the next call.
 */
package com.ag44.zapette2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

public class SimpleEula 
{
	private String EULA_PREFIX = "eula_"; 
	private Activity mActivity;
	
	public SimpleEula(Activity context) 
	{ 
		mActivity = context; 
	}
	 
	/**
	 * Looks up this app's own package info; if the lookup throws NameNotFoundException it prints
	 * the stack trace and returns null.
	 */
	private PackageInfo getPackageInfo() { 
		PackageInfo pi = null; 
		try { 
			pi = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), PackageManager.GET_ACTIVITIES); 
		} catch (PackageManager.NameNotFoundException e)
		{ 
			e.printStackTrace(); 
		} 
		return pi; 
	}
	 
	public void show() 
	{
		   final PackageInfo versionInfo = getPackageInfo(); 

		   // the same key for every version: the EULA is accepted only once
		   final String eulaKey = EULA_PREFIX;
		   final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);

		   boolean hasBeenShown = prefs.getBoolean(eulaKey, false); 

		   if(hasBeenShown == false)
		   { 
			   // Show the Eula 
		   String language = MainActivity.activity.getResources().getConfiguration().locale.getLanguage();  
			   // The title joins the app name and the installed versionName, e.g. "EULA <app>
			   // v1.2".
			   String title = "EULA" + " " + mActivity.getString(R.string.app_name) + " v" + versionInfo.versionName; 
			   String message = Database.chargerAsset("eula.txt");
				// String.replace swaps every occurrence, so each {NAME} becomes the app name and
				// each {OWNER} the fixed owner string.
				message = message.replace("{NAME}", MainActivity.activity.getString(R.string.app_name) );
				message = message.replace("{OWNER}", "Paul Martin" );

			   AlertDialog.Builder builder = new AlertDialog.Builder(mActivity) .setTitle(title) 
					   .setMessage(message)
					   .setPositiveButton(R.string.eula_ok, new DialogInterface.OnClickListener(){ 

						   @Override 
						   public void onClick(DialogInterface dialog, int which) { 
							// Mark the EULA as accepted.
							   SharedPreferences.Editor editor = prefs.edit();
							   editor.putBoolean(eulaKey, true); 
							   // commit() writes synchronously, so the flag is stored before the
							   // dialog closes and a later show() already reads true.
							   editor.commit(); 
							   dialog.dismiss(); 
						   }

					   }) .setNegativeButton(R.string.eula_nok ,
							   new DialogInterface.OnClickListener(){ 

						   @Override 
						   public void onClick(DialogInterface dialog, int which) { 
							   // Declining leaves the flag false and finishes the activity, so the
							   // dialog returns on the next launch.
							   mActivity.finish(); 
						   }

					   } );
			   builder.create().show(); 
		   }
	}
}
