/*
 * Sends JSON-RPC commands to a KODI server and maps channel and recording ids between TVH and
 * KODI. SendRequest is the path every direct call takes: it posts the JSON with basic or digest
 * credentials from Database and returns the parsed reply, or null on any failure. It also flags
 * KODI as working or not through MainActivity. Channel lookups scan the channel list cached in
 * ThreadKodi.jsonChannels instead of querying KODI. GetSources, GetDirectoryContent and PlayFile
 * hand a code string to an XBMCSendRequestTask instead.
 */
package com.ag44.zapette2;

import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.DispatchingAuthenticator;
import com.burgstaller.okhttp.basic.BasicAuthenticator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.ConnectException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

// Méthodes pour interagir avec KODI via ses API
public class XBMCApiHelper {

	/**
	 * Each constructor call overwrites this, so it refers to the most recently built helper.
	 */
	public static XBMCApiHelper XBMChelper = null;

	// KODI PLAYER ID
	public static int activeplayer = -1;

	public XBMCApiHelper() {
		XBMChelper = this;
	}

	/**
	 * The first array element is a numeric code that XBMCSendRequestTask interprets;
	 * GetDirectoryContent and PlayFile add the url or path as a second element.
	 */
	public void GetSources() {
		XBMCSendRequestTask xbmcTask = new XBMCSendRequestTask();
		xbmcTask.execute(new String[]{"14"});
	}

	public void GetDirectoryContent(String url)
	{
		Database.log("KODI", "GetDirectoryContent = " + url);
		XBMCSendRequestTask xbmcTask = new XBMCSendRequestTask();
		xbmcTask.execute(new String[]{"15", url});
	}

	public void PlayFile(String path)
	{
		Database.log("KODI PlayFile = " + path);
		XBMCSendRequestTask xbmcTask = new XBMCSendRequestTask();
		xbmcTask.execute(new String[]{"13", path});
	}

	/**
	 * Finds the KODI recording matching the TVH recording idTVH by title, then channel uid, then
	 * start time, and opens the first full match with resume enabled.
	 */
	public void PlayRecording(int idTVH)
	{
		Enregistrement rec = Database.getRecordingFromId(idTVH);
		SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dt.setTimeZone(TimeZone.getTimeZone("UTC"));
		int i = 0;
		Database.log("KODI PlayRecording = " + idTVH);
		try
		{
			// One call fetches every recording with the fields the matching below needs, so the
			// loop needs no further requests.
			JSONObject response = SendRequest("{\"jsonrpc\": \"2.0\", \"method\": \"PVR.GetRecordings\", \"params\": {\"properties\" :[\"streamurl\",\"file\",\"title\",\"channel\",\"epgeventid\",\"channeluid\",\"starttime\"]},\"id\": 1}");
			JSONArray recordings = response.getJSONObject("result").getJSONArray("recordings");
			JSONObject jo = null;
			String title, url;
			for(i=0;i<recordings.length(); i++)
			{
				jo = (JSONObject) recordings.get(i);
				int recId = jo.getInt("recordingid");
				int channel = jo.getInt("channeluid");
				title = jo.getString("title");
				url = jo.getString("file");
				// All three tests must pass in turn; a title match on another channel or another
				// start time falls through to the next recording.
				if(title.equals(rec.title))
				{
					Database.log("KODI", "SAME TITLE " + title);
					Database.log("KODI", "ID1 " + recId + " TVHID=" + rec.id);
					{
						Database.log("KODI", "C1=" + channel + " C2=" + rec.channel);
						if(channel == rec.channel)
						{
							String strStart = jo.getString("starttime");
							// KODI's starttime is parsed as UTC and reduced to epoch seconds, the
							// same unit as rec.start.
							Date dateStart = dt.parse(strStart);
							long KODIStartTime = dateStart.getTime()/1000;

							// TVH start includes the extra margin before the programme, so it is
							// moved back by startExtra minutes; for example start 1000000 with
							// startExtra 2 gives 999880, which must equal KODI's start exactly.
							long TVHStartTime = (rec.start-rec.startExtra*60);
							Database.log("KODI", "S1="+KODIStartTime+" S2="+TVHStartTime+"  DIFF="+(TVHStartTime-KODIStartTime) + " s1=" + dt.format(KODIStartTime*1000) + " s2=" + dt.format(TVHStartTime*1000));
							if(KODIStartTime == TVHStartTime)
							{
								// quote escapes the file path so characters such as quotes or
								// backslashes keep the JSON valid.
								String requ = "{\"jsonrpc\":\"2.0\",\"method\":\"player.Open\",\"params\":{\"item\":{\"file\":"+JSONObject.quote(url)+"},\"options\":{\"resume\":true}},\"id\":1}";
								SendRequest(requ);
								Database.log("KODI", "RECORDING FOUND !");
								return;
							}
						}
					}
				}

			}
		}
		catch(Exception e) { e.printStackTrace();}
		// Reached when no recording matches or when any step throws, including a null reply from
		// SendRequest making getJSONObject fail.
		Database.log("KODI", "RECORDING NOT FOUND !");
	}

	/**
	 * Formats the date in UTC and parses it back, then formats and parses again in the default
	 * time zone with the same English pattern; any parse error returns the input unchanged.
	 */
	public static Date dateToUTC(Date ladate)
	{
		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss a", Locale.ENGLISH);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			String strDateUTC = sdf.format(ladate);
			Date dateUTC = sdf.parse(strDateUTC);
			sdf.setTimeZone(TimeZone.getDefault());
			String theTime = sdf.format(dateUTC);
			return sdf.parse(theTime);
		}
		catch(Exception e) {e.printStackTrace();}
		return ladate;
	}

	/**
	 * Linear scan of the cached channels on channelid; returns null when none matches or a node
	 * lacks a field.
	 */
	public static JsonNode getKODIChannel(int idKODI)
	{
		int i=0;
		try
		{
			for(i=0;i<ThreadKodi.jsonChannels.size();i++)
			{
				JsonNode jn = ThreadKodi.jsonChannels.get(i);
				int channelId = jn.get("channelid").asInt();
				int idTVH = jn.get("uniqueid").asInt();
				if(channelId == idKODI)
				{
					return jn;
				}
			}
		} catch (Exception e){e.printStackTrace();}
		return null;
	}

	/**
	 * Same scan keyed on uniqueid, which holds the TVH id; returns KODI's channelid, or -1 when
	 * not found or on error.
	 */
	public int ChannelTVHToKodi(int idTVH)
	{
		int i = 0;
		try
		{
			for(i=0;i<ThreadKodi.jsonChannels.size();i++)
			{
				JsonNode jn = ThreadKodi.jsonChannels.get(i);
				int uniqueId = jn.get("uniqueid").asInt();
				int channelId = jn.get("channelid").asInt();
				if(uniqueId == idTVH)
				{
					return channelId;
				}
			}
		} catch (Exception e){e.printStackTrace();}
		return -1;
	}

	/**
	 * Same mapping as ChannelTVHToKodi but asks KODI for the alltv group on each call instead of
	 * using the cache.
	 */
	public int ChannelTVHToKodi_OLD(int idTVH)
	{
		JSONObject response;
		int i = 0;
		try
		{
			response = SendRequest("{\"jsonrpc\": \"2.0\", \"method\": \"PVR.GetChannels\", \"params\": {\"channelgroupid\": \"alltv\", \"properties\" :[\"uniqueid\"]},\"id\": 1}");
			JSONArray channels = response.getJSONObject("result").getJSONArray("channels");
			JSONObject jo = null;
			for(i=0;i<channels.length(); i++)
			{
				jo = (JSONObject) channels.get(i);
				int uniqueId = jo.getInt("uniqueid");
				int channelId = jo.getInt("channelid");
				if(uniqueId == idTVH)
				{
					return channelId;
				}
			}
		} catch (Exception e){e.printStackTrace();}
		return -1;
	}

	// Regarde dans la table de correspondances entre Kodi et TVH
	public void PlayChannel(int idTVH)
	{
		Database.log("KODI PlayChannel = " + idTVH);
		int idKODI = ChannelTVHToKodi(idTVH);
		// -1 means no KODI channel matched, so nothing is sent.
		if(idKODI >= 0)
		{
			String requ = "{\"jsonrpc\":\"2.0\",\"method\":\"player.Open\",\"params\":{\"item\":{\"channelid\":" + idKODI + "}},\"id\":1}";
			SendRequest(requ);
		}
	}


	/**
	 * Orders directories before files; two PVR items sort by debut newest first, every other pair
	 * by label ascending.
	 */
	class PlayerItemComparator implements Comparator<PlayerItem> {
		// Permet de trier un tab de PlayerItem
		public int compare(PlayerItem d1, PlayerItem d2) {
			if (d2.isDirectory && ! d1.isDirectory) return 1;
			if (d1.isDirectory && ! d2.isDirectory) return -1;
			if (d1.isPVR && d2.isPVR)
				return d2.debut.compareTo(d1.debut); // Trie PVR récentes en haut
			return d1.label.compareTo(d2.label);
		}
	}

	/**
	 * Blocking call, so it must run off the UI thread; returns the parsed JSON reply or null on
	 * connection failure, non-200 status or bad JSON.
	 */
	public JSONObject SendRequest(String requete)
	{
		Database.log("KODI SendRequest = " + requete);

		// Pause between each request
		try {Thread.sleep(300);} catch (Exception e) {}

		JSONObject jsonResponse = null;
		try
		{
			// Construct data
			StringBuffer sb = new StringBuffer();
			sb.append(URLEncoder.encode("request", "UTF-8"));
			// The request is sent twice over: URL-encoded in the query string as request=… and as
			// the POST body below.
			sb.append("=").append(URLEncoder.encode(requete, "UTF-8"));

			URL url = new URL(Database.getXbmcServer() + "jsonrpc?" + sb);
			Database.log("KODI URL = " + url);
			Database.log("KODI URL = " + Database.getXbmcServer() + "jsonrpc?request=" + requete);

			Credentials credentials = new Credentials(Database.getXbmcLogin(), Database.getXbmcPassword());

			final com.burgstaller.okhttp.basic.BasicAuthenticator basicAuthenticator = new com.burgstaller.okhttp.basic.BasicAuthenticator(credentials);
			final DigestAuthenticator digestAuthenticator = new DigestAuthenticator(credentials);

			// The cache is shared by the authenticator decorator and the interceptor, but a new
			// client and cache are built on each call, so no challenge is reused between calls.
			final Map<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();
			DispatchingAuthenticator authenticator = new DispatchingAuthenticator.Builder()
					.with("digest", digestAuthenticator)
					.with("basic", basicAuthenticator)
					.build();

			// Parsing first makes malformed request text throw here, before any network traffic.
			JSONObject jso = new JSONObject(requete);

			OkHttpClient okHttpClient = new OkHttpClient.Builder()
					.authenticator(new CachingAuthenticatorDecorator(authenticator, authCache))
					.addInterceptor(new AuthenticationCacheInterceptor(authCache))
					.retryOnConnectionFailure(true)
					.build();

			RequestBody formBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jso.toString());

			Request.Builder requestBuilder = new Request.Builder()
					.url(url)
					.post(formBody)
					.header("Accept", "application/json")
					.header("Content-Type", "application/json")
					.header("Cache-Control", "no-cache");
			Request request = requestBuilder.build();
			okhttp3.Response okHttpResponse = okHttpClient.newCall(request).execute();

			String rep = okHttpResponse.body().string();

			// length counts characters of the body, not encoded bytes, so stats are in characters.
			int bytes = rep.length();
			Database.setStats(bytes);
			Database.log("KODI Response = ", rep);

			if(okHttpResponse.code() == 200)
			{
				JSONObject resu = new JSONObject(rep);
				jsonResponse = resu;
				MainActivity.setKodiWorking(true);
				okHttpResponse.close();
				Database.log("KODI", "poster Chargement OK (" + resu.length() + " objets) (" + bytes + " bytes)");
			}
			else // return code vers post request <> 200
			{
				MainActivity.setKodiWorking(false);
				Database.err("OKHTTP", "Reçu: " + okHttpResponse.toString());
				// Throwing sends non-200 replies through the same catch path, leaving jsonResponse
				// null.
				throw new Exception("Received code " + okHttpResponse.code());
			}

		} catch (ConnectException e) {
			MainActivity.setKodiWorking(false);
			Database.err("KODI", "Erreur ConnectException " + e.getMessage());
		} catch (Exception e) {
			MainActivity.setKodiWorking(false);
			e.printStackTrace();
			e.getMessage();
			Database.err(e);
			Database.err("Reçu: null");
		}
		return jsonResponse;
	}
}
