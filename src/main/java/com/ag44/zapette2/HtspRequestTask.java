package com.ag44.zapette2;

import android.os.AsyncTask;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import ie.macinnes.htsp.HtspMessage;

/**
 * Sends one HTSP request off the UI thread and waits up to 10 s for its reply. Back on the UI
 * thread, no reply (or no connection) shows the server as unreachable, and a reply goes to
 * onReply. Any exception is only printed.
 */
class HtspRequestTask extends AsyncTask<HtspMessage, Void, HtspMessage>
{
    private final DialogFragment fragment;
    private HtspMessage request;

    HtspRequestTask(DialogFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    protected HtspMessage doInBackground(HtspMessage... params)
    {
        try
        {
            request = params[0];
            return ThreadDownloadEPG.mSimpleHtspConnection.sendMessage(request, 10000);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(HtspMessage reply)
    {
        try
        {
            if (reply == null)
            {
                Database.vibrate();
                Toast.makeText(fragment.getActivity(), R.string.htsp_connection_error_server_unreachable, Toast.LENGTH_SHORT).show();
                return;
            }
            onReply(reply);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread with the server's reply. By default it logs request and reply, closes
     * the dialog only on success == 1, and vibrates and shows an error field. If neither is
     * present, nothing visible happens.
     */
    protected void onReply(HtspMessage reply)
    {
        Database.log("HTSP Query - Requete addrec: " + request.toString());
        Database.log("HTSP Query - Reponse addrec: " + reply.toString());
        if (reply.containsKey("success") && reply.getInteger("success") == 1)
        {
            fragment.dismiss();
        }
        if (reply.containsKey("error"))
        {
            Database.vibrate();
            Toast.makeText(fragment.getActivity(), "Erreur: " + reply.getString("error"), Toast.LENGTH_SHORT).show();
        }
    }
}
