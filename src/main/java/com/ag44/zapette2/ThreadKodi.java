package com.ag44.zapette2;

import com.fasterxml.jackson.databind.JsonNode;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows Kodi while a Kodi host is set and the app is active: every few seconds it reloads
 * Kodi's TV channels (each with its channelid and its uniqueid, the TVH channel id) and the item
 * being played, then redraws the "now playing on Kodi" row on the UI thread. Both fields are
 * replaced whole, so readers on other threads always see a complete value.
 */
public class ThreadKodi extends Thread
{
	public static volatile List<JsonNode> jsonChannels = new ArrayList<JsonNode>();
	public static volatile KodiPlayingItem playingItem = null;

	public ThreadKodi()
	{
		super("ThreadKodi");
		setDaemon(true);
	}

	@Override
	public void run()
	{
		XBMCApiHelper helper = new XBMCApiHelper();
		while (!Database.bExit)
		{
			try
			{
				if (Database.bAppActive && !Database.getXbmcJsonRPCServer().trim().equals(""))
				{
					chargerChaines(helper);
					playingItem = lireLecture(helper);
					MainActivity.activity.runOnUiThread(() -> {
						if (MainActivity.m_subsKodiAdapter != null)
							MainActivity.m_subsKodiAdapter.notifyDataSetChanged();
					});
				}
			}
			catch (Exception e)
			{
				Database.err(e);
			}
			try
			{
				sleep(5000);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	static void chargerChaines(XBMCApiHelper helper) throws Exception
	{
		JSONObject rep = helper.SendRequest(XBMCSendRequestTask.requete("PVR.GetChannels", "{\"channelgroupid\":\"alltv\",\"properties\":[\"uniqueid\"]}"));
		if (rep == null)
			return;
		JsonNode chaines = XBMCSendRequestTask.mapper.readTree(rep.getJSONObject("result").toString()).path("channels");
		List<JsonNode> tab = new ArrayList<JsonNode>();
		for (JsonNode c : chaines)
			tab.add(c);
		jsonChannels = tab;
	}

	/**
	 * The item played by Kodi's first active player, or an item that is not playing when there is
	 * none. A live channel is matched to its TVH channel through jsonChannels.
	 */
	static KodiPlayingItem lireLecture(XBMCApiHelper helper) throws Exception
	{
		KodiPlayingItem k = new KodiPlayingItem();
		JSONObject rep = helper.SendRequest(XBMCSendRequestTask.requete("Player.GetActivePlayers", "{}"));
		JSONArray players = rep == null ? null : rep.optJSONArray("result");
		if (players == null || players.length() == 0)
			return k;
		String p = "{\"playerid\":" + players.getJSONObject(0).getInt("playerid");
		JSONObject item = helper.SendRequest(XBMCSendRequestTask.requete("Player.GetItem", p + ",\"properties\":[\"title\",\"showtitle\",\"channel\"]}"))
				.getJSONObject("result").getJSONObject("item");
		JSONObject pos = helper.SendRequest(XBMCSendRequestTask.requete("Player.GetProperties", p + ",\"properties\":[\"time\",\"totaltime\"]}"))
				.getJSONObject("result");
		k.title = item.optString("title");
		if (k.title.equals(""))
			k.title = item.optString("label");
		k.subtitle = item.optString("showtitle");
		k.channelName = item.optString("channel");
		k.type = item.optString("type");
		if (k.type.equals("channel"))
		{
			JsonNode c = XBMCApiHelper.getKODIChannel(item.optInt("id", -1));
			if (c != null)
				k.channel = Database.getChannelFromId(c.path("uniqueid").asInt());
		}
		k.seconds = XBMCSendRequestTask.secondes(pos.getJSONObject("time"));
		k.secondsTotal = XBMCSendRequestTask.secondes(pos.getJSONObject("totaltime"));
		k.bPlaying = true;
		return k;
	}
}
