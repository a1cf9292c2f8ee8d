package com.ag44.zapette2;

import android.os.AsyncTask;

import org.json.JSONObject;

import java.util.Collections;

/**
 * Checks the purchase with the Zapette server (billing_verify, through
 * Database.verifierStatutAchat, which sets paid when the check passes). bAuthorized is set in
 * doInBackground because the caller waits with get() on the UI thread.
 */
public class ZapetteSrvVerifyTask extends AsyncTask<Void, Void, Void>
{
	boolean bAuthorized = false;
	// What the caller logs: {"authorized": ...} or {"error": ...}
	JSONObject jsono = null;

	@Override
	protected Void doInBackground(Void... params)
	{
		try
		{
			bAuthorized = Database.db.verifierStatutAchat();
			jsono = new JSONObject(Collections.singletonMap("authorized", bAuthorized));
		}
		catch (Exception e)
		{
			Database.err(e);
			jsono = new JSONObject(Collections.singletonMap("error", String.valueOf(e.getMessage())));
		}
		return null;
	}
}
