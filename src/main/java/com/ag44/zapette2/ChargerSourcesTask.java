/*
 * Runs Database.db.chargerSources on a background thread, then logs a source count taken from this
 * task's own tab list.
 */
package com.ag44.zapette2;

import android.os.AsyncTask;

import java.util.ArrayList;

public class ChargerSourcesTask extends AsyncTask<Integer, Void, Void> {
    ArrayList<PlayerSource>tab =new ArrayList<PlayerSource>();
    protected void onPreExecute(){
        super.onPreExecute();
    }
    protected Void doInBackground(Integer... params) {


        Database.db.chargerSources();
        return null;
    }
    protected void onPostExecute(Void result) {
        Database.log("SOURCES "+tab.size()+" Loaded.");
    }
}
