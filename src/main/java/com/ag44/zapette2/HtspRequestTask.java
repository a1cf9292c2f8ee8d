package com.ag44.zapette2;

import android.os.AsyncTask;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import ie.macinnes.htsp.HtspMessage;

/**
 * Sends one HTSP request off the UI thread and waits up to 10 s for its reply. Back on the UI
 * thread, no reply (or no connection) shows the server as unreachable, and a reply goes to
 * onReply. Any exception is only printed.
 */
abstract class HtspRequestTask extends AsyncTask<HtspMessage, Void, HtspMessage>
{
    private final Fragment fragment;

    HtspRequestTask(Fragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    protected HtspMessage doInBackground(HtspMessage... params)
    {
        try
        {
            return ThreadDownloadEPG.mSimpleHtspConnection.sendMessage(params[0], 10000);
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

    /** Runs on the UI thread with the server's reply. */
    protected abstract void onReply(HtspMessage reply);
}
