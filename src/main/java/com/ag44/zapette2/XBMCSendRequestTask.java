/*
 * Each task sends one Kodi request. doInBackground turns the code into a JSON-RPC request, sends
 * it through XBMCApiHelper and parses the reply into this task's fields. onPostExecute then copies
 * them into PlayerNavigatorFragment.navi and Database.tabSources. Code 1 stores the first player's
 * id in XBMCApiHelper.activeplayer, and codes 2 to 12 read that id, so it must run first.
 * PlayerNavigatorFragment.bLoading is true while a code 15 listing is being loaded.
 */
package com.ag44.zapette2;

import android.os.AsyncTask;
import android.view.View;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Sends one Kodi JSON-RPC request. params[0] is the request code, params[1] its argument:
 * 1 active player, 2 playing item, 3 play position, 4-7 seek steps, 8 next subtitle, 9 next
 * audio stream, 10 stop, 11 play/pause, 12 seek to params[1] seconds, 13 play the file params[1],
 * 14 video sources, 15 content of the directory params[1], 16 ping. Codes 2 to 12 need an active
 * player. The Kodi page is updated in onPostExecute, on the UI thread.
 */
public class XBMCSendRequestTask extends AsyncTask<String, Void, JSONObject>
{
	/**
	 * Shared Jackson mapper; ThreadKodi also parses Kodi's channel list with it.
	 */
	static final ObjectMapper mapper = new ObjectMapper();
	/**
	 * Indexed by code - 4: 4 is smallbackward, 5 smallforward, 6 bigbackward, 7 bigforward.
	 */
	static final String[] pas = {"smallbackward", "smallforward", "bigbackward", "bigforward"};

	/**
	 * These fields are filled in doInBackground and read in onPostExecute, which runs after it.
	 */
	int code = 0;
	String arg = "";
	JsonNode item = null;
	ArrayList<PlayerSource> sources = new ArrayList<PlayerSource>();
	ArrayList<PlayerItem> items = new ArrayList<PlayerItem>();

	/** A JSON-RPC 2.0 request; params is a JSON object's text. */
	static String requete(String method, String params)
	{
		// params is inserted without quoting, so it must already be a JSON object's text. The id
		// is always 1.
		return "{\"jsonrpc\":\"2.0\",\"method\":\"" + method + "\",\"params\":" + params + ",\"id\":1}";
	}

	/** {hours, minutes, seconds} of Kodi's time objects, in seconds. */
	static int secondes(JSONObject t)
	{
		// Example: {hours:1, minutes:2, seconds:3} gives 3600 + 120 + 3 = 3723. A missing key
		// counts as 0.
		return t.optInt("hours") * 3600 + t.optInt("minutes") * 60 + t.optInt("seconds");
	}

	static String formater(int s)
	{
		// 3723 gives the parts 1, 2 and 3. Hours are not wrapped, so 90000 s shows 25 hours.
		return PlayerNavigatorFragment.df.format(s / 3600) + ":" + PlayerNavigatorFragment.df.format(s / 60 % 60) + ":" + PlayerNavigatorFragment.df.format(s % 60);
	}

	@Override
	protected JSONObject doInBackground(String... params)
	{
		try
		{
			// A code that is not a number throws here; the catch returns null and code stays 0.
			code = Integer.parseInt(params[0]);
			arg = params.length > 1 ? params[1] : "";
			// -1 means no active player. No request is sent, and the caller must refresh with code
			// 1 first.
			if (code >= 2 && code <= 12 && XBMCApiHelper.activeplayer < 0)
				return null;
			// Left open on purpose: each case appends its own fields and the closing brace.
			String p = "{\"playerid\":" + XBMCApiHelper.activeplayer;
			String req;
			switch (code)
			{
				case 1: req = requete("Player.GetActivePlayers", "{}"); break;
				case 2: req = requete("Player.GetItem", p + ",\"properties\":[\"title\",\"showtitle\",\"channel\",\"file\",\"streamdetails\"]}"); break;
				case 3: req = requete("Player.GetProperties", p + ",\"properties\":[\"time\",\"totaltime\",\"percentage\"]}"); break;
				case 4: case 5: case 6: case 7:
					req = requete("Player.Seek", p + ",\"value\":{\"step\":\"" + pas[code - 4] + "\"}}"); break;
				case 8: req = requete("Player.SetSubtitle", p + ",\"subtitle\":\"next\",\"enable\":true}"); break;
				case 9: req = requete("Player.SetAudioStream", p + ",\"stream\":\"next\"}"); break;
				case 10: req = requete("Player.Stop", p + "}"); break;
				case 11: req = requete("Player.PlayPause", p + "}"); break;
				case 12:
					int s = Integer.parseInt(arg);
					// The seconds are split the same way as in secondes: 3723 is sent as 1 h, 2
					// min, 3 s. A non-numeric arg throws and the task returns null.
					req = requete("Player.Seek", p + ",\"value\":{\"time\":{\"hours\":" + s / 3600 + ",\"minutes\":" + s / 60 % 60 + ",\"seconds\":" + s % 60 + "}}}");
					break;
				// JSONObject.quote escapes the path, so quotes or backslashes in a file name keep
				// the request valid.
				case 13: req = requete("Player.Open", "{\"item\":{\"file\":" + JSONObject.quote(arg) + "}}"); break;
				case 14: req = requete("Files.GetSources", "{\"media\":\"video\"}"); break;
				case 15:
					req = requete("Files.GetDirectory", "{\"directory\":" + JSONObject.quote(arg)
							+ ",\"media\":\"video\",\"properties\":[\"title\",\"season\",\"episode\",\"channel\",\"starttime\",\"resume\"]}");
					break;
				case 16: req = requete("JSONRPC.Ping", "{}"); break;
				default: return null;
			}
			// bLoading is cleared in the finally block, so it also falls back on an error or a
			// null reply.
			if (code == 15)
				PlayerNavigatorFragment.bLoading = true;
			XBMCApiHelper helper = new XBMCApiHelper();
			JSONObject rep = helper.SendRequest(req);
			// With a null reply onPostExecute gets null, and the steps for codes 3, 14 and 15
			// skip.
			if (rep == null)
				return null;
			if (code == 1)
			{
				JSONArray players = rep.getJSONArray("result");
				// Only the first player is used. An empty list gives -1, which blocks codes 2 to
				// 12 until the next code 1.
				XBMCApiHelper.activeplayer = players.length() > 0 ? players.getJSONObject(0).getInt("playerid") : -1;
			}
			if (code == 2)
				item = mapper.readTree(rep.getJSONObject("result").getJSONObject("item").toString());
			if (code == 14)
			{
				JSONArray a = rep.getJSONObject("result").optJSONArray("sources");
				// The null check in the loop condition treats a missing "sources" array as an
				// empty list.
				for (int i = 0; a != null && i < a.length(); i++)
					sources.add(new PlayerSource(a.getJSONObject(i).optString("label"), a.getJSONObject(i).optString("file")));
			}
			if (code == 15)
			{
				JSONArray a = rep.getJSONObject("result").optJSONArray("files");
				for (int i = 0; a != null && i < a.length(); i++)
				{
					JSONObject f = a.getJSONObject(i);
					PlayerItem pi = new PlayerItem(f.optString("file"), f.optString("label"), f.optString("filetype").equals("directory"));
					pi.isPVR = pi.file.startsWith("pvr://");
					pi.season = f.optInt("season");
					pi.episode = f.optInt("episode");
					pi.channel = f.optString("channel");
					pi.debut = f.optString("starttime");
					JSONObject r = f.optJSONObject("resume");
					// With no resume object, the position is 0.0.
					pi.resume = r != null ? r.optDouble("position", 0.0) : 0.0;
					items.add(pi);
				}
				// PlayerItemComparator is an inner class, so it is created from the helper
				// instance.
				Collections.sort(items, helper.new PlayerItemComparator());
			}
			return rep;
		}
		catch (Exception e)
		{
			Database.err(e);
			return null;
		}
		finally
		{
			// When parseInt failed, code is still 0 here, so bLoading is left alone.
			if (code == 15)
				PlayerNavigatorFragment.bLoading = false;
		}
	}

	@Override
	protected void onPostExecute(JSONObject rep)
	{
		// navi is a static field read once; it is null until the Kodi page exists.
		PlayerNavigatorFragment navi = PlayerNavigatorFragment.navi;
		try
		{
			// Sources are stored before the navi.seek check, so the spinner's list is filled even
			// before the page's view exists. clear and addAll keep the same list object.
			if (code == 14 && rep != null)
			{
				Database.tabSources.clear();
				Database.tabSources.addAll(sources);
				if (navi != null && navi.spinnerAdapter != null)
					navi.spinnerAdapter.notifyDataSetChanged();
			}
			// navi.seek is null until the Kodi page's view exists.
			if (navi == null || navi.seek == null)
				return;
			if (code == 1)
				navi.llBlockKodiNavi.setVisibility(XBMCApiHelper.activeplayer > -1 ? View.VISIBLE : View.GONE);
			if (code == 2 && item != null)
			{
				String titre = item.path("title").asText("");
				navi.tvLabel.setText(titre.equals("") ? item.path("label").asText("") : titre);
				navi.tvLabel.setVisibility(View.VISIBLE);
				navi.tvInfos.setText(navi.setStreamDetails(item));
				navi.setTypeOfMedia(item.path("type").asText(""));
			}
			if (code == 3 && rep != null)
			{
				JSONObject r = rep.getJSONObject("result");
				// lengthSec gets the current play time and totalLengthSec the total length, both
				// in seconds.
				navi.lengthSec = secondes(r.getJSONObject("time"));
				navi.totalLengthSec = secondes(r.getJSONObject("totaltime"));
				// While the user drags the seek bar (bIsTracking), its position is not
				// overwritten. The percentage is truncated: 42.7 becomes 42.
				if (!navi.bIsTracking)
					navi.seek.setProgress((int) r.optDouble("percentage", 0));
				navi.tvHour.setText(formater((int) navi.lengthSec));
				navi.tvHourTotal.setText(formater((int) navi.totalLengthSec));
			}
			// A listing that arrives after the user moved to another directory is dropped.
			if (code == 15 && rep != null && navi.adapter != null && arg.equals(navi.adapter.directory))
			{
				// The adapter's own list is refilled in place, then redrawn.
				navi.adapter.tab.clear();
				navi.adapter.tab.addAll(items);
				navi.adapter.notifyDataSetChanged();
			}
		}
		catch (Exception e)
		{
			Database.err(e);
		}
	}
}
