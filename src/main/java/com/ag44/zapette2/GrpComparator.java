/*
 * Orders groups by date, total size or name, with the mode chosen by the static methodeTri that
 * the constructor overwrites, so the last comparator built sets the mode for every instance; the
 * direction flag ascending is shared the same way.
 */
package com.ag44.zapette2;

import java.util.Comparator;

public class GrpComparator implements Comparator<GroupeRecords> {
    public static final int GRP_COMP_ALPHA = 1,
                            GRP_COMP_SIZE  = 2,
                            GRP_COMP_DATE  = 3;
    public static int methodeTri = GRP_COMP_ALPHA;
    public static boolean ascending = true;

    public GrpComparator(int methode) {
        methodeTri = methode;
    }

    public int compare(GroupeRecords o1, final GroupeRecords o2)    {
        int res = 0;
        if(methodeTri == GRP_COMP_DATE) {
            // With ascending true, the reversed comparison puts the most recent group first.
            res = o2.dateLast.compareTo(o1.dateLast) * (ascending ? 1 : -1);
        } else if(methodeTri == GRP_COMP_SIZE) {
            // Equal sizes return 0 before the direction is applied; otherwise ascending true puts
            // the largest group first.
            if(o2.totalSize == o1.totalSize) {
                return 0;
            }
            res = (o2.totalSize > o1.totalSize ? 1 : -1) * (ascending ? 1 : -1);
        } else if(methodeTri == GRP_COMP_ALPHA) {
            // The -1 factor when ascending is true sorts names from Z to A, ignoring case; an
            // unknown mode leaves res at 0 for every pair.
            res = o1.strLib.compareToIgnoreCase(o2.strLib) * (ascending ? -1 : 1);
        }
        return res;
    }
}
