/*
 * Retention choice holding a number of days, whose label is worked out from that number on each
 * call using strings from MainActivity.activity.
 */
package com.ag44.zapette2;

class RetentionItem {
    public String lib;
    public int nbJours;

    public RetentionItem(int nbJours) {
        this.nbJours = nbJours;
        lib = "";
    }

    /**
     * Set values give fixed labels (0, whole weeks, months, years and the two largest ints); any
     * other count falls back to the count with the day word, for example 5 gives "5 " plus the day
     * string plus "s".
     */
    public static String getLibFromNb(int nbJours) {
        if (nbJours == 0)
            return MainActivity.activity.getString(R.string.retention_dvr_configuration);
        if (nbJours == 366)
            return "1 " + MainActivity.activity.getString(R.string.retention_year);
        if (nbJours == 731)
            return "2 " + MainActivity.activity.getString(R.string.retention_year) + "s";
        if (nbJours == 1096)
            return "3 " + MainActivity.activity.getString(R.string.retention_year) + "s";
        if (nbJours == 31)
            return "1 " + MainActivity.activity.getString(R.string.retention_month);
        if (nbJours == 62)
            return "2 " + MainActivity.activity.getString(R.string.retention_months);
        if (nbJours == 92)
            return "3 " + MainActivity.activity.getString(R.string.retention_months);
        if (nbJours == 183)
            return "6 " + MainActivity.activity.getString(R.string.retention_months);
        if (nbJours == 7)
            return "1 " + MainActivity.activity.getString(R.string.retention_week);
        if (nbJours == 14)
            return "2 " + MainActivity.activity.getString(R.string.retention_week) + "s";
        if (nbJours == 21)
            return "3 " + MainActivity.activity.getString(R.string.retention_week) + "s";
        if (nbJours == Integer.MAX_VALUE - 1)
            return MainActivity.activity.getString(R.string.retention_maintained_space);
        if (nbJours == Integer.MAX_VALUE)
            return MainActivity.activity.getString(R.string.retention_forever);
        // The plural "s" is added only above 1, so 0 and 1 stay singular; 0 itself never reaches
        // this line.
        return nbJours + " " + MainActivity.activity.getString(R.string.retention_day) + (nbJours <= 1 ? "" : "s");
    }

    public String getLib() {
        // The label is computed from nbJours on each call, not read from lib.
        return getLibFromNb(nbJours);
    }

    public int getNbJours() {
        return nbJours;
    }
}
