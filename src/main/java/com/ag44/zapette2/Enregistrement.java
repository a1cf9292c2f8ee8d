/*
 * Holds one recording with its times, status, errors and metadata, and derives display text and
 * icons from those fields. The start and stop times and their real variants are Unix seconds,
 * turned into Dates by multiplying by 1000. The status string drives the predicates,
 * getStatusLibelle and getStatusIcone, while error and data_errors add to them. A completed
 * recording with more than 10000 data errors counts as failed in both the label and the icon.
 */
package com.ag44.zapette2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Enregistrement {
    public int id = -1;
    public int eventId = -1;
    public String path = "";
    public String url="";
    public int channel = -1;
    public String config_name="";   /* Profile */
    public String title="";
    public String title_normalized="";
    public String description="";
    public String subtitle="";
    public String autorec = "";
    public String timerec = "";
    public String episode = "";
    public int seasonNumber = -1;
    public int episodeNumber = -1;

    public long start = -1;
    public long stop = -1;
    public int duration = -1;
    public String creator = "";
    public String owner = "";

    /**
     * A value of 6 makes calculerPriorite take the priority from the DVR profile named by
     * config_name.
     */
    public int pri = 2;
    public String status = "";
    public long start_real = -1;
    public long stop_real = -1;

    public int startExtra = 0;
    public int stopExtra = 0;

    public long errors = -1;
    public long data_errors = -1;
    public long dataSize = 0;


    public String image="";
    public int retention=0;

    ArrayList<String> tabCategory = new ArrayList<>();
    public long streamErrors=-1;

    public String error="";
    public String subscriptionError="";

    public String getErrorLib(){

        // Only completed recordings that carry an error get a label; all others return an empty
        // string.
        if (status.equals("completed") && !error.equals("")) {
            return Database.translate(error)+"";
        }

        return "";
    }

    public String getCategoriesLib() {
        String strCateg="";

        if (tabCategory.size() <= 0)
            return "";

        // Categories are joined and the leading separator is stripped. For example,
        // ["movie","drama"] gives " > movie > drama", then "movie > drama", which ucfirst then
        // capitalizes.
        for (int i=0; i<tabCategory.size(); i++)
            strCateg += " > "+tabCategory.get(i);
        strCateg = strCateg.substring(3);
        strCateg = MainActivity.ucfirst(strCateg);

        return strCateg;
    }

    public String getSaisonEpisodeLib() {
        String strLib="";

        int epNum = episodeNumber;
        int saNum = seasonNumber;

        // Season 2 with episode 5 gives "S2 E05", and season 0 with episode 5 gives "E05". Any
        // number of 0 or below is left out.
        String strSaNum = String.format("%01d", saNum);
        String strEpNum = String.format("%02d", epNum);

        if (saNum>0 && epNum>0)
            strLib = "S"+strSaNum+" E"+strEpNum;
        else {
            if (saNum>0)
                strLib = "S" + strSaNum;
            else if (epNum>0)
                strLib = "E"+strEpNum;
            else
                strLib = "";
        }

        return strLib;
    }

    public int calculerPriorite() {
        int p = pri;
        // Priority 6 is resolved through the DVR profile looked up by config_name; any other value
        // is returned as stored.
        if (p == 6) {
            DVRConfig config = Database.db.getDVRConfigFromId(config_name);
            p = config.pri;
        }
        return p;
    }

    public Date getDateDebut() {
        Calendar c=Calendar.getInstance();
        // The stored seconds are converted to milliseconds for Calendar.
        c.setTimeInMillis(start*1000);
        return (c.getTime());
    }

    public Date getDateFin() {
        Calendar c=Calendar.getInstance();
        c.setTimeInMillis(stop*1000);
        return (c.getTime());
    }

    public void setDateFin(Date date) {
        // Milliseconds are truncated to whole seconds, so 1500 ms is stored as 1.
        stop=date.getTime()/1000;
    }

    public boolean isArretable() {
        if (status.equals("recording"))
            return true;

        return false;
    }

    public boolean isRunning() {
        if (status.equals("recording"))
            return true;

        return false;
    }

    public boolean isScheduled() {
        if (status.equals("scheduled"))
            return true;

        return false;
    }

    public boolean isRecording() {
        if (status.equals("recording"))
            return true;

        return false;
    }

    public boolean isCompleted() {
        if (status.equals("completed"))
            return true;

        return false;
    }

    public boolean isSupprimable() {

        return true;
    }

    public String getDescription() {
        return description;
    }

    public String getdataErrorsLibelle() {
        String strLib="";

        if (data_errors>0)
            strLib = " " + data_errors+"";
        return strLib;
    }

    public String getStatusLibelle() {
        String strLib="";

        strLib  = status;
        strLib = Database.translate(strLib);
        // Example: a completed recording with 20000 data errors and error "x" gives the translated
        // "too many data errors", then " - x", then " [20000 err]".
        if (status.equals("completed") && isFailedTooManyErrors()) {
            strLib = Database.translate("too many data errors");
        }
        if (!error.equals("")) {
            strLib += " - "+Database.translate(error);
        }
        if (data_errors>0)
            strLib += " ["+ data_errors+" err]";

        return strLib;
    }

    public boolean isFailedTooManyErrors() {
        return (data_errors > 10000);
    }

    public int getStatusIcone() {
        int icone=R.drawable.vide5;
            if (status.equals("scheduled"))
                icone = R.drawable.hourglass;
            if (status.equals("recording"))
                icone = R.drawable.recording;
            if (status.equals("missed"))
                icone = R.drawable.recordings_error;
            if (status.equals("completed")) {
                icone = R.drawable.recordings_finished;
                if (isFailedTooManyErrors())
                    icone = R.drawable.recordings_stopped;
            }
            // Any non-empty error overrides the status icon: a recording still shows the
            // hourglass, and every other status shows the error icon.
            if (!error.equals("")) {
                if (status.equals("recording"))
                    icone = R.drawable.hourglass;
                else
                    icone = R.drawable.recordings_error;
            }

        return icone;
    }

}
