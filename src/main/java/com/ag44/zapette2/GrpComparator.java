package com.ag44.zapette2;

import java.util.Comparator;

/**
 * With ascending true, each mode orders the largest first: newest date, biggest size, names Z to
 * A.
 */
public class GrpComparator implements Comparator<GroupeRecords> {
    public static final int GRP_COMP_ALPHA = 1,
                            GRP_COMP_SIZE  = 2,
                            GRP_COMP_DATE  = 3;
    /**
     * Static, so the constructor changes the sort mode shared by every instance.
     */
    public static int methodeTri = GRP_COMP_ALPHA;
    public static boolean ascending = true;

    public GrpComparator(int _i) {
        methodeTri = _i;
    }

    public int compare(GroupeRecords v1, final GroupeRecords v2)    {
        int res = 0;
        if(methodeTri == GRP_COMP_DATE) {
            // dateLast must be non-null in both groups.
            res = v2.dateLast.compareTo(v1.dateLast) * (ascending ? 1 : -1);
        } else if(methodeTri == GRP_COMP_SIZE) {
            if(v2.totalSize == v1.totalSize) {
                // Equal sizes return 0 so that the order stays consistent.
                return 0;
            }
            res = (v2.totalSize > v1.totalSize ? 1 : -1) * (ascending ? 1 : -1);
        } else if(methodeTri == GRP_COMP_ALPHA) {
            // The multiplier is -1 when ascending, which reverses the case-insensitive
            // alphabetical order.
            res = v1.strLib.compareToIgnoreCase(v2.strLib) * (ascending ? -1 : 1);
        }
        return res;
    }
}
