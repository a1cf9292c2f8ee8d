/*
 * Holds one automatic recording rule and turns its fields into display values: the label, the
 * effective priority, whether a weekday is selected, and clock strings built from minute counts. A
 * priority of 6 is resolved through the DVR config whose id is config_name. Parsing errors fall
 * back to an empty string or 0 rather than throwing.
 */
package com.ag44.zapette2;

import java.text.DecimalFormat;

public class Autorec
{
    public String id = "";
    public int enabled = 1;
    public int channel = -1;
    public String config_name = "";

    public String name = "";
    public String title = "";
    public String comment = "";
    public String creator = "";
    public String owner = "";
    public int dupDetect = -1;

    public boolean fulltext = false;
    public String start = "Any";
    public String start_window = "Any";

    public int start_extra = 0;
    public int stop_extra = 0;

    public int approxTime = 0;


    public int daysofweek = 0;
    public String weekdays = "";


    public int pri = 2;

    public int removal = 0;

    public boolean bSupprimer = false;







    /**
     * Falls back to title when name is empty.
     */
    public String getLib()
    {
        if (this.name.equals(""))
            return this.title;
        else
            return this.name;
    }

    // La priorité 6 signifie : valeur par défaut de la configuration DVR

    public int calculerPriorite()
    {
        int priority = this.pri;

        if (priority == 6)
        {

            String configName = this.config_name;
            Database.log("Priority timerec - Default - calculating DVR default value for config" + " \"" + configName + "\"");

            DVRConfig cfg = Database.db.getDVRConfigFromId(configName);
            // If no config has that uuid, 6 is returned unchanged.
            if (cfg != null)
            {
                priority = cfg.pri;

                Database.log("Priority timerec - Default - calculating DVR default value" + " => " + priority);
            }
        }

        return priority;
    }



    /**
     * Days 1 and 2 are each matched twice, by i = 1 and 8 and by i = 2 and 9, so bits 7 and 8 also
     * count for them. Day 3 matches only i = 3, so bit 2 (value 4) decides, and day 0 matches i =
     * 7, so bit 6 (value 64) decides.
     */
    public boolean isDayInAutorec(int day)
    {
        int days = this.daysofweek;

        // 127 has the low seven bits set, meaning every day.
        if (days == 127)
            return true;// tous les jours

        int multiplier = 1;//2^0

        // le bit (i - 1) de daysofweek correspond au jour i modulo 7
        for (int i = 1; i <= 9; i++)
        {
            if (day % 7 == i % 7)
            {
                if ((days & multiplier) != 0)
                {
                    return true;
                }
            }

            multiplier = multiplier * 2;

        }
        return false;
    }


    // scmin : nombre de minutes depuis minuit, ou "Any"

    public String formatHeureAutorec(String scmin)
    {
        if (scmin.equals("Any"))
            return "";
        else
        {
            try
            {
                // "545" gives 9 hours and 5 minutes, shown as "09:05"; a non-numeric string
                // returns an empty string.
                int nbmin = Integer.parseInt(scmin);

                int heure = nbmin / 60;
                int minute = nbmin - heure * 60;

                String shour = String.format("%02d", heure);
                String sminutes = String.format("%02d", minute);

                return shour + ":" + sminutes;

            } catch (Exception e)
            {
                return "";
            }
        }
    }


    public String formatStart()
    {
        // A start of "Any" gives an empty string, so no time is shown.
        return formatHeureAutorec(this.start);
    }

    public String formatStop()
    {
        return formatHeureAutorec(this.start_window);
    }




    /**
     * Reads an "HH:MM" string as minutes since midnight, e.g. "21:30" gives 1290. "Any", or text
     * that is too short or not numeric, gives 0.
     */
    public int getHeureSaisieForHtsp(String heure)
        {
        if (heure.equals("Any"))
            return 0;

        try
            {
            String sheures = heure.substring(0, 2);
            String sminutes = heure.substring(3, 5);

            int heures = Integer.parseInt(sheures);
            int minutes = Integer.parseInt(sminutes);

            return heures * 60 + minutes;
            } catch (Exception e)
                {
                return 0;
                }
        }


/**
 * Turns minutes back into two-digit clock text for display, e.g. 1290 becomes "21:30".
 */
public String formatDateApprox(int approxTime)
    {
    int heure = approxTime / 60;
    int minute = approxTime - (heure * 60);


    DecimalFormat formatHeure = new DecimalFormat("00");
    String heurestring = formatHeure.format(heure);  // Heure
    DecimalFormat formatMinute = new DecimalFormat("00");
    String minutestring = formatMinute.format(minute); // Minute


    return heurestring + ":" + minutestring;

    }


}
