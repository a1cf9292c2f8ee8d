/*
 * Registers the subscription with the server and loads the family list, the activation code and
 * the limits shown on BuyActivity. The background step sends the device code, purchase time, order
 * id, first product id and language. onPostExecute always copies the results to BuyActivity, even
 * when nothing was fetched. In that case the list is emptied, the limits show 0 and the code field
 * shows an empty string.
 */
package com.ag44.zapette2;

import android.os.AsyncTask;

import com.ag44.zapette2.utils.ZapetteCrypto;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZapetteSrvTask extends AsyncTask<Void, Void, Void>
{
	ArrayList<Family> tabFamilies = new ArrayList<Family>();

	/**
	 * Defaults shown when the server is not reached: an empty code and zero limits.
	 */
	String codeActivation = "";
	int maxfamilies = 0, activeforXminutes = 0;

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}

	// other parameters here are the parameters of this class argument
	@Override
	protected Void doInBackground(Void... params)
	{
		try
		{
			// With no subscription nothing is sent, yet onPostExecute still clears the displayed
			// list.
			if(MainActivity.abonnement == null)
			{
				Database.log("FAMILY", "No subscription found");
			}
			else
			{
				long purchTime = 0;
				if(MainActivity.abonnement != null)
					purchTime = MainActivity.abonnement.getPurchaseTime();

				// On construit la requête JSON sous forme de chaine de caractères
				String req = "{\"devcode\":\"" + MainActivity.activity.device_unique_id + "\"";
				req += ", \"purchtime\":\"" + purchTime + "\"";
				if(MainActivity.abonnement != null)
					req += ", \"orderid\":\"" + MainActivity.abonnement.getOrderId() + "\"";

				if(MainActivity.abonnement != null)
					req += ", \"sku\":\"" + MainActivity.abonnement.getProducts().get(0) + "\"";

				req += ", \"lng\":\"" + Database.getLangageAppli() + "\"";
				req += "}";

				Database.log("FAMILY", req);

				JSONObject jsoResponse = ZapetteCrypto.queryZapetteServer("family_register", req);

				if(jsoResponse != null) // Requête OK
				{
					// Clearing here matters only before parsing; if parsing throws midway, the
					// families read so far and any fields already set are still shown.
					tabFamilies.clear();

					// These three reads happen before the family list, so a missing key leaves
					// tabFamilies empty.
					codeActivation = jsoResponse.getString("code");
					maxfamilies = jsoResponse.getInt("maxfamilies");
					activeforXminutes = jsoResponse.getInt("activeforXminutes");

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
		// Replaces BuyActivity's list contents in place, so its adapter keeps the same list object
		// and only needs notifying.
		BuyActivity.tabFamilies.clear();
		BuyActivity.tabFamilies.addAll(tabFamilies);
		BuyActivity.buyActivity.setNbMaxFamilies(maxfamilies, activeforXminutes);
		BuyActivity.buyActivity.adapterFamily.notifyDataSetChanged();
		BuyActivity.buyActivity.tvCodeFamily.setText(codeActivation);

	}
}
