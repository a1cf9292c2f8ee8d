/*
 * Turns a duplicate-handling code into a localized label read through MainActivity.activity, so
 * that activity must exist before any label is built. Codes 6 to 11 and 13 get an "L:" prefix
 * before their string. Any code without a case, for example 20, is shown as its plain number.
 */
package com.ag44.zapette2;

/**
 * One duplicate-handling choice. code holds the code that getLibFromNb turns into a label.
 */
class DupItem {
    public int code = 0;
    public String lib = "";

    public DupItem(int code) {
        this.code = code;
    }

    /**
     * The checks follow the display order of DupAdapter's table. For example, 12 gives the month
     * string, and 13 gives the same string prefixed with "L:".
     */
    public static String getLibFromNb(int nb) {
        String strLib = "";
        if (nb == 0)
            strLib = MainActivity.activity.getString(R.string.dup_all);
        else if (nb == 1)
            strLib = MainActivity.activity.getString(R.string.dup_episode);
        else if (nb == 2)
            strLib = MainActivity.activity.getString(R.string.dup_subtitle);
        else if (nb == 3)
            strLib = MainActivity.activity.getString(R.string.dup_desc);
        else if (nb==12)
                strLib = MainActivity.activity.getString(R.string.dup_once_month);
        else if (nb == 4)
            strLib = MainActivity.activity.getString(R.string.dup_once_week);
        else if (nb == 5)
            strLib = MainActivity.activity.getString(R.string.dup_once_day);
        else if (nb == 14)
            strLib = MainActivity.activity.getString(R.string.dup_unique);
        else if (nb == 6)
            strLib = "L:" + MainActivity.activity.getString(R.string.dup_episode);
        else if (nb == 7)
            strLib = "L:" + MainActivity.activity.getString(R.string.dup_title);
        else if (nb == 8)
            strLib = "L:" + MainActivity.activity.getString(R.string.dup_subtitle);
        else if (nb == 9)
            strLib = "L:" + MainActivity.activity.getString(R.string.dup_desc);
        else if (nb==13)
                strLib = "L:" + MainActivity.activity.getString(R.string.dup_once_month);
        else if (nb == 10)
            strLib = "L:" + MainActivity.activity.getString(R.string.dup_once_week);
        else if (nb == 11)
            strLib = "L:" + MainActivity.activity.getString(R.string.dup_once_day);
        else if (nb == 15)
            strLib = MainActivity.activity.getString(R.string.dup_dvr_profile);
        else
            strLib = "" + nb;

        return strLib;
    }

    public String getLib() {
        // The label is rebuilt from code on every call; the lib field is not read.
        return getLibFromNb(code);
    }

    public int getCode() {
        return code;
    }
}
