/*
 * Asks the server to join this device to a family using an activation code and a nickname, then
 * reports the outcome on BuyActivity. The background step only stores the reply or the exception.
 * onPostExecute then chooses one message: the exception text, a generic error when there was no
 * reply, the server's error field, or success. On success it records the device as
 * family-registered.
 */
package com.ag44.zapette2;

import android.os.AsyncTask;

import com.ag44.zapette2.utils.ZapetteCrypto;

import java.util.ArrayList;

import org.json.JSONObject;

public class ZapetteSrvJoinTask extends AsyncTask<String, Void, Void>
{
	ArrayList<PlayerSource> tab = new ArrayList<PlayerSource>();
	ArrayList<Family> tabFamilies = new ArrayList<Family>();
	JSONObject jsono = null;
	Exception exception = null;

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}

	// other parameters here are the parameters of this class argument
	@Override
	protected Void doInBackground(String... params)
	{
		try
		{
			// On construit la requête JSON sous forme de chaine de caractères
			String req = "{\"devcode\":\"" + MainActivity.activity.device_unique_id + "\"";
			// quote escapes both user-entered values so they cannot break the JSON string.
			req += ", \"activationcode\":" + JSONObject.quote(params[0]);
			req += ", \"nickname\":" + JSONObject.quote(params[1]);
			req += ", \"lng\":\"" + Database.getLangageAppli() + "\"";
			req += "}";

			Database.log("FAMILY", req);

			jsono = ZapetteCrypto.queryZapetteServer("family_join", req);
		}
		catch(Exception e) { e.printStackTrace(); Database.log(e.getMessage()); exception = e; }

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
		// An exception is checked before a null reply, so a failed call shows its own message.
		if(exception != null)
		{
			BuyActivity.buyActivity.afficherMessage(BuyActivity.buyActivity.getString(R.string.family_error_server) + " (" + exception.getMessage() + ")", R.drawable.recordings_error);
			return;
		}
		if(jsono == null)
		{
			BuyActivity.buyActivity.afficherMessage("Unknown error !", R.drawable.recordings_error);
			return;
		}

		int icon = R.drawable.recordings_error;
		String texte = null;

		try
		{
			// A reply with an error key shows the server's text and keeps the error icon.
			if(jsono.has("error"))
			{
				texte = jsono.getString("error");
			}
			else
			{
				texte = BuyActivity.buyActivity.getString(R.string.family_join_success) + " " + BuyActivity.buyActivity.getString(R.string.restart_changes);
				icon = R.drawable.recordings_finished;
				// If saving the setting fails, its message replaces the success text while the
				// success icon stays.
				try
				{
					Database.setSetting(Database.ZAP_SETTING_FAMILY_REGISTERED, true);
				} catch (Exception e){ Database.err(e); texte = e.getMessage(); }
			}

		} catch (Exception e){ Database.err(e); texte = e.getMessage(); icon = -1; }
		BuyActivity.buyActivity.afficherMessage(texte, icon);
	}
}
