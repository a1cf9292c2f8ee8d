/*
 * Serves as one page of the programmes pager. Its section number is stored in the arguments, and
 * its view is one of the ListViews already built by the activity's `listeProgrammesFragment`.
 */
package com.ag44.zapette2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class PlaceholderFragment3 extends Fragment {

    public int section=0;
    /**
     * Passing the section through arguments lets the value survive when the fragment is recreated.
     */
    public static PlaceholderFragment3 newInstance(int sectionNumber) {
        PlaceholderFragment3 fragment = new PlaceholderFragment3();
        Bundle args = new Bundle();
        args.putInt("ARG_SECTION_NUMBER", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public PlaceholderFragment3() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView=null;

        // Section 0 returns the "now" list and 1 the "tonight" list; any other number gives a null
        // view.
        section=getArguments().getInt("ARG_SECTION_NUMBER");

        if (section==0) rootView=MainActivity.activity.listeProgrammesFragment.m_listNow;
        if (section==1) rootView=MainActivity.activity.listeProgrammesFragment.m_listTonight;

        return rootView;
    }
}
