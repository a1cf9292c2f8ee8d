package com.ag44.zapette2;

import android.os.AsyncTask;

import com.ag44.zapette2.utils.ZapetteCrypto;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Removes device params[0] from its family.
 */
public class ZapetteSrvQuitTask extends AsyncTask<String, Void, Void>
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
			String req = "{\"devcode\":\"" + params[0] + "\"";
			req += ", \"lng\":\"" + Database.getLangageAppli() + "\"";
			req += "}";

			Database.log("FAMILY", req);

			jsono = ZapetteCrypto.queryZapetteServer("family_quit", req);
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
		// Cleared once the server has replied, even with an error. A call that failed or got no
		// reply leaves the device registered locally, as it still is on the server.
		if(exception != null)
		{
			BuyActivity.buyActivity.afficherMessage(BuyActivity.buyActivity.getString(R.string.family_error_server) + " (" + exception.getMessage() + ")", R.drawable.recordings_error);
			return;
		}

		String texte = null;
		// Stays -1 for a null reply and when reading the reply throws.
		int icon = -1;

		if(jsono == null)
		{
			texte = "Error !";
		}
		else
		{
			Database.setSetting(Database.ZAP_SETTING_FAMILY_REGISTERED, false);
			texte = jsono.toString();
			try
			{
				if(jsono.has("error"))
				{
					texte = jsono.getString("error");
					icon = R.drawable.recordings_error;
				}
				else
				{
					texte = BuyActivity.buyActivity.getString(R.string.family_leave_success) + " " + BuyActivity.buyActivity.getString(R.string.restart_changes);
					icon = R.drawable.recordings_finished;
				}

			} catch (Exception e){ Database.err(e); texte = e.getMessage();}
		}
		BuyActivity.buyActivity.afficherMessage(texte, icon);
	}
}
