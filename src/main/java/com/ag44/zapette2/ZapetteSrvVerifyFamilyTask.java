/*
 * Asks the server whether this device belongs to an active family and, if so, unlocks paid
 * features. Unlocking happens only when the server's current time is within 28 hours of the device
 * clock. The EPG and Kodi threads are started on every outcome, so verification only decides paid
 * status and never blocks startup. On a failed call a message is shown first.
 */
package com.ag44.zapette2;

import android.os.AsyncTask;

import com.ag44.zapette2.utils.ZapetteCrypto;
import com.goterl.lazysodium.LazySodiumAndroid;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class ZapetteSrvVerifyFamilyTask extends AsyncTask<Void, Void, Void>
{
	JSONObject jsono = null;
	Exception exception = null;

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}

	// other parameters here are the parameters of this class argument
	@Override
	protected Void doInBackground(Void ... params)
	{
		try
		{
			LazySodiumAndroid lazySodium = MainActivity.lazySodium;

			// On construit la requête JSON sous forme de chaine de caractères
			String req = "{\"devcode\":\"" + MainActivity.activity.device_unique_id + "\"";
			req += ", \"lng\":\"" + Database.getLangageAppli() + "\"";
			req += "}";

			Database.log("FAMILY", req);

			jsono = ZapetteCrypto.queryZapetteServer("family_verify", req);
		}
		catch(Exception e) { exception  = e; e.printStackTrace(); Database.log(e.getMessage());}

		return null;
	}

	@Override
	protected void onProgressUpdate(Void... f)
	{
		super.onProgressUpdate(f);
	}

	@Override
	protected void onPostExecute(Void empty)
	{
		// A failed call shows the error message and still starts both threads before returning.
		if(exception != null)
		{
			MainActivity.activity.afficherMessageTexte(MainActivity.activity.getString(R.string.family_error_status_verification) + " (" + exception.getMessage() + ")", "Family");
			MainActivity.activity.initThreadEPG();
			MainActivity.activity.initThreadKodi();
			return;
		}

		if(jsono != null) // Requête OK
		{
			String texte = jsono.toString();

			try
			{
				// An error reply, an inactive status or a failed read leaves paid status
				// unchanged.
				if(jsono.has("error"))
				{
					texte = jsono.getString("error");
				}
				else if(jsono.has("active") && jsono.getBoolean("active"))
				{
					JSONObject datenow = jsono.getJSONObject("datenow");
					String stringDate = datenow.getString("date");
					SimpleDateFormat simpledf_SQL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					// The server date is parsed in the device's default time zone before comparing
					// with the device clock.
					Date dateNow = simpledf_SQL.parse(stringDate);
					Calendar cal1 = Calendar.getInstance();
					cal1.setTime(dateNow);
					Calendar cal2 = Calendar.getInstance();

					Database.log("FAMILY", datenow.toString());
					Database.log("FAMILY", simpledf_SQL.format(cal1.getTime()));

					// 28 × 60 × 60 × 1000 = 100,800,000 ms; the int product fits, as it is below
					// 2^31.
					long timestamp_working = 1000*60*60*28; // 28 heures en ms
					// abs allows either clock to be ahead; for example a server time 30 hours
					// behind gives 108,000,000, which is over the limit, so the device is not
					// unlocked.
					long diff = Math.abs(cal2.getTimeInMillis() - cal1.getTimeInMillis());
					Database.log("FAMILY", "DIFFERENCE=" + diff + " (MAX authorized: " + timestamp_working + ")");

					if(diff < timestamp_working)
					{
						// Only this branch marks the device paid and family-registered.
						MainActivity.activity.setPaid(true, true, 1);
						Database.setSetting(Database.ZAP_SETTING_FAMILY_REGISTERED, true);
					}
				}

			} catch (Exception e){ Database.err(e); texte = e.getMessage();}
		}

		MainActivity.activity.initThreadEPG();
		MainActivity.activity.initThreadKodi();
	}
}
