/*
 * Stops or deletes one recording on the server off the main thread, then refreshes every list and
 * dialog that shows recordings. The constructor flag picks the action, and doInBackground posts
 * the uuid. onPostExecute refreshes the adapters, the programme view and any open property
 * dialogs, then ends the loading indicator started in onPreExecute.
 */
package com.ag44.zapette2;

import android.os.AsyncTask;

import java.util.HashMap;

class AnnulerEnregistrerTask extends AsyncTask<Integer, Void, Void>
{
    /**
     * False, which the no-argument constructor keeps, posts to the stop endpoint; true posts to
     * the delete endpoint.
     */
    boolean bSupprimer = false;

    Database.RecordsWrapper wrap = null;





    public AnnulerEnregistrerTask()
    {
    }

    public AnnulerEnregistrerTask(boolean supprimer)
    {
        this.bSupprimer = supprimer;
    }

    @Override
    protected void onPreExecute()
    {
        MainActivity.loadingStart();

        super.onPreExecute();

    }

    @Override
    protected Void doInBackground(Integer... params)
    {
        Database.log("RECORDING", "AnnulerEnregistrerTask doInBackground");

        HashMap<String, String> args = new HashMap<>();
        // The integer id is sent as a string under the key uuid, e.g. 42 becomes "42".
        args.put("uuid", params[0] + "");

        // Failures are ignored, so onPostExecute still refreshes the views and stops the loading
        // indicator.
        try
        {
            if (this.bSupprimer)
            {
                TvController.poster("api/idnode/delete", args);
            } else
            {
                TvController.poster("api/dvr/entry/stop", args);
            }

        } catch (Exception e)
        {
        }


        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        if (MainActivity.m_adapterDay != null)
            MainActivity.m_adapterDay.notifyDataSetChanged();

        if (MainActivity.m_adapterNow != null)
            MainActivity.m_adapterNow.notifyDataSetChanged();

        if (MainActivity.m_adapterSoiree != null)
            MainActivity.m_adapterSoiree.notifyDataSetChanged();

        Database.refreshRecordAdapters();


        if (ProgrammesView.programmesView != null)
            ProgrammesView.programmesView.refresh();

        if (DialogFragmentProperties.dialogFragmentProperties != null)
        {
            DialogFragmentProperties.dialogFragmentProperties.refresh();
            DialogFragmentProperties.dialogFragmentProperties.enableButtons(true);
        }

        if (DialogFragmentRecordingProperties.dialogFragmentProperties != null)
        {
            // After a delete the entry no longer exists, so its properties dialog is closed
            // instead of refreshed.
            if (this.bSupprimer)
                DialogFragmentRecordingProperties.dialogFragmentProperties.dismiss();
            else
                DialogFragmentRecordingProperties.dialogFragmentProperties.refresh();
        }



        MainActivity.loadingStop();

    }

}
