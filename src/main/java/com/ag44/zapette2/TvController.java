/*
 * Sends recording, playback and deletion requests to the server over the shared HTSP connection in
 * ThreadDownloadEPG.mSimpleHtspConnection, and opens external video players or the channel info
 * dialog. Most methods build an HtspMessage with a method name and an id, send it, and catch
 * exceptions by printing or logging them. Failures therefore show up only as a false result or as
 * playback that does not start. Playback methods first fetch a path and a ticket from the server,
 * then hand a URL to any app that accepts video through ACTION_VIEW. The constructor publishes the
 * instance in the static controller field.
 */
package com.ag44.zapette2;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import ie.macinnes.htsp.HtspMessage;

import java.util.HashMap;

import org.json.JSONObject;

public class TvController
{

    public static TvController controller=null;
    public static Autorec autorec;
    public static EpgElem epg;
    public static Enregistrement enregistrement;

    public TvController()
    {
        // Each construction overwrites the static controller, so it refers to the most recently
        // created instance.
        controller=this;
    }

    public void enregistrerEpg(int eventid,String dvrconfuuid)
    {

        // Makes a plain one-off recording; the success flag returned by the three-argument
        // overload is discarded.
        enregistrerEpg(eventid, dvrconfuuid, false);

    }

    public boolean enregistrerEpg(int eventid,String dvrconfuuid,boolean autorec)
    {

        boolean resultat=false;
        // With autorec true, an automatic recording rule is created from the event's EPG entry.
        // Its title becomes the rule name and, escaped by MainActivity.escapeRegexpTitle, the
        // title match, together with its channel and a fixed comment.
        if (autorec)
        {
            try {
                EpgElem elem = Database.getEpgElemFromId(eventid);

                HtspMessage request = new HtspMessage();
                request.put("method", "addAutorecEntry");
                request.put("eventId", eventid);
                request.put("configName", dvrconfuuid);
                request.put("name", elem.title);

                request.put("title", MainActivity.escapeRegexpTitle(elem.title));
                request.put("channelId", elem.channelid);
                request.put("comment", "Created with Zapette");

                // Waits for the reply with a timeout argument of 10000. The result is true only
                // when the reply carries success equal to 1; a missing key or any exception while
                // building or sending the request gives false.
                HtspMessage reponse = ThreadDownloadEPG.mSimpleHtspConnection.sendMessage(request, 10000);
                if (reponse.containsKey("success")) {
                    resultat = (reponse.getInteger("success") == 1);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        else {

            try {
                HtspMessage request = new HtspMessage();
                request.put("method", "addDvrEntry");
                request.put("eventId", eventid);
                request.put("configName", dvrconfuuid);
                // The one-off entry is sent with the overload that takes no timeout, and no reply
                // is read. The result is true whenever sending throws no exception.
                ThreadDownloadEPG.mSimpleHtspConnection.sendMessage(request);
                resultat=true;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return resultat;

    }

    public static JSONObject poster(String url, HashMap<String, String> postDataParams) throws Exception
    {
        return null;
    }

    /**
     * Runs Database.db.enregistrerEpg off the UI thread for the first event id passed to execute.
     * A loading indicator is shown during the work, and the open properties dialog is refreshed
     * afterwards.
     */
    class EnregistrerTask extends AsyncTask<Integer,Void,Void>
    {

        Database.RecordsWrapper wrap=null;
        String dvrconfuuid="";

        public EnregistrerTask(String dvrconfuuid)
        {
            this.dvrconfuuid=dvrconfuuid;
        }

        @Override
        protected void onPreExecute() {
            MainActivity.loadingStart();

            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Integer... eventids) {

            Database.db.enregistrerEpg(dvrconfuuid,eventids[0]);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {


            // The dialog may have been closed while the task ran, so it is refreshed and its
            // buttons re-enabled only while the static reference is still set.
            if (DialogFragmentProperties.dialogFragmentProperties!=null)
            {
                DialogFragmentProperties.dialogFragmentProperties.refresh();
                DialogFragmentProperties.dialogFragmentProperties.enableButtons(true);


            }

            MainActivity.loadingStop();

        }
    }
    public static String boxid="";

    public void visualiserChaine(int chid) {

        Database.getChannelFromId(chid);
        boolean installed_bsplayer = false;
        if (MainActivity.isAppInstalled("com.bsplayer.bspandroid.free") || MainActivity.isAppInstalled("com.bsplayer.bspandroid.full"))
            installed_bsplayer = true;
        boolean installed_mxplayer = false;
        if (MainActivity.isAppInstalled("com.mxtech.videoplayer.ad") || MainActivity.isAppInstalled("com.mxtech.videoplayer.pro"))
            installed_mxplayer = true;



        // When neither player is found, a long toast asks for one to be installed, but playback is
        // still attempted below with whatever app handles video.
        if ((!installed_bsplayer) &&(!installed_mxplayer))
        {
            Toast.makeText(MainActivity.activity, MainActivity.activity.getString(R.string.video_install_bsplayer), Toast.LENGTH_LONG).show();;

        }


            String path = "";
            String ticket = "";
            try {

                HtspMessage request = new HtspMessage();
                request.clear();
                request.put("method", "getTicket");
                request.put("channelId", chid);

                // Asks the server for a streaming path and an access ticket for the channel, with
                // a timeout argument of 1000. If this fails, both stay empty and the URL becomes
                // the server address followed by "?ticket=".
                HtspMessage reponse = ThreadDownloadEPG.mSimpleHtspConnection.sendMessage(request, 1000);

                path = reponse.getString("path");
                ticket = reponse.getString("ticket");

            } catch (Exception e) {
            }


            Database.log("VOIR CHAINE " + chid + " path=" + path + " ticket=" + ticket + " BSPLAYER " + (installed_bsplayer ? "INSTALLED" : "NOT FOUND") + " MXPLAYER " + (installed_mxplayer ? "INSTALLED" : "NOT FOUND"));

            try {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                Uri uri = Uri.parse(Database.getTvheadendServer(false) + path + "?ticket=" + ticket);
                intent.setDataAndType(uri, "video/*");

                Database.log("VISU", uri.toString());
                MainActivity.activity.startActivity(intent);
            } catch (Exception e) {
                Database.err(e);
            }

    }

    public void visualiserService(String serviceid) {

        boolean installed_bsplayer = false;
        if (MainActivity.isAppInstalled("com.bsplayer.bspandroid.free") || MainActivity.isAppInstalled("com.bsplayer.bspandroid.full"))
            installed_bsplayer = true;

        boolean installed_mxplayer = false;
        if (MainActivity.isAppInstalled("com.mxtech.videoplayer.ad") || MainActivity.isAppInstalled("com.mxtech.videoplayer.pro"))
            installed_mxplayer = true;

        if ((!installed_bsplayer) &&(!installed_mxplayer))
        {
            Toast.makeText(MainActivity.activity, MainActivity.activity.getString(R.string.video_install_bsplayer), Toast.LENGTH_LONG).show();;

        }


        Database.log("VOIR SERVICE "+Database.getTvheadendServer(true)+"/stream/service/" + serviceid +"  BSPLAYER " + (installed_bsplayer ? "INSTALLED" : "NOT FOUND")+ " MXPLAYER " + (installed_mxplayer ? "INSTALLED" : "NOT FOUND"));

        try {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            // No ticket is requested here. The service id appears both in the path and as the
            // title, so id abc gives server/stream/service/abc?title=abc.
            Uri uri = Uri.parse(Database.getTvheadendServer(true)+"/stream/service/" + serviceid +"?title=" + serviceid);

            intent.setDataAndType(uri, "video/*");

            MainActivity.activity.startActivity(intent);
        } catch (Exception e) {
            Database.err(e);
        }

    }


    public void visualiserInfosChaine(int chid) {


        try {
            // The channel id reaches the dialog through its arguments bundle under "channelid";
            // any error while showing the dialog is ignored.
            DialogFragmentInfoChaine dial = new DialogFragmentInfoChaine();
            Bundle b = new Bundle();
            b.putInt("channelid", chid);
            dial.setArguments(b);
            dial.show(MainActivity.activity.getSupportFragmentManager(), "visuinfosch");
        } catch (Exception e) {
        }

    }



    public void visualiserRecording(Enregistrement enr)
    {
        String path="";
        String ticket="";
        try {

            HtspMessage request = new HtspMessage();
            request.clear();
            request.put("method", "getTicket");
            // Uses the same ticket exchange as channel playback, keyed by the recording's dvrId
            // instead of channelId.
            request.put("dvrId", enr.id);

            HtspMessage reponse = ThreadDownloadEPG.mSimpleHtspConnection.sendMessage(request, 1000);

            path=reponse.getString("path");
            ticket=reponse.getString("ticket");

        }
        catch(Exception e){}

        Uri uri;
        uri = Uri.parse(Database.getTvheadendServer(false) + path + "?ticket=" + ticket);

        Database.log("visualiserRecording "+uri);

        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "video/*");
        try {
            MainActivity.activity.startActivity(intent);
        } catch (Exception e) {
            Database.err(e);
        }
    }


    /**
     * mode is passed to the task as a mode flag: "0" plays a recording and "1" plays a
     * channel, see VisualiserSurTVTask. The work runs off the UI thread.
     */
    public void visualiserRecordingSurTV(int id,String mode)
    {
        Database.log("visualiserRecordingSurTV "+id+", "+mode);
        new VisualiserSurTVTask().execute(""+id,mode);
    }

    /**
     * Deletes a recording entry and returns true only when the server answers with success equal
     * to 1. A null reply, a reply without the key, or an exception during the wait of 2000 gives
     * false.
     */
    public boolean annulerRecord(int id)
    {
        boolean resultat=false;

        HtspMessage reponse;

        try {
            HtspMessage request = new HtspMessage();
            request.put("method", "deleteDvrEntry");
            request.put("id", id);
            reponse = ThreadDownloadEPG.mSimpleHtspConnection.sendMessage(request, 2000);

        if (reponse==null)
        {
           return resultat;
        }

        if (reponse.containsKey("success")) {
            resultat = reponse.getInteger("success") == 1;
        }
        }
     catch(Exception e)
        {
            e.printStackTrace();
        }

      return resultat;

    }

    public void arreterRecord(int id)
    {

        try {

            HtspMessage request = new HtspMessage();
            request.put("method", "stopDvrEntry");
            request.put("id", id);

            ThreadDownloadEPG.mSimpleHtspConnection.sendMessage(request);

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // The record lists are refreshed even when sending failed, so they redraw from whatever
        // state Database holds.
        Database.refreshRecordAdapters();

    }


    /**
     * Autorec ids are strings, unlike the integer ids of recording entries. The request is sent
     * without reading a reply, and the lists are refreshed afterwards.
     */
    public void supprimerAutorec(String id)
    {

        try {
            HtspMessage request = new HtspMessage();
            request.put("method", "deleteAutorecEntry");
            request.put("id", id);

            ThreadDownloadEPG.mSimpleHtspConnection.sendMessage(request);

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        Database.refreshRecordAdapters();

    }

    /**
     * Follows the same flow as supprimerAutorec, for a time-based schedule entry.
     */
    public void supprimerTimeSchedule(String id)
    {

        try {
            HtspMessage request = new HtspMessage();
            request.put("method", "deleteTimerecEntry");
            request.put("id", id);

            ThreadDownloadEPG.mSimpleHtspConnection.sendMessage(request);

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        Database.refreshRecordAdapters();

    }

}
