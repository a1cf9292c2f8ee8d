/*
 * Shows release notes once per app version. The preference key embeds versionCode, so every new
 * versionCode starts with an unset flag and the notes appear again once. The text comes from a
 * per-language asset named updates_<lang>.txt, with its plain newlines turned into HTML line
 * breaks. An empty text skips the dialog, and the flag stays unset.
 */
package com.ag44.zapette2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;

public class SimpleUpdates 
{
	private String UPDATES_PREFIX = "updates_";
	private Activity mActivity;
	
	public SimpleUpdates(Activity context)
	{
		mActivity = context; 
	}
	
	private PackageInfo getPackageInfo()
	{
		PackageInfo pi = null; 
		try
		{ 
			pi = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), PackageManager.GET_ACTIVITIES); 
		} 
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace(); 
		} 
		return pi; 
	}
	 
	public void show()
	{ 
		final PackageInfo versionInfo = getPackageInfo();
		// the updatesKey changes every time you increment the version number
		// in the AndroidManifest.xml
		final String updatesKey = UPDATES_PREFIX + versionInfo.versionCode;
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mActivity);

		boolean hasBeenShown = prefs.getBoolean(updatesKey, false);

		if(hasBeenShown == false)
		{
			// Show the update notes
			String title = MainActivity.activity.getString(R.string.new_in) + " " + mActivity.getString(R.string.app_name) + " v" + versionInfo.versionName;
			
			
			// The language code comes from a string resource, and "es" falls back to the English
			// notes: "fr" loads "updates_fr.txt", while "es" loads "updates_en.txt".
			String Lng = MainActivity.activity.getString(R.string.app_lng);
			if( Lng.equals("es") )
				Lng = "en";
			String message = Database.chargerAsset(UPDATES_PREFIX+Lng+".txt");
		    // With an empty text nothing is shown or marked, so this check repeats on every call.
		    if( !message.equals(""))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
				.setTitle(title)
				.setMessage( Html.fromHtml(message.replace("\n", "<br/>"), Html.FROM_HTML_MODE_COMPACT) )
				.setPositiveButton( android.R.string.ok,
						new DialogInterface.OnClickListener()
						{
							public void onClick(
									DialogInterface dialog, int which)
							{
								// Mark this version as read.
								SharedPreferences.Editor editor = prefs
										.edit();
								// Only the OK button marks this versionCode as read.
								editor.putBoolean(updatesKey, true);
								editor.commit();
								dialog.dismiss();
							}
						}
						);
				builder.create().show();
			}
		}
	}
}
