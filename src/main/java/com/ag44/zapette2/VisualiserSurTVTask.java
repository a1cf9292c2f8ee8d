/*
 * Asks a media center, through XBMCApiHelper, to play a recording or a channel off the UI thread.
 * execute takes the id first and the mode second: "0" calls PlayRecording, "1" calls PlayChannel,
 * and any other mode does nothing.
 */
package com.ag44.zapette2;

import android.os.AsyncTask;

class VisualiserSurTVTask extends AsyncTask<String,Void,Void> {

    @Override
    protected void onPreExecute() {
        Database.log("visualiserRecording PRE");
        Database.log("visualiserRecording PRE2");

        super.onPreExecute();

    }

    @Override
    protected Void doInBackground(String... params) {

        try {
            Database.log("visualiserRecording 0");
            String id = params[0];
            String mode = params[1];
            Database.log("visualiserRecording ");

            // Integer.parseInt throws on a non-numeric id. That exception and any failure of the
            // player call are caught and logged by Database.err.
            if ("0".equals(mode)) {
                String url = Database.getTvheadendServer(true) + "/dvrfile/" + id;
                new XBMCApiHelper().PlayRecording(Integer.parseInt(id));
            }
            if ("1".equals(mode)) {
                new XBMCApiHelper().PlayChannel(Integer.parseInt(id));
            }
        } catch (Exception e)
        {
            Database.err(e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {

    }
}
