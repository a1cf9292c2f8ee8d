package com.ag44.zapette2;

import android.os.AsyncTask;

import com.ag44.zapette2.utils.ZapetteCrypto;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the server to delete family entry params[0] for the current subscription. It shows the
 * family list the server returns.
 */
public class ZapetteSrvDeleteTask extends AsyncTask<String, Void, Void>
{
	ArrayList<Family> tabFamilies = new ArrayList<Family>();
	// Set once the server's family list has been read whole.
	boolean bListeLue = false;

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
			// With no subscription nothing is sent, and onPostExecute keeps the displayed list.
			if(MainActivity.abonnement == null)
			{
				Database.log("FAMILY", "No subscription found");
			}
			else
			{
				// On construit la requête JSON sous forme de chaine de caractères
				String req = "{\"orderid\":\"" + MainActivity.abonnement.getOrderId() + "\"";
				req += ", \"delete\":\"" + params[0] + "\"";
				req += ", \"lng\":\"" + Database.getLangageAppli() + "\"";
				req += "}";

				Database.log("FAMILY", req);

				JSONObject jsoResponse = ZapetteCrypto.queryZapetteServer("family_delete", req);

				if(jsoResponse != null) // Requête OK
				{
					// The displayed list is replaced only once this list is read whole (bListeLue).
					tabFamilies.clear();

					JSONArray folders = jsoResponse.getJSONArray("fams");
					JSONObject jo2 = null;
					for(int i=0; i<folders.length(); i++)
					{
						jo2 = (JSONObject) folders.get(i);
						int id = jo2.getInt("familyid");
						Family fam = new Family(jo2.getInt("familyid"), jo2.getString("orderid"), jo2.getString("siblingdevicecode"), jo2.getString("nickname"));
						tabFamilies.add(fam);
						Database.log("FAMILY", "FAMID=" + id);
					}
					bListeLue = true;
				}
			}
		}
		catch(Exception e) { e.printStackTrace(); Database.log(e.getMessage());}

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
		if(!bListeLue) return;
		try
		{
			// The displayed list is replaced wholesale before the adapter is notified.
			BuyActivity.tabFamilies.clear();
			BuyActivity.tabFamilies.addAll(tabFamilies);
			BuyActivity.buyActivity.adapterFamily.notifyDataSetChanged();

			tabFamilies.clear();

		} catch (Exception e){ Database.err(e); }
	}
}
