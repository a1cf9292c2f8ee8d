/*
 * Saves one Addrec through Database.db off the main thread. loadingStart runs before the save and
 * loadingStop after it, so the loading indicator brackets the work.
 */
package com.ag44.zapette2;

import android.os.AsyncTask;

import java.util.ArrayList;

class AddrecTask extends AsyncTask<Addrec, Void, Integer>
{
    //--------------------------------------------------------------------------------------------------------------------------------------------------
    // DONNEES

    ArrayList<Addrec> tab = null;

    //----------------------------------------------------------------
    // onPreExecute

    @Override
    protected void onPreExecute()
    {
        MainActivity.loadingStart();

    }

    //----------------------------------------------------------------
    // doInBackground

    @Override
    protected Integer doInBackground(Addrec... params)
    {
        // Only params[0] is used, and any further arguments passed to execute are ignored.
        Database.log("ENREGISTREMENT AUTOREC..." + params[0].title);

        Database.db.EnregistrerAddrec(params[0]);
        // The result is unused, because onPostExecute only logs and stops the loading indicator.
        return null;
    }

    //----------------------------------------------------------------
    // onPostExecute

    @Override
    protected void onPostExecute(Integer result)
    {


        Database.log("ENREGISTREMENT ENDED");


        MainActivity.loadingStop();
    }
}
