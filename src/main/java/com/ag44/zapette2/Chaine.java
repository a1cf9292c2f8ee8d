/*
 * Holds one TV channel's number, name, icon and event bookkeeping, plus its decoded logo bitmaps.
 * The constructor sets the numbers and id to -1 to mean unset and starts both lists empty. The two
 * helpers build a display label and a cache file path for the logo from the channel name and the
 * current server.
 */
package com.ag44.zapette2;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class Chaine {
    public String channelName;
    public int channelNumber;
    public int channelNumberMinor;
    public int chid;
    public String icon;
    public long iconmtime;
    public Boolean enabled;
    public long nextEventId;
    public long lastEventId;
    public long lastEventStart;
    public long nextEventIdToLoad;
    public int eventId;
    public Bitmap bmpLogo;
    public Bitmap bmpLogoSmall;
    public ArrayList<Integer> tabTags;
    public ArrayList<String> tabServices;

    public Chaine()
    {
        enabled=true;
        channelName="Chaîne inconnue";
        channelNumber=-1;
        channelNumberMinor=-1;
        chid=-1;
        icon="";
        iconmtime=0;
        nextEventId=0;
        lastEventId=0;
        lastEventStart=0;
        nextEventIdToLoad=0;
        eventId=0;
        bmpLogo=null;
        bmpLogoSmall=null;
        tabTags = new ArrayList<Integer>();
        tabServices = new ArrayList<String>();
    }

    /**
     * For example, number 5, minor 2 and name X give "5.2 - X", while a minor of -1 gives "5 - X".
     */
    public String getLibelleAvecNumero()
    {
        String num2="";
        if(channelNumberMinor!=-1) num2=""+"."+channelNumberMinor;
        return ""+channelNumber+num2+" - "+channelName;
    }

    public static String nettoyer(String str)
    {
        str=str.replaceAll("[^a-zA-Z0-9.-]|", "");
        str=str.replaceAll("\\p{Punct}+","");
        return str;
    }

    public String getCheminLogo()
    {
        String ip = "";
        try {
            ip = Database.currentServer.getIP()+"_"+Database.currentServer.getPortHttp();
            ip = nettoyer(ip);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // The logo cache file is keyed by server address, HTTP port and cleaned channel name. If
        // the server lookup throws, the address part is empty.
        return MainActivity.cache.getAbsolutePath() + "/" + "channel" + "_" + ip + "_" + nettoyer(channelName)+".png";
    }
}
