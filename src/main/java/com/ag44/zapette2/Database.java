/*
 * Holds the app's shared state in static fields and offers helpers around it. These cover the
 * server list stored as JSON in the default shared preferences, typed setting readers and writers,
 * logging behind a flag, and size, color and HTML helpers for the UI. Channel, guide, recording,
 * autorec and schedule data live in static ArrayLists that the lookup methods scan linearly.
 * traiterChaines derives tabChaines from tabChainesFull through the per-server tag selection, and
 * RemplirEncemoment reads tabChaines as traiterChaines last left it to build the now-playing and
 * evening lists. refreshRecordAdapters reclassifies recordings, regroups them by title and then
 * notifies whatever dialogs and adapters exist; many helpers need MainActivity.activity to be set,
 * and instance methods post to the server through TvController.poster.
 */
package com.ag44.zapette2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.TrafficStats;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;

import com.ag44.zapette2.utils.EnrComparator;
import com.ag44.zapette2.utils.ZapetteCrypto;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.goterl.lazysodium.LazySodiumAndroid;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Database
{
    /**
     * Preference keys read and written through getSettingString and setSetting;
     * verifierStatutAchat reads the order-id key to build its billing request.
     */
    public static String ZAP_SETTING_LOGIN="zap_setting_login";
    public static String ZAP_SETTING_PASSWORD="zap_setting_pass";
    public static String ZAP_SETTING_ORDERID="zap_setting_orderid";
    public static String ZAP_SETTING_FAMILY_REGISTERED="zap_r";

    /**
     * Master switch for every err and log overload: while it is false each of them returns at once
     * and nothing reaches logcat. It starts out false.
     */
    public static boolean bLogActivated=false;




    /**
     * Appends the category only when no equal string is already present, comparing with equals, so
     * matching is case-sensitive. It returns false for a duplicate and true after appending.
     * Example: with ["News"] stored, adding "News" returns false and the list keeps one entry,
     * while adding "news" succeeds and the list grows to two.
     */
    public static boolean ajouterCategorie(String categorie)
    {
        for (String existante : tabCategory)
        {
            if (existante.equals(categorie))
                return false;
        }
        tabCategory.add(categorie);
        log("Ajout catégorie " + categorie + " OK (nb=" + tabCategory.size() + ")");
        return true;
    }
    /**
     * Returns the backing list itself, not a copy, so anything a caller adds or removes changes
     * tabCategory directly and bypasses the duplicate check in ajouterCategorie.
     */
    public static ArrayList<String> getCategories()
    {
        return tabCategory;
    }

    /**
     * Checked exception with the four usual constructors. Being a non-static inner class, it can
     * only be created through an existing Database object, e.g. db.new
     * VieilleVersionException(message).
     */
    public class VieilleVersionException extends Exception
    {

        public VieilleVersionException()
        {

        }

        public VieilleVersionException(Throwable cause)
        {
            super(cause);
        }

        public VieilleVersionException(String message)
        {
            super(message);
        }

        public VieilleVersionException(String message, Throwable cause)
        {
            super(message, cause);
        }
    }

    /**
     * Bundles the finished, upcoming and grouped recording lists into one value. The constructor
     * keeps the given lists by reference, and like the exception above it is an inner class that
     * needs an enclosing Database instance.
     */
    public class RecordsWrapper
    {
        ArrayList<Enregistrement> tabFinished = new ArrayList<Enregistrement>();
        ArrayList<Enregistrement> tabUp = new ArrayList<Enregistrement>();
        ArrayList<GroupeRecords> tabGrps = new ArrayList<GroupeRecords>();

        public RecordsWrapper(ArrayList<Enregistrement> _tabFinished, ArrayList<Enregistrement> _tabUp, ArrayList<GroupeRecords> tabGrps)
        {
            tabFinished = _tabFinished;
            tabUp = _tabUp;
            this.tabGrps = tabGrps;
        }
    }

    /**
     * Sorts recordings by ascending start, earliest first, and equal starts compare as 0. Example:
     * comparing an entry starting at 100 with one starting at 200 returns -1, so the 100 entry
     * sorts ahead.
     */
    class EPGComparatorUpcoming implements Comparator<Enregistrement>
    {
        @Override
        public int compare(Enregistrement enr1, Enregistrement enr2)
        {
            if (enr2.start == enr1.start)
                return 0;
            if (enr2.start > enr1.start)
                return -1;
            if (enr2.start <= enr1.start)
                return 1;
            return 0;
        }
    }

    /**
     * Mirror of EPGComparatorUpcoming that sorts by descending start, latest first. Comparing the
     * 100 entry with the 200 entry returns 1 here, so the 200 entry sorts ahead.
     */
    class EPGComparator implements Comparator<Enregistrement>
    {
        @Override
        public int compare(Enregistrement enr1, Enregistrement enr2)
        {
            if (enr2.start == enr1.start)
                return 0;
            if (enr2.start < enr1.start)
                return -1;
            if (enr2.start >= enr1.start)
                return 1;
            return 0;
        }
    }

    /**
     * Tag used by the err and log overloads that take no tag. The constructor replaces it with the
     * app name whenever an activity is available.
     */
    public static String tagLog = "Zapette";
    /**
     * Last text passed to setDebug, which also triggers refreshStatus.
     */
    public static String strDebug = "";

    /**
     * Seven background colors indexed by Calendar.DAY_OF_WEEK minus one in getDayBackgroundColor,
     * so index 0 is Sunday and index 6 is Saturday.
     */
    public static final int[] tabCols = {Color.rgb(255, 78, 0), Color.rgb(200, 200, 0), Color.rgb(10, 88, 3), Color.rgb(37, 43, 129), Color.rgb(190, 42, 157), Color.rgb(87, 2, 66), Color.rgb(197, 2, 2)};
    public static Map<String, Bitmap> mapIllustrations = new HashMap<String, Bitmap>();
    public static boolean bEPGHasImages = false;
    public static ArrayList<String> channelTagsSelected = new ArrayList<String>();
    public static boolean bUpdateKodi = false;


    /**
     * tabChainesFull holds every channel, and tabChaines is the subset rebuilt by traiterChaines.
     * getLogoFromChannelName and RemplirEncemoment scan the filtered list, while getChannelFromId,
     * getIdFromChannelName and the logo lookup by id scan the full one.
     */
    public static ArrayList<Chaine> tabChaines = new ArrayList<Chaine>();
    public static ArrayList<Chaine> tabChainesFull = new ArrayList<Chaine>();


    public static ArrayList<DVRConfig> tabDVRConfigs = new ArrayList<DVRConfig>();

    /**
     * Kept private so that additions go through ajouterCategorie, which keeps the entries unique.
     */
    private static ArrayList<String> tabCategory = new ArrayList<String>();

    /**
     * Disk space in bytes, set through setDiskFree and setDiskTotal. A zero in bytesFree hides the
     * free-space text in refreshStatus.
     */
    public static long bytesFree = 0;
    public static long bytesTotal = 0;
    /**
     * refreshStatus replaces bytesDownloaded with the system's received-byte counter for this app.
     * bytesDownloadedAtStart stays -1 until the first refresh, which stores that counter as a
     * baseline so the display only shows traffic received since then.
     */
    public static long bytesDownloaded=0;
    public static long bytesDownloadedAtStart=-1;
    public static long bytesUploaded=0;

    public static long epgloaded = 0;
    public static long timeGapWithServer = 0;
    public static long epgdatedemandee = 0;
    public static long epglastdate = 0;
    public static long epglasteventid = 0;

    /**
     * Guide entries read by RemplirEncemoment and getEpgElemFromId. RemplirEncemoment relies on
     * their order when it links each airing programme to the next one on the same channel.
     */
    public static ArrayList<EpgElem> tabEPG = new ArrayList<EpgElem>();
    public static ArrayList<EpgElem> tabEPGTmp = new ArrayList<EpgElem>();

    public static ArrayList<EPGGenre> tabEPGGenre = new ArrayList<EPGGenre>();

    public static ArrayList<Autorec> tabAutorec = new ArrayList<Autorec>();
    public static ArrayList<TimeSchedule> tabTimeSchedule = new ArrayList<TimeSchedule>();
    /**
     * Upcoming entries. refreshRecordAdapters moves those whose status is neither scheduled nor
     * recording into tabEnregistrementsFinished.
     */
    public static ArrayList<Enregistrement> tabUpcoming = new ArrayList<Enregistrement>();
    public static ArrayList<Enregistrement> tabUpcomingTmp = new ArrayList<Enregistrement>();
    /**
     * Title groups published by refreshRecordAdapters, which clears and refills this same list
     * object so adapters bound to it see the new groups.
     */
    public static ArrayList<GroupeRecords> tabGroupesRecords = new ArrayList<GroupeRecords>();
    public static ArrayList<GroupeRecords> tabGroupesRecordsTmp = new ArrayList<GroupeRecords>();
    public static ArrayList<Enregistrement> tabEnregistrementsDeleted = new ArrayList<Enregistrement>();
    public static ArrayList<Enregistrement> tabEnregistrementsFinished = new ArrayList<Enregistrement>();

    /**
     * Now-playing and evening lists. RemplirEncemoment fills the Tmp variants, assigning a new
     * list object to tabEnCeMomentTmp on each call and clearing tabSoireeTmp in place.
     */
    public static ArrayList<EpgElem> tabEnCeMoment = new ArrayList<EpgElem>();
    public static ArrayList<EpgElem> tabSoiree = new ArrayList<EpgElem>();
    public static ArrayList<EpgElem> tabEnCeMomentTmp = new ArrayList<EpgElem>();
    public static ArrayList<EpgElem> tabSoireeTmp = new ArrayList<EpgElem>();


    public static ArrayList<PlayerSource> tabSources = new ArrayList<PlayerSource>();
    public static ArrayList<Service> tabServices = new ArrayList<Service>();

    public static boolean bCharge = false;
	public static boolean bAppActive=true;
    public static boolean bExit=false;
    public static int colTog1=Color.rgb(220, 220, 220), colTog2=Color.rgb(240, 240, 240);

    /**
     * currentServer is the entry flagged current in tabServeurs. When currentServerTest is
     * non-null it takes precedence in getTVHServer, so URLs built by getTvheadendServer point at
     * it instead.
     */
    public static ServeurTVH currentServer=null;
    public static ServeurTVH currentServerTest=null;
    public static ArrayList<ServeurTVH> tabServeurs=new ArrayList<ServeurTVH>();

    /**
     * Serializes the whole server list with Gson, including each entry's current flag, into the
     * "servers" string setting. Every method here that changes the list calls it.
     */
    public static void ServersSauvegarder()
    {
        Gson gson=new Gson();
        String json=gson.toJson(tabServeurs);
        setSetting("servers", json);

    }

    /**
     * Replaces tabServeurs with a freshly deserialized list. Gson yields null for the empty string
     * returned when nothing has been stored, and the null check turns that into an empty list so
     * later loops never meet null.
     */
    public static void ServersCharger()
    {
        String json=getSettingString("servers");
        Gson gson=new Gson();
        tabServeurs=gson.fromJson(json, new TypeToken<ArrayList<ServeurTVH>>(){}.getType());
        if (tabServeurs==null)
            tabServeurs=new ArrayList<ServeurTVH>();
    }

    /**
     * Clears the current flag on every stored server, sets it on s, points currentServer at s and
     * saves, so at most one stored entry is flagged. If s is not an element of tabServeurs, no
     * stored entry ends up flagged current.
     */
    public static void ServersSetCurrent(ServeurTVH s)
    {
        for (ServeurTVH serveur : tabServeurs)
        {
            serveur.setCurrent(false);
        }
        s.setCurrent(true);
        currentServer=s;
        ServersSauvegarder();
    }

    /**
     * Removes s. If s was current, the first remaining server becomes current, or none when the
     * list is now empty, and ThreadDownloadEPG.initialiser is called. Both adapters are notified
     * before the save, so MainActivity.activity and ReglageTVHActivity.adapter must exist;
     * otherwise the call throws and the removal is never written to preferences.
     */
    public static void ServersDelete(ServeurTVH s)
    {
        tabServeurs.remove(s);
        if (s.isCurrent())
        { // on vient de supprimer le serveur courant
            currentServer=null;
            if (tabServeurs.size()>0)
            {
                // Clearing every flag before choosing index 0 leaves exactly one current entry,
                // even when the stored flags disagreed.
                for (ServeurTVH serveur : tabServeurs)
                {
                    serveur.setCurrent(false);
                }
                currentServer=tabServeurs.get(0);
                currentServer.setCurrent(true);
            }

            ThreadDownloadEPG.initialiser();
        }

        MainActivity.activity.serveurAdapteur.notifyDataSetChanged();
        ReglageTVHActivity.adapter.notifyDataSetChanged();
        ServersSauvegarder();
    }

    /**
     * Appends s and makes it the only current server. The list is saved before the adapters are
     * notified, so it is already persisted if a notify call throws.
     */
    public static void ServersAdd(ServeurTVH s)
    {
        tabServeurs.add(s);
        for (ServeurTVH serveur : tabServeurs)
            serveur.setCurrent(false);
        currentServer=s;
        s.setCurrent(true);
        ServersSauvegarder();
        MainActivity.activity.serveurAdapteur.notifyDataSetChanged();
        ReglageTVHActivity.adapter.notifyDataSetChanged();
    }

    /**
     * Reloads tabServeurs from preferences before searching, so the result is one of the newly
     * deserialized objects. A ServeurTVH reference taken from the previous list is no longer an
     * element of tabServeurs afterwards. Returns null when no entry is flagged; the first null
     * test only matters before the first load, because ServersCharger never leaves the field null.
     */
    public static ServeurTVH ServersGetCurrent()
    {
        if (tabServeurs==null)
            return null;
        ServersCharger();
        for (ServeurTVH s : tabServeurs)
        {
            if (s.isCurrent())
                return s;
        }
        return null;
    }

    /**
     * Typed readers over the default shared preferences of MainActivity.activity, so the activity
     * must be set. Missing keys give "", 0 or false in the following overloads, and the float
     * reader takes the default from the caller.
     */
    public static float getSettingFloat(String key, float defaut)
    {
        return PreferenceManager.getDefaultSharedPreferences(MainActivity.activity).getFloat(key, defaut);
    }

    public static String getSettingString(String key)
    {
        return PreferenceManager.getDefaultSharedPreferences(MainActivity.activity).getString(key, "");
    }

    public static int getSettingInt(String key)
    {
        return PreferenceManager.getDefaultSharedPreferences(MainActivity.activity).getInt(key, 0);
    }

    public static boolean getSettingBoolean(String key)
    {
        return PreferenceManager.getDefaultSharedPreferences(MainActivity.activity).getBoolean(key, false);
    }

    /**
     * Each setSetting overload writes one key with commit(), which blocks the calling thread until
     * the value is written. The boolean commit() returns is not looked at, and true is returned in
     * every case.
     */
    public static boolean setSetting(String key, float value)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.activity);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putFloat(key, value);
        ed.commit();
        return true;
    }

    public static boolean setSetting(String key, boolean value)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.activity);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean(key, value);
        ed.commit();
        return true;
    }

    public static boolean setSetting(String key, int value)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.activity);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt(key, value);
        ed.commit();
        return true;
    }

    public static boolean setSetting(String key, String value)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.activity);
        SharedPreferences.Editor editeur = prefs.edit();
        editeur.putString(key, value);
        editeur.commit();
        return true;
    }

    public static void setDebug(String texte)
    {
        strDebug = texte;
        refreshStatus();
    }

    /**
     * Adds to the running counter, but when the runnable posted by refreshStatus runs it
     * overwrites bytesDownloaded with the system counter, so the displayed value comes from that
     * counter.
     */
    public static void setStats(long _bytesDownloaded)
    {
        bytesDownloaded+=_bytesDownloaded;
        refreshStatus();
    }

    public static void setDiskFree(long bytes)
    {
        bytesFree = bytes;
        refreshStatus();
    }

    public static void setDiskTotal(long bytes)
    {
        bytesTotal=bytes;
        refreshStatus();
    }

    /**
     * Does nothing unless the activity and its stats TextView exist; otherwise it posts the update
     * to the UI thread. Free space is shown in GiB to one decimal: 5,905,580,032 bytes / 1024³ =
     * 5.5, times 10 = 55, rounded and divided by 10 gives 5.5. The downloaded label shows the
     * bytes received since the first refresh, formatted by formaterPoidPrecis.
     */
    public static void refreshStatus()
    {
    	log("refreshStatus()");
        if (MainActivity.activity!=null && MainActivity.activity.textViewStats!=null)
        {
            MainActivity.activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    float fGigasFree=0;
                    if (bytesFree!=0)
                    {
                        fGigasFree=Math.round(bytesFree / 1024f / 1024f / 1024f * 10) / 10f;
                    }


                    // TrafficStats.getUidRxBytes returns the bytes received by this app's uid
                    // since the device booted, not since the app started.
                    bytesDownloaded=TrafficStats.getUidRxBytes(MainActivity.activity.getApplicationInfo().uid);
                    log("####### BYTES TX = "+bytesDownloaded);

                    MainActivity.activity.textViewStats.setText(
                        ((bytesFree!=0)?(fGigasFree+" "+MainActivity.activity.getString(
                            R.string.gb_free)):"")
                    );
                    // The first run stores the counter as the baseline, so the first value
                    // displayed is 0 and later ones are the growth since then.
                    if (bytesDownloadedAtStart==-1)
                        bytesDownloadedAtStart=bytesDownloaded;
                    MainActivity.activity.tvDownloaded.setText(formaterPoidPrecis(bytesDownloaded-bytesDownloadedAtStart));
                }
            });
        }
    }

    /**
     * Each err overload returns immediately while logging is off. Those taking an exception also
     * skip a null one and print its stack trace after logging, and anything thrown inside the try
     * is swallowed.
     */
    public static void err(String tag, String msg)
    {
    	if (!bLogActivated)
    		return;
        try
        {
            Log.e(tag, msg);
        } catch (Exception e)
        {

        }
    }

    public static void err(String tag, String msg, Exception e)
    {
        if (!bLogActivated)
            return;
        if (e == null)
            return;
        try
        {
            Log.e(tag, msg, e);
            e.printStackTrace();
        } catch (Exception e2)
        {

        }
    }

    /**
     * Logs only the exception's message under tagLog, followed by the full stack trace on standard
     * error.
     */
    public static void err(Exception e)
    {
        if (!bLogActivated)
            return;
        if (e == null)
            return;
        try
        {
            Log.e(tagLog, e.getMessage());
            e.printStackTrace();
        } catch (Exception e2)
        {

        }
    }

    public static void err(String s)
    {
        if (!bLogActivated)
            return;
        if (s == null)
            return;
        Log.e(tagLog, s);
    }

    /**
     * Debug-level counterparts of err. They skip null text and, unlike most err overloads, have no
     * try block around the Log call.
     */
    public static void log(String s)
    {
        if (!bLogActivated)
            return;
        if (s == null)
            return;
        Log.d(tagLog, s);
    }
    public static void log(String tag,String msg)
    {
        if (!bLogActivated)
            return;
        if (msg == null)
            return;
        Log.d(tag, msg);
    }

    /**
     * Loads the sound effects on every call, then plays the standard key-click effect through the
     * AudioManager.
     */
    public static void beep()
    {
        AudioManager audioManager = (AudioManager) MainActivity.activity.getSystemService(Context.AUDIO_SERVICE);
        audioManager.loadSoundEffects();
        audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
    }

    public static void vibrate()
    {
        vibrate(40);
    }
    /**
     * Vibrates for the given number of milliseconds, but only while the vibrate preference is on.
     * A failure getting or using the Vibrator service is swallowed; vibrate() with no argument
     * uses 40 ms.
     */
    public static void vibrate(long time)
    {
        if (getVibrate())
        {
            try{            Vibrator v = (Vibrator) MainActivity.activity.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(time);
            }catch(Exception e)
            {

            }
        }
    }

    /**
     * The following preference readers supply their own defaults: vibrate and image-in-grid
     * default to true, the default view to "GRID" and the initial EPG load to the string "1". List
     * preferences store strings, so callers must parse that last value themselves.
     */
    public static boolean getVibrate()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.activity);
        return prefs.getBoolean("key_pref_vibrate", true);
    }

    public static boolean getImageInGrid()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.activity);
        return prefs.getBoolean("key_pref_imageingrid", true);
    }
    public static String getDefaultView()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.activity);
        return prefs.getString("list_preference_defaultview","GRID");
    }
    public static String getEPGInitialLoadDays()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.activity);
        return prefs.getString("list_preference_initial_EPG_load","1");
    }

    public static String getXbmcServer()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.activity);
        return "http://" + prefs.getString("key_pref_title_kodi_host", "") + ":" + prefs.getString("key_pref_title_kodi_port", "") + "/";
    }

    /**
     * Parses the stored port. A missing or non-numeric value makes parseInt throw, which is caught
     * and turned into 0, so callers must treat 0 as unset.
     */
    public static int getXbmcPort()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.activity);
        String port = prefs.getString("key_pref_title_kodi_port", "");
        try
        {
            return Integer.parseInt(port);
        } catch (Exception e)
        {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Same parsing as getXbmcPort, but for its own key, whose default when unset is the string
     * "9090". A non-numeric stored value still gives 0.
     */
    public static int getXbmcJsonRPCPort()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.activity);
        String port = prefs.getString("key_pref_title_kodi_port_event", "9090");
        try
        {
            return Integer.parseInt(port);
        } catch (Exception e)
        {
            e.printStackTrace();
            return 0;
        }
    }

    public static String getXbmcJsonRPCServer()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.activity);
        return prefs.getString("key_pref_title_kodi_host", "");
    }

    public static String getXbmcPassword()
    {
        return Database.getSettingString("key_pref_title_kodi_password");
    }

    public static String getXbmcLogin()
    {
        return Database.getSettingString("key_pref_title_kodi_login");
    }

    /**
     * Returns the test server when one is set, otherwise the current one, and null when neither
     * exists.
     */
    public static ServeurTVH getTVHServer()
    {
        if (Database.currentServerTest != null)
        {
            return Database.currentServerTest;
        }
        return Database.currentServer;
    }

    public static String getTvheadendServer()
    {
        return getTvheadendServer(false);
    }

    public static String getTvheadendServer(boolean bPassword)
    {
        ServeurTVH s = getTVHServer();
        if (s == null)
        {

            return "";
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.activity);
        String identifiants = "";
        if (bPassword)
        {
            if (!s.getLogin().equals(""))
                identifiants = s.getLogin() + ":" + s.getPassword() + "@";
        }
        return "http://" + identifiants + s.getIP() + ":" + s.getPortHttp();
    }

    /**
     * Picks the unit with strict greater-than tests against 1024, 1024² and 1024³. GB and MB keep
     * two decimals, KB is rounded to a whole number, and the byte case prints the double as it is.
     * Examples: 1536 / 1024 = 1.5 rounds to "2" KB; 1,572,864 gives 1.5 MB; exactly 1024 stays in
     * the byte branch and prints as 1024.0.
     */
    public static String formaterPoid(double poid)
    {
        Context context = MainActivity.activity;
        String str;

        if (poid > 1024)
        {
            if (poid > 1024 * 1024)
            {
                if (poid > 1024 * 1024 * 1024)
                {
                    str = (Math.round(poid / 1024.0 / 1024.0 / 1024.0 * 100.0) / 100.0) + " " + context.getString(R.string.gb);
                } else
                {
                    str = Math.round(poid / 1024.0 / 1024.0 * 100) / 100.0 + " " + context.getString(R.string.mb);
                }
            } else
            {
                str = Math.round(poid / 1024.0) + " " + context.getString(R.string.kb);
            }
        } else
        {
            str = poid + " " + context.getString(R.string.bytes);
        }
        return str;
    }

    /**
     * Like formaterPoid, but its smallest unit is KB (everything up to 1 MiB, so 0 prints as "0")
     * and it adds a TB step above 1024⁴. Example: 2,500,000 / 1,048,576 ≈ 2.384, times 100 =
     * 238.4, rounded to 238, divided by 100 = 2.38 MB.
     */
    public static String formaterPoidPrecis(double poid)
    {
        Context context = MainActivity.activity;
        String str;

        if (poid > 1048576)
        {
            if (poid > 1073741824)
            {
                if (poid > 1099511627776.0)
                {
                    str = (Math.round(poid / 1024.0 / 1024.0 / 1024.0 / 1024.0 * 100.0) / 100.0) + " " + context.getString(R.string.tb);
                } else
                {
                    str = (Math.round(poid / 1024.0 / 1024.0 / 1024.0 * 100.0) / 100.0) + " " + context.getString(R.string.gb);
                }
            } else
            {
                str = (Math.round(poid / 1024.0 / 1024.0 * 100.0) / 100.0) + " " + context.getString(R.string.mb);
            }
        } else
        {
            str = Math.round(poid / 1024.0) + " " + context.getString(R.string.kb);
        }
        return str;
    }

    /**
     * Upper-cases the first character using the device locale and leaves the rest unchanged. line
     * must hold at least one character, because substring(0, 1) throws on an empty string.
     */
    public static String capitalize(String line)
    {
        Locale locale = MainActivity.activity.getResources().getConfiguration().locale;
        return line.substring(0, 1).toUpperCase(locale) + line.substring(1);
    }

    /**
     * Renders s as HTML in compact mode. If parsing or setText throws, the raw string is shown
     * instead; the two-argument fromHtml and FROM_HTML_MODE_COMPACT exist from API level 24.
     */
    public static void afficherHtml(TextView tv, String s)
    {
        try
        {
            int flags = Html.FROM_HTML_MODE_COMPACT;
            tv.setText(Html.fromHtml(s, flags));
        } catch (Exception e)
        {
            e.printStackTrace();
            tv.setText(s);
        }
    }

    /**
     * Text color for day labels: black only when the date falls on a Monday, white on every other
     * day.
     */
    public static int getDayTextColor(Date date)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int nDay = cal.get(Calendar.DAY_OF_WEEK);

        if (nDay == Calendar.MONDAY)
        {
            return Color.BLACK;
        } else
        {
            return Color.WHITE;
        }
    }

    /**
     * DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting one covers the seven
     * entries of tabCols. Example: a Wednesday (4) gets tabCols[3], the dark blue.
     */
    public static int getDayBackgroundColor(Date date)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int nDay = cal.get(Calendar.DAY_OF_WEEK);

        return tabCols[nDay - 1];
    }

    /**
     * Runs in order: reclassify upcoming entries, group the finished ones by title, total and sort
     * each group, publish the groups, sort the upcoming and deleted lists, then refresh every open
     * view. Each dialog refresh has its own try, so a missing one does not stop the others. The
     * adapters share a single try, so one failure skips the adapters after it. The final
     * invalidateOptionsMenu sits outside any try and needs MainActivity.activity.
     */
    public static void refreshRecordAdapters()
    {
        log("refreshRecordAdapters");
        int i = 0;

        // Entries that are neither scheduled nor recording move from tabUpcoming to
        // tabEnregistrementsFinished. i-- is needed so the entry that shifts into the removed slot
        // is not skipped.
        for (i = 0; i < tabUpcoming.size(); i++)
        {
            Enregistrement enr = tabUpcoming.get(i);
            // Statuses are compared exactly, so any value other than these two counts as done and
            // is moved. A null status would throw here, outside any try.
            if (enr.status.equals("scheduled")||enr.status.equals("recording"))
            {
            }else
            {
                tabEnregistrementsFinished.add(enr);
                tabUpcoming.remove(enr);
                i--;
            }
        }


        // crée groupes
        ArrayList<GroupeRecords> tabGrps = new ArrayList<GroupeRecords>();
        // Groups are built from all of tabEnregistrementsFinished. This method appends to that
        // list and never clears it.
        for (i = 0; i < tabEnregistrementsFinished.size(); i++)
        {
            Enregistrement enr = tabEnregistrementsFinished.get(i);
            boolean trouve = false;
            // Groups are matched by exact title. A new group is created only when none matches, so
            // titles stay unique and each record joins exactly one group; the cost grows with
            // records times groups.
            for (int j = 0; j < tabGrps.size(); j++)
            {
                GroupeRecords grp = tabGrps.get(j);
                if (grp.strLib.equals(enr.title))
                {
                    grp.tabRecords.add(enr);
                    trouve = true;
                }
            }
            if (!trouve)
            {
                // A group takes its date from the first record with that title met in
                // tabEnregistrementsFinished order.
                GroupeRecords grp = new GroupeRecords(enr.getDateDebut(), enr.title);
                grp.tabRecords.add(enr);
                tabGrps.add(grp);
            }
        }

        // trier groupes
        for (i = 0; i < tabGrps.size(); i++)
        {
            GroupeRecords grp = tabGrps.get(i);
            // Record sizes are summed into a long accumulator; trierRecords then orders the
            // records inside the group.
            long taille = 0l;
            for (int j = 0; j < grp.tabRecords.size(); j++)
            {
                taille += grp.tabRecords.get(j).dataSize;
            }
            grp.totalSize = taille;
            grp.trierRecords();
        }
        // Groups are ordered with GrpComparator in its date mode before they replace the published
        // list.
        Collections.sort(tabGrps, new GrpComparator(GrpComparator.GRP_COMP_DATE));

        // The existing list is cleared and refilled rather than reassigned, so adapters holding
        // tabGroupesRecords keep the same object and show the new content after
        // notifyDataSetChanged.
        tabGroupesRecords.clear();
        tabGroupesRecords.addAll(tabGrps);

        // Upcoming entries are sorted with the default EnrComparator, and deleted ones with
        // EnrComparator(false).
        Collections.sort(tabUpcoming, new EnrComparator());
        Collections.sort(tabEnregistrementsDeleted, new EnrComparator(false));

        try
        {
            if (DialogFragmentProperties.dialogFragmentProperties != null)
            {
                DialogFragmentProperties.dialogFragmentProperties.refresh();
            }
        } catch (Exception e)
        {

        }
        try
        {
            if (DialogFragmentRecordingProperties.dialogFragmentProperties != null)
            {
                DialogFragmentRecordingProperties.dialogFragmentProperties.refresh();
            }
        } catch (Exception e)
        {

        }
        try
        {
            if (DialogFragmentAutorec.dialogFragmentProperties != null)
            {
                DialogFragmentAutorec.dialogFragmentProperties.refresh();
            }
        } catch (Exception e)
        {

        }
        try
        {
            if (DialogFragmentTimeSchedule.dialogFragmentProperties != null)
            {
                DialogFragmentTimeSchedule.dialogFragmentProperties.refresh();
            }
        } catch (Exception e)
        {

        }
        try
        {
            MainActivity.activity.recordingsFragment.mSectionsPagerAdapter.fragFinished.appliquerTri();
        } catch (Exception e)
        {

        }
        try
        {
            MainActivity.activity.fragmentSearch.adapter.notifyDataSetChanged();
        } catch (Exception e)
        {

        }


        try
        {
            if (MainActivity.m_grpAdapter != null)
            {
                MainActivity.m_grpAdapter.notifyDataSetChanged();
            }
            if (MainActivity.m_enregistrementsAdapter != null)
            {
                MainActivity.m_enregistrementsAdapter.notifyDataSetChanged();
            }
            if (MainActivity.m_deletedAdapter != null)
            {
                MainActivity.m_deletedAdapter.notifyDataSetChanged();
            }
            if (MainActivity.m_upcomingAdapter != null)
            {
                MainActivity.m_upcomingAdapter.notifyDataSetChanged();
            }
            if (MainActivity.m_autorecAdapter != null)
            {
                MainActivity.m_autorecAdapter.notifyDataSetChanged();
                // After the notify, the list view is invalidated so it redraws. This goes through
                // recordingsFragment, and if that is absent the catch also skips the adapters
                // after it.
                MainActivity.activity.recordingsFragment.m_listeAutorec.invalidate();
            }
            if (MainActivity.m_timeScheduleAdapter != null)
            {
                MainActivity.m_timeScheduleAdapter.notifyDataSetChanged();
                MainActivity.activity.recordingsFragment.m_listeTimeSchedule.invalidate();
            }
            if (MainActivity.m_subsAdapter != null)
            {
                MainActivity.m_subsAdapter.notifyDataSetChanged();
            }
        } catch (Exception e)
        {

        }

        MainActivity.activity.invalidateOptionsMenu();
    }

    /**
     * Posts a grid query sorted by service name, descending, for up to 100000 rows from offset 0,
     * and copies only the keys present in each entry into a Service. A null reply yields an empty
     * list. A failure on any single entry is rethrown, so the call returns either the whole list
     * or an exception, never a partial list.
     */
    public ArrayList<Service> chargerServices() throws Exception
    {
        ArrayList<Service> tab = new ArrayList<Service>();
        try
        {

            HashMap<String, String> mapParametres = new HashMap<String, String>();
            mapParametres.put("dir", "DESC"); // POST
            mapParametres.put("limit", "100000"); // POST
            mapParametres.put("sort", "svcname"); // POST
            mapParametres.put("start", "0"); // POST
            // The limit is sent both in the query string and as a POST field.
            JSONObject jdata = TvController.poster("api/mpegts/service/grid?limit=100000", mapParametres);

            if (jdata == null)
                return tab;

            JSONArray entries = jdata.getJSONArray("entries");
            log("SUBSCRIPTIONS "+entries.length() + " subscriptions loaded");

            for (int i = 0; i < entries.length(); i++)
            {
                Service c = new Service();
                try
                {
                    JSONObject o = entries.getJSONObject(i);
                    if (o.has("multiplex")) c.multiplex = o.getString("multiplex");
                    if (o.has("multiplex_uuid")) c.multiplex_uuid = o.getString("multiplex_uuid");
                    if (o.has("svcname")) c.svcname = o.getString("svcname");
                    if (o.has("uuid")) c.uuid = o.getString("uuid");
                    if (o.has("network")) c.network = o.getString("network");
                    if (o.has("channel"))
                    {
                        // The "channel" key holds an array; every element is appended to c.channel
                        // as a string.
                        JSONArray channels = o.getJSONArray("channel");
                        for (int j = 0; j < channels.length(); j++)
                        {
                            c.channel.add(channels.getString(j));
                        }
                    }

                    log("SERVICES " + c.svcname);
                    tab.add(c);
                } catch (Exception e)
                {
                    e.printStackTrace();
                    throw e;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }

        log("SERVICES LOADED" + tab.size() + " services");
        return tab;
    }

    /**
     * Same pattern as chargerServices but with no POST parameters: a null reply gives an empty
     * list, and any bad entry aborts the whole load with its exception. Numeric fields are read
     * with getInt.
     */
    public ArrayList<Subscription> chargerSubscriptions() throws Exception
    {
        ArrayList<Subscription> tab = new ArrayList<Subscription>();
        try
        {

            HashMap<String, String> mapParametres = null;
            JSONObject jdata = TvController.poster("api/status/subscriptions", mapParametres);

            if (jdata != null)
            {
                JSONArray entries = jdata.getJSONArray("entries");
                log("SUBSCRIPTIONS "+entries.length() + " subscriptions loaded");

                for (int i = 0; i < entries.length(); i++)
                {
                    Subscription c = new Subscription();
                    try
                    {
                        JSONObject o = entries.getJSONObject(i);
                        if (o.has("id")) c.id = o.getInt("id");
                        if (o.has("start")) c.start = o.getInt("start");
                        if (o.has("errors")) c.errors = o.getInt("errors");
                        if (o.has("state")) c.state = o.getString("state");
                        if (o.has("title")) c.title = o.getString("title");
                        if (o.has("channel")) c.channel = o.getString("channel");
                        if (o.has("service")) c.service = o.getString("service");
                        if (o.has("hostname")) c.hostname = o.getString("hostname");

                        log("SUBSCRIPTIONS " + c.title+", "+c.channel+", "+c.state+" , "+c.service);
                        tab.add(c);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        throw e;
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }

        return tab;
    }

    /**
     * Linear lookups in tabDVRConfigs by uuid or by name using equals, returning the first match
     * or null. An entry whose uuid or name is null makes the comparison throw.
     */
    public DVRConfig getDVRConfigFromId(String _id)
    {
        for (int i = 0; i < tabDVRConfigs.size(); i++)
        {
            if (tabDVRConfigs.get(i).uuid.equals(_id))
                return tabDVRConfigs.get(i);
        }
        return null;
    }

    public DVRConfig getDVRConfigFromName(String _name)
    {
        for (int i = 0; i < tabDVRConfigs.size(); i++)
        {
            if (tabDVRConfigs.get(i).name.equals(_name))
                return tabDVRConfigs.get(i);
        }
        return null;
    }


    public static ArrayList<TVHTag> tabChannelTags = new ArrayList<TVHTag>();
    public static boolean bChannelTagsLoaded = false;

    /**
     * The tag settings are stored per server under the current server's uuid plus a suffix, so
     * each server keeps its own selection and logic. When currentServer is null the resulting
     * exception is caught: readers return "" or false, and writers store nothing.
     */
    public static String TagsGetMyTags()
    {
        try
        {
            return getSettingString(currentServer.getUuid() + "_channel_tags");
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }

    public static void TagsSetMyTags(String tags)
    {
        try
        {
            setSetting(currentServer.getUuid() + "_channel_tags", tags);
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void TagsSetMyTagsLogic(String logique)
    {
        try
        {
            setSetting(currentServer.getUuid() + "_channel_tags_logic", logique);
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Only the exact string "OR" selects OR mode. Any other value, including an unset key, means
     * AND mode in traiterChaines.
     */
    public static boolean isTagLogicOR()
    {
        try
        {
            return getSettingString(currentServer.getUuid() + "_channel_tags_logic").equals("OR");
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The selection is stored as tag ids in decimal, separated by commas, and the setting is read
     * and split again on every call. Example: with "3,12" stored, isTagOn(12) is true and
     * isTagOn(1) is false, because whole tokens are compared.
     */
    public static boolean isTagOn(int tag)
    {
        try
        {
            String[] tabtags = getSettingString(currentServer.getUuid() + "_channel_tags").split(",");
            for (int i = 0; i < tabtags.length; i++)
            {
                if (tabtags[i].equals("" + tag))
                    return true;
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Walks tabEPGGenre in order, keeping the last name whose code is at most id and returning at
     * the first larger code. The result is the nearest lower code only if the list is in ascending
     * code order. Example: codes 16, 32, 48 and id 35 give 16 and then 32, and 48 ends the walk
     * with 32's name. An id below every code, or an empty list, returns "". The first loop only
     * logs the table.
     */
    public String getGenreNameFromId(int id)
    {
        log("getGenreNameFromId( "+id+" )");
        String strGenre = "";


        for (int i = 0; i < tabEPGGenre.size(); i++)
        {
            EPGGenre g = tabEPGGenre.get(i);
            log("GENRE: "+g.code+" - "+g.name);
        }


        for (int i = 0; i < tabEPGGenre.size(); i++)
        {
            EPGGenre g = tabEPGGenre.get(i);
            if (g.code <= id)
            {
                strGenre = g.name;
            }
            if (g.code > id)
            {
                return strGenre;
            }
        }
        return strGenre;
    }

    /**
     * Rebuilds tabChaines in tabChainesFull order. With no known tag selected every channel is
     * kept; otherwise OR mode keeps channels carrying any selected tag, and AND mode keeps
     * channels carrying all of them. Disabled channels are then dropped. Example in AND mode with
     * 3 and 12 selected: a channel tagged [3, 12, 20] passes, and one tagged [3] does not.
     */
    public void traiterChaines()
    {
        tabChaines.clear();

        // Only tags listed in tabChannelTags count here, so a stored id with no matching TVHTag
        // does not switch filtering on.
        boolean bAtLeastOneTagSelected = false;
        for (int i = 0; i < tabChannelTags.size(); i++)
        {
            if (isTagOn(tabChannelTags.get(i).tagId))
                bAtLeastOneTagSelected = true;
        }

        if (isTagLogicOR())
        { // MODE OU -> si un tag suffit pour etre accepté
            for (int j = 0; j < tabChainesFull.size(); j++)
            {
                Chaine chaine = tabChainesFull.get(j);
                boolean bOk = false;

                for (int k = 0; k < chaine.tabTags.size(); k++)
                {
                    int tag = chaine.tabTags.get(k);
                    if (isTagOn(tag))
                    {
                        bOk = true;
                        break;
                    }
                }

                if (bOk || !bAtLeastOneTagSelected)
                {
                    tabChaines.add(chaine);
                }
            }
        } else
        { // MODE ET -> il faut qu'un chaine ait au moins les tags selectionnés
            for (int j = 0; j < tabChainesFull.size(); j++)
            {
                Chaine chaine = tabChainesFull.get(j);
                boolean bOk = true;

                for (int i = 0; i < tabChannelTags.size(); i++)
                {
                    TVHTag tag = tabChannelTags.get(i);

                    if (isTagOn(tag.tagId))
                    { // tag selectionné
                        boolean bOkPourCeTag = false;
                        for (int k = 0; k < chaine.tabTags.size(); k++)
                        {
                            if (chaine.tabTags.get(k) == tag.tagId)
                            {       // il a le tag
                                bOkPourCeTag = true;
                                break;
                            }
                        }
                        if (!bOkPourCeTag)
                        {   // il n'a pas le tag
                            bOk = false;
                            break;
                        }
                    }
                }

                if (bOk || !bAtLeastOneTagSelected)
                {
                    tabChaines.add(chaine);
                }
            }
        }


        // supprimer les chaines inacives
        for (int j = 0; j < tabChaines.size(); j++)
        {
            Chaine chaine = tabChaines.get(j);

            // The index steps back after each removal so that the channel shifting into slot j is
            // checked as well.
            if (!chaine.enabled)
            {
                tabChaines.remove(chaine);
                j--;
            }
        }

        log("traiterChaines - " + tabChaines.size() + " / " + tabChainesFull.size() + " " + tabChannelTags.size());
    }

    /**
     * Does not fill tabSources itself; it only starts the request through
     * XBMCApiHelper.GetSources.
     */
    public void chargerSources()
    {
        log("SOURCES Loading...");
        XBMCApiHelper helper = new XBMCApiHelper();
        helper.GetSources();
    }

    /**
     * Maps a few French and Spanish state words to English whatever the app language. Matching
     * ignores the case of the input, and any other string comes back unchanged in its original
     * case. Example: "En Cours" gives "Running".
     */
    public static String translateToEnglish(String s)
    {
        String strLng = getLangageAppli();

        {
            String str = s.toLowerCase();
            if (str.equals("en cours"))
                return "Running";
            if (str.equals("en test"))
                return "Testing";
            if (str.equals("en attente"))
                return "Idle";
            if (str.equals("mauvais"))
                return "Bad";

            if (str.equals("funcionando"))
                return "Running";
            if (str.equals("pruebas"))
                return "Testing";
            if (str.equals("en espera"))
                return "Idle";
            if (str.equals("mal"))
                return "Bad";
        }
        return s;
    }

    /**
     * Language of the app's configured locale, or "en" when reading it throws, for instance while
     * MainActivity.activity is null.
     */
    public static String getLangageAppli()
    {
        try
        {
            return MainActivity.activity.getResources().getConfiguration().locale.getLanguage();
        } catch (Exception e)
        {
            return "en";
        }
    }

    /**
     * Reads the first entry of the configuration's locale list (API level 24), lower-cased, and
     * falls back to "en" when that entry is null. The activity itself is dereferenced outside the
     * try.
     */
    public static String getLanguageCode()
    {
        Locale locale = MainActivity.activity.getResources().getConfiguration().getLocales().get(0);
        String langue = "en";
        try
        {
            if (locale != null)
            {
                langue = locale.getLanguage();
            }
        } catch (Exception e)
        {

        }
        return langue.toLowerCase();
    }

    /**
     * English input is only capitalised through MainActivity.ucfirst. For French and Spanish, a
     * lookup on the lower-cased text replaces known status phrases, and anything unmatched, like
     * every other language, also falls through to ucfirst. Example: "Completed OK" with French
     * gives "Enregistrement réussi".
     */
    public static String translate(String s)
    {
        // settings language
        String strLng = getLanguageCode();

        if (strLng.equals("en"))
        {
            return MainActivity.ucfirst(s);
        }
        {
            String str = s.toLowerCase();

            if (strLng.equals("fr"))
            {
                if (str.equals("source deleted"))
                    return "Source supprimée";
                if (str.equals("aborted by user"))
                    return "Stoppé par l'utilisateur";
                if (str.equals("missed"))
                    return "Manqué";
                if (str.equals("scheduled"))
                    return "Programmé";
                if (str.equals("scheduled for recording"))
                    return "Programmé";
                if (str.equals("completed ok"))
                    return "Enregistrement réussi";
                if (str.equals("completed"))
                    return "Enregistrement terminé";
                if (str.equals("waiting for stream"))
                    return "En attente de flux";
                if (str.equals("waiting for program start"))
                    return "Attente du début";
                if (str.equals("running"))
                    return "En cours d'enregistrement";
                if (str.equals("recording"))
                    return "En cours d'enregistrement";
                if (str.equals("time missed"))
                    return "Heure manquée";
                if (str.equals("file missing"))
                    return "Fichier absent";
                if (str.equals("too many data errors"))
                    return "Trop d'erreurs";
                if (str.equals("subscription overridden"))
                    return "Tuner réquisitionné";
                if (str.equals("waiting for epg running flag"))
                    return "Attente EPG";
                if (str.equals("not enough disk space"))
                    return "Disque plein";
            }

            if (strLng.equals("es"))
            {
                if (str.equals("source deleted"))
                    return "Fuente eliminada";
                if (str.equals("aborted by user"))
                    return "Estopado por el usario";
                if (str.equals("scheduled"))
                    return "Programado";
                if (str.equals("scheduled for recording"))
                    return "Programado";
                if (str.equals("completed ok"))
                    return "Grabacion lograda";
                if (str.equals("completed"))
                    return "Grabacion terminada";
                if (str.equals("waiting for stream"))
                    return "Esperando";
                if (str.equals("waiting for program start"))
                    return "Esperando principe";
                if (str.equals("running"))
                    return "Grabando";
                if (str.equals("recording"))
                    return "Grabando";
                if (str.equals("time missed"))
                    return "Hora pasada";
                if (str.equals("file missing"))
                    return "Falta el ficado";
                if (str.equals("too many data errors"))
                    return "Demasiados errores";
                if (str.equals("subscription overridden"))
                    return "Subscription overridden";
                if (str.equals("waiting for epg running flag"))
                    return "Esperando por Guía funcionando con la característica";
                if (str.equals("not enough disk space"))
                    return "Disco lleno";
            }
        }

        return MainActivity.ucfirst(s);
    }



    /**
     * Synchronized on the Database instance, so two calls on the same object do not overlap, while
     * the static lists stay shared with other code. It makes two passes over tabChaines times
     * tabEPG: the first finds the programme airing now on each channel, the second flags evening
     * entries. Any exception is printed and ends the method, which can leave the temporary lists
     * partly filled.
     */
    public synchronized void RemplirEncemoment()
    {
        log("RemplirEncemoment()");

        try
        {
            Calendar calNow = Calendar.getInstance();
            Calendar calDebut = Calendar.getInstance();
            Calendar calFin = Calendar.getInstance();

            java.util.Date dateTmpDebut = new java.util.Date();
            java.util.Date dateTmpFin = new java.util.Date();

            // A new list object on every call, so a reference taken earlier keeps the previous
            // content.
            tabEnCeMomentTmp = new ArrayList<EpgElem>();
            for (int nChaine = 0; nChaine < tabChaines.size(); nChaine++)
            {
                Chaine chaine = tabChaines.get(nChaine);
                for (int i = 0; i < tabEPG.size(); i++)
                {
                    EpgElem epg = tabEPG.get(i);

                    if (epg.channelid == chaine.chid)
                    {
                        dateTmpDebut.setTime(epg.start * 1000L);
                        dateTmpFin.setTime(epg.end * 1000L);
                        calDebut.setTime(dateTmpDebut);
                        calFin.setTime(dateTmpFin);
                        // after and before are strict, so a programme whose start or end equals
                        // the current instant is not picked. Only the first airing entry per
                        // channel is kept. Its next is the first later entry in tabEPG on the same
                        // channel, so tabEPG must be in time order per channel for that to be the
                        // following programme.
                        if (calNow.after(calDebut) && calNow.before(calFin))
                        { // cette emission passe maintenant
                            epg.next = null;
                            tabEnCeMomentTmp.add(epg);
                            for (int j = i + 1; j < tabEPG.size(); j++)
                            {
                                EpgElem epgSuivante = tabEPG.get(j);

                                if (epgSuivante.channelid == chaine.chid)
                                {
                                    epg.next = epgSuivante;
                                    break;
                                }
                            }
                            break;
                        }
                    }
                }
            }

            // charger TABSOIREE
            {
                // The target time is 20:55, while seconds and milliseconds stay those of the
                // current moment. For each entry the target is moved to the entry's day of year,
                // so every day's 20:55 is tested, not only today's.
                Calendar calCeSoir = Calendar.getInstance();
                calCeSoir.set(Calendar.HOUR_OF_DAY, 20);
                calCeSoir.set(Calendar.MINUTE, 55);
                int jourAjd = calCeSoir.get(Calendar.DAY_OF_YEAR);
                tabSoireeTmp.clear();

                for (int nChaine = 0; nChaine < tabChaines.size(); nChaine++)
                {
                    Chaine chaine = tabChaines.get(nChaine);

                    for (int i = 0; i < tabEPG.size(); i++)
                    {
                        EpgElem epg = tabEPG.get(i);

                        if (epg.channelid == chaine.chid)
                        {
                            java.util.Date date = new Date(epg.start * 1000L);
                            Calendar calCeSoirEntry = Calendar.getInstance();
                            calCeSoirEntry.setTime(date);
                            calCeSoir.set(Calendar.DAY_OF_YEAR, calCeSoirEntry.get(Calendar.DAY_OF_YEAR));

                            // Distance in whole minutes, using integer division, between the
                            // entry's start and 20:55 on its day; up to 30 accepts starts from
                            // 20:25 to 21:25. Example: a start at 21:10 is 15 minutes away and
                            // passes, one at 21:30 is 35 away and fails.
                            long lDiff = Math.abs(calCeSoir.getTimeInMillis() - calCeSoirEntry.getTimeInMillis());
                            lDiff /= 1000;
                            lDiff /= 60;
                            if (lDiff <= 30)
                            { // 20h25 à 21h25min

                                // Integer division by 60, so with duration in seconds, 2400 or
                                // more qualifies, e.g. a 45-minute programme at 2700 gives 45.
                                if (epg.duration / 60 >= 40)
                                { // 40 min de duree minimun

                                    // Every qualifying entry is flagged bIsPrimeTime, whatever its
                                    // day, but only entries on today's day of year go into
                                    // tabSoireeTmp.
                                    if (jourAjd == calCeSoirEntry.get(Calendar.DAY_OF_YEAR))
                                    {
                                        tabSoireeTmp.add(epg);
                                    }

                                    epg.bIsPrimeTime = true;

                                    if (!epg.image.equals(""))
                                    {
                                        if (!epg.bImageLoaded)
                                        {
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the cached logo file when it exists and stores two scaled copies whose longer side
     * is 200 and 100 pixels, keeping the aspect ratio. Example: 400×300 has ratio 0.75 and gives
     * 200×150 and 100×75; a square gives 200×200 and 100×100. A missing or undecodable file leaves
     * the channel's bitmaps as they were.
     */
    public static void traiterLogoChaine(Chaine c)
    { // Chargement du logo dans les formats large et moyen
        File fLogo = new File(c.getCheminLogo());
        if (c.channelName.startsWith("Comédie") )
        {
            Log.d("ess", "ess");
        }
        if (fLogo.exists())
        {
            try
            {
                long length = new File(fLogo.getAbsolutePath()).length();
                Bitmap bmp = BitmapFactory.decodeFile(fLogo.getAbsolutePath());
                if (bmp != null)
                {
                    double ratio = bmp.getHeight() / (double)bmp.getWidth();
                    int tailleGrand = 200;
                    int taillePetit = 100;

                    int newWidth = tailleGrand;
                    int newHeight = (int) (ratio * tailleGrand);

                    int newWidthSmall = taillePetit;
                    int newHeightSmall = (int) (ratio * taillePetit);

                    // For portrait images the height becomes the fixed side and the width is
                    // divided by the ratio. Example: 300×600 has ratio 2 and gives 100×200 and
                    // 50×100.
                    if (ratio > 1)
                    {
                        newHeightSmall = taillePetit;
                        newWidthSmall = (int) (taillePetit / ratio);
                        newHeight = tailleGrand;
                        newWidth = (int) (tailleGrand / ratio);
                    }

                    c.bmpLogo = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, true);
                    c.bmpLogoSmall = Bitmap.createScaledBitmap(bmp, newWidthSmall, newHeightSmall, true);
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes the logo files and clears both bitmaps, but only for channels in the filtered
     * tabChaines; channels left out by traiterChaines keep theirs.
     */
    public void logosSupprimer()
    {
        for (int i = 0; i < tabChaines.size(); i++)
        {
            final Chaine c = tabChaines.get(i);
            File f = new File(c.getCheminLogo());
            if (f.exists())
            {
                f.delete();
            }
            c.bmpLogo = null;
            c.bmpLogoSmall = null;
        }
    }

    public static Bitmap getLogoFromChannelName(String strChannelName)
    {
        return getLogoFromChannelName(strChannelName, 0);
    }

    /**
     * Returns the logo of the first channel in tabChaines with exactly that name: type 0 gives the
     * large logo and 1 the small one. With any other type a match returns nothing, the loop goes
     * on, and the result is null.
     */
    public static Bitmap getLogoFromChannelName(String strChannelName, int type)
    {
        for (Chaine c : tabChaines)
        {
            if (c.channelName.equals(strChannelName))
            {
                if (type == 0)
                    return c.bmpLogo;
                if (type == 1)
                    return c.bmpLogoSmall;
            }
        }
        return null;
    }

    public static Bitmap getLogoFromChannelId(int id)
    {
        return getLogoFromChannelId(id, 0);
    }

    /**
     * Same selection as the lookup by name, but matched on chid over tabChainesFull, so logos of
     * channels filtered out of tabChaines are found too.
     */
    public static Bitmap getLogoFromChannelId(int id, int type)
    {
        for (Chaine c : tabChainesFull)
        {
            if (c.chid == id)
            {
                if (type == 0)
                    return c.bmpLogo;
                if (type == 1)
                    return c.bmpLogoSmall;
            }
        }
        return null;
    }

    public static Chaine getChannelFromId(int id)
    {
        for (Chaine c : tabChainesFull)
        {
            if (c.chid == id)
            {
                return c;
            }
        }
        return null;
    }

    /**
     * Returns -1 when no channel in tabChainesFull has exactly that name.
     */
    public static int getIdFromChannelName(String strChannelName)
    {
        for (Chaine c : tabChainesFull)
        {
            if (c.channelName.equals(strChannelName))
            {
                return c.chid;
            }
        }
        return -1;
    }

    /**
     * Returns "" when the entry has no linked recording; isEpgRecording compares the result with
     * "scheduled" and "recording".
     */
    public static String getRecordingStatusFromEpg(EpgElem epg)
    {
        Enregistrement r = getRecordingFromEpg(epg);
        if (r != null)
        {
            return r.status;
        }
        return "";
    }

    /**
     * Scans tabEPG, skipping null slots, then falls back to TvController.epg when its id matches,
     * and returns null otherwise.
     */
    public static EpgElem getEpgElemFromId(long id)
    {
        for (int i = 0; i < tabEPG.size(); i++)
        {
            EpgElem epgElem = tabEPG.get(i);
            if (epgElem != null && epgElem.id == id)
            {
                return epgElem;
            }
        }
        if (TvController.epg!=null && id==TvController.epg.id)
            return TvController.epg;
        return null;
    }

    public static Service getServiceFromId(String _id)
    {
        for (int i = 0; i < tabServices.size(); i++)
        {
            Service s = tabServices.get(i);
            if (s.uuid.equals(_id))
            {
                return s;
            }
        }
        return null;
    }

    public static TVHTag getTagFromId(int _id)
    {
        for (int i = 0; i < tabChannelTags.size(); i++)
        {
            TVHTag tag = tabChannelTags.get(i);
            if (tag.tagId == _id)
            {
                return tag;
            }
        }
        return null;
    }

    /**
     * Searches finished, then upcoming, then deleted recordings and returns the first id match.
     * Unlike the two dvrId lookups below, it includes the deleted list and also accepts ids of
     * zero or below.
     */
    public static Enregistrement getRecordingFromId(int id)
    {log("getRecordingFromId("+id+")");
        for (int i = 0; i < tabEnregistrementsFinished.size(); i++)
        {
            Enregistrement enr = tabEnregistrementsFinished.get(i);
            if (enr.id==id)
            {
                return enr;
            }
        }
        for (int i = 0; i < tabUpcoming.size(); i++)
        {
            Enregistrement enr = tabUpcoming.get(i);
            if (enr.id==id)
            {
                return enr;
            }
        }
        for (int i = 0; i < tabEnregistrementsDeleted.size(); i++)
        {
            Enregistrement enr = tabEnregistrementsDeleted.get(i);
            if (enr.id==id)
            {
                return enr;
            }
        }
        log("getRecordingFromId("+id+")=Not Found");
        return null;
    }

    public static Autorec getAutorecFromId(String id)
    {
        for (int i = 0; i < tabAutorec.size(); i++)
        {
            Autorec autorec = tabAutorec.get(i);
            if (autorec.id.equals(id))
            {
                return autorec;
            }
        }
        return null;
    }

    public static TimeSchedule getTimeScheduleFromId(String id)
    {
        for (int i = 0; i < tabTimeSchedule.size(); i++)
        {
            TimeSchedule timeSchedule = tabTimeSchedule.get(i);
            if (timeSchedule.id.equals(id))
            {
                return timeSchedule;
            }
        }
        return null;
    }

    /**
     * Follows the entry's dvrId into the finished and then the upcoming recordings; deleted ones
     * are not searched. A dvrId of zero or below means no recording and returns null without
     * scanning.
     */
    public static Enregistrement getRecordingFromEpg(EpgElem epg)
    {
        if (epg==null)
            return null;
        if (epg.dvrId <= 0)
        {
            return null;
        }
        for (int i = 0; i < tabEnregistrementsFinished.size(); i++)
        {
            Enregistrement enr = tabEnregistrementsFinished.get(i);
            if (enr.id == epg.dvrId)
            {
                return enr;
            }
        }
        for (int i = 0; i < tabUpcoming.size(); i++)
        {
            Enregistrement enr = tabUpcoming.get(i);
            if (enr.id == epg.dvrId)
            {
                return enr;
            }
        }
        return null;
    }

    public static Enregistrement getRecordingFromDvrId(int id)
    {
        if (id <= 0)
        {
            return null;
        }
        for (int i = 0; i < tabEnregistrementsFinished.size(); i++)
        {
            Enregistrement enr = tabEnregistrementsFinished.get(i);
            if (enr.id == id)
            {
                return enr;
            }
        }
        for (int i = 0; i < tabUpcoming.size(); i++)
        {
            Enregistrement enr = tabUpcoming.get(i);
            if (enr.id == id)
            {
                return enr;
            }
        }
        return null;
    }

    /**
     * True only for a linked recording whose status is exactly "scheduled" or "recording"; an
     * entry with no link yields "" and therefore false.
     */
    public static boolean isEpgRecording(EpgElem epgElem)
    {
        String status = getRecordingStatusFromEpg(epgElem);
        return status.equals("scheduled") || status.equals("recording");
    }

    // enregistrer
    public boolean enregistrerEpg(String configUuid, int eventId)
    {
        // Posts config_uuid and event_id to create a recording from a guide event, and returns
        // false on any exception. A null reply also ends in the catch, because jdata.length()
        // throws, so true means a non-null reply came back.
        log("Tentative d'ENREGISTREMENT id=" + eventId + " DVRCONF=" + configUuid);

        try
        {
            HashMap<String, String> mapParametres = new HashMap<String, String>
                    ();
            mapParametres.put("config_uuid", configUuid); // POST
            mapParametres.put("event_id", eventId + ""); // POST

            JSONObject jdata = TvController.poster("api/dvr/entry/create_by_event", mapParametres);

            log("Enregistrement OK ("+jdata.length()+" objets)");

        } catch (Exception e)
        {
            err(e);
            return false;
        }

        return true;
    }

    /**
     * Ignored until MainActivity.bInitDone is set; after that the requested date is passed on to
     * ThreadDownloadEPG.
     */
    public static void demanderChargerEPG(long ndate)
    {
        if (!MainActivity.bInitDone)
            return;
        ThreadDownloadEPG.demanderChargerEPG(ndate);
    }


    public boolean EnregistrerAddrec(Addrec addrec)
    { // Date format: MM/JJ/YYYY

        // Escapes the title for the JSON built by hand below. Backslashes are doubled first, then
        // each double quote gets a backslash in front, so the backslashes added for quotes are not
        // doubled again. Example: a"b\c becomes a\"b\\c.
        String title = addrec.title.replaceAll("\\\\", "\\\\\\\\");
        title = title.replaceAll("\\\"", "\\\\\"");


        HashMap<String, String> mapParametres = new HashMap<String, String>();


        Date dateStart = null;
        Date dateStop = null;
        // Parsed in the device's default locale and time zone.
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        // A date or time that does not parse gives no recording, and false.
        try
        {
            dateStart = format.parse(addrec.date + " " + addrec.starttime);
        } catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        try
        {
            dateStop = format.parse(addrec.date + " " + addrec.stoptime);
        } catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        try
        {
            // A stop time earlier than the start on the same date is moved one day later. Example:
            // start 23:30 and stop 00:45 give a stop at 00:45 the next day, 75 minutes after the
            // start. Equal times are left as they are.
            if (dateStop.before(dateStart))
            { // heure de fin dans le lendemain
                Calendar c = Calendar.getInstance();
                c.setTime(dateStop);
                c.add(Calendar.DAY_OF_MONTH, 1);
                dateStop = c.getTime();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }


        log("ADDREC FROM " + addrec.date + " " + addrec.starttime + " TO " + addrec.date + " " + addrec.stoptime);
        String conf = "{\"disp_title\":\"" + title + "\"";
        // Times are sent as whole seconds since the epoch, truncated by the integer division.
        conf += ",\"start\":" + dateStart.getTime() / 1000;
        conf += ",\"start_extra\":1";
        conf += ",\"stop\":" + dateStop.getTime() / 1000;
        conf += ",\"stop_extra\":1";
        conf += ",\"channel\":\"" + addrec.channeluuid + "\"";
        conf += ",\"config_name\":\"\"";
        conf += ",\"comment\":\"\"";
        conf += "}";

        log("ADDREC CONF=" + conf);

        // The whole entry is sent as a single JSON string in the "conf" field. The reply is not
        // checked; only a failed call returns false.
        mapParametres.put("conf", conf);

        try
        {
            JSONObject jdata = TvController.poster("api/dvr/entry/create", mapParametres);
        } catch (Exception e)
        {
            return false;
        }
        return true;
    }

    /**
     * Sets the log tag, loads the stored servers, picks the one flagged current and publishes this
     * instance in db. ServersGetCurrent reloads the list itself, so the stored servers are read
     * twice.
     */
    public Database()
    {
        tagLog = "zapette";
        if (MainActivity.activity != null)
            tagLog = MainActivity.activity.getString(R.string.app_name);

        ServersCharger();
        currentServer = ServersGetCurrent();

        db = this;
    }

    /**
     * Holds the most recently constructed Database.
     */
    public static Database db = null;

    /**
     * Reads an asset into a String using the platform default charset, with the buffer size taken
     * from available(). Returns "" after logging if opening or reading throws.
     */
    public static String chargerAsset(String nom)
    {
        try
        {
            AssetManager assetManager = MainActivity.activity.getAssets();
            InputStream inputStream = null;
            inputStream = assetManager.open(nom);
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();

            return new String(buffer);
        }catch(Exception e)
        {
            err(e);
            return "";
        }
    }

    /**
     * Builds a JSON request by hand from the device id, app language and stored order id, and
     * sends it as "billing_verify" through ZapetteCrypto.queryZapetteServer; a failure there
     * becomes a RuntimeException with a localised message. The reply counts as paid only when it
     * has no "error" key, "active" is true and its "datenow" lies within 28 hours of the device
     * clock. In that case setPaid(true, true, 0) is called and true returned; every other outcome
     * returns false.
     */
    public Boolean verifierStatutAchat()
    {
        JSONObject jobj=null;
        try
        {
            final LazySodiumAndroid lazySodium = MainActivity.lazySodium;
            String str="{\"devcode\":\""+MainActivity.activity.device_unique_id+"\"";
            str+=", \"lng\":\""+getLangageAppli()+"\"";
            str+=", \"orderId\":\""+getSettingString(ZAP_SETTING_ORDERID)+"\"";
            str+="}";

            log("billing", str);

            jobj = ZapetteCrypto.queryZapetteServer("billing_verify", str);
            log("billing", jobj != null ? jobj.toString() : "");
        }catch (Exception e)
        {
            throw new RuntimeException(
                    MainActivity.activity.getString(R.string.family_error_status_verification) + " (" + e.getMessage() + ")");
        }
        try
        {
            if (jobj!=null)
            {
                if (jobj.has("error"))
                {
                    String strError = jobj.getString("error");
                }else if (jobj.has("active") && jobj.getBoolean("active"))
                {
                    JSONObject datenow=jobj.getJSONObject("datenow");
                    String strDate=datenow.getString("date");
                    SimpleDateFormat formater=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    java.util.Date date=formater.parse(strDate);
                    Calendar calDateServer=Calendar.getInstance();
                    calDateServer.setTime(date);
                    Calendar calDateNow=Calendar.getInstance();

                    log("billing", datenow.toString());
                    log("billing", formater.format(calDateServer.getTime()));
                    // The absolute difference lets either clock be ahead. The limit is 1000 × 3600
                    // × 28 = 100,800,000 ms: a server 10 hours off gives 36,000,000 ms and passes,
                    // while 30 hours gives 108,000,000 ms and fails.
                    long diff=Math.abs(calDateNow.getTimeInMillis()-calDateServer.getTimeInMillis());
                    log("billing", "DIFFERENCE="+diff+" (MAX authorized: "+(1000l*3600*28)+")");

                    if (diff <  (1000l*3600*28) )
                    { // 28 heures de tolerance
                        MainActivity.activity.setPaid(true, true, 0);
                        return true;
                    }
                }
            }
        }catch (Exception e)
        {
            err(e);
        }


        return false;
    }

    public static int nEpg=0;
    public static int nEpgPas=300;

    public static boolean bEPGLoading=false;
}
