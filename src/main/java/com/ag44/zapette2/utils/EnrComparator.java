package com.ag44.zapette2.utils;

import com.ag44.zapette2.Enregistrement;

import java.util.Comparator;

/**
 * Sorts recordings by start: oldest first by default, newest first with false.
 */
public class EnrComparator implements Comparator<Enregistrement>
{
    private final boolean ascending;

    public EnrComparator()
    {
        this(true);
    }

    public EnrComparator(boolean ascending)
    {
        this.ascending = ascending;
    }

    @Override
    public int compare(Enregistrement a, Enregistrement b)
    {
        int c = Long.compare(a.start, b.start);
        return ascending ? c : -c;
    }
}
