/*
 * Groups recordings under one name, keeping a normalized form of that name for filtering, the
 * latest start date and a total size filled in elsewhere. trierRecords sorts the recordings newest
 * first and resets dateLast from the head of the list, so it needs at least one record, as get(0)
 * throws on an empty list.
 */
package com.ag44.zapette2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class GroupeRecords {
    String strLib = "", strLib_normalized = "";
    Date dateLast = null;
    long totalSize = 0;
    ArrayList<Enregistrement> tabRecords = new ArrayList<>();

    public GroupeRecords(Date dRec, String strName) {
        strLib = strName;
        dateLast = dRec;
        strLib_normalized = MainActivity.normaliser(strName);
    }

    public void trierRecords() {
        Collections.sort(tabRecords, new EPGComparator());
        // After the descending sort, element 0 is the most recent recording, so dateLast becomes
        // its start date.
        dateLast = tabRecords.get(0).getDateDebut();
    }

    static class EPGComparator implements Comparator<Enregistrement> {
        public EPGComparator() { }
        public int compare(Enregistrement c1, Enregistrement c2) {
            // Arguments are compared in reverse order, so a later start sorts first.
            return Long.compare(c2.start, c1.start);
        }
    }
}
