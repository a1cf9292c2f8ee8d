/*
 * Shows two programme lists, "now" and "tonight", in a two-page ViewPager. `onCreate` builds both
 * ListViews with their `ProgrammesAdapter`s, which are stored in static `MainActivity` fields.
 * `onCreateView` then attaches a pager whose pages are `PlaceholderFragment3` instances that
 * return those same ListViews, so `onCreate` must run before the pager creates its pages. A tap on
 * an item opens a properties dialog for that programme. A long press on a "now" item asks the TV
 * controller to show that channel. Selecting the "tonight" page requests loading EPG data for the
 * evening.
 */
package com.ag44.zapette2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.Calendar;
import java.util.Locale;

public class ListeProgrammesFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,ViewPager.OnPageChangeListener {

    public ListView m_listNow=null;

    public ListView m_listTonight=null;

    Context m_context=null;
    int m_type=-1;
    ViewPager mViewPager;
    SectionsPagerAdapter3 mSectionsPagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Database.log("LIFECYCLE ListeProgrammesFragment onCreate");
        // Not retained: the two ListViews built here belong to this activity, so a new activity
        // (rotation) gets a new fragment and new lists. They outlive view recreation as fields.
        // PlaceholderFragment3 hands these same instances to the pager.
        this.setRetainInstance(false);

        // Adapter mode 1 feeds the "now" list and mode 2 the "tonight" list. The adapters are
        // published on `MainActivity` so other code can refresh them.
        MainActivity.m_adapterNow =new ProgrammesAdapter(1);
        m_listNow =new ListView(getActivity());
        m_listNow.setAdapter(MainActivity.m_adapterNow);
        // Only the "now" list gets a long-click listener, which is why `onItemLongClick` reads
        // from `m_listNow`.
        m_listNow.setOnItemLongClickListener(ListeProgrammesFragment.this);
        m_listNow.setOnItemClickListener(ListeProgrammesFragment.this);
        MainActivity.m_adapterNow.notifyDataSetChanged();

        MainActivity.m_adapterSoiree =new ProgrammesAdapter(2);
        m_listTonight =new ListView(getActivity());
        m_listTonight.setAdapter(MainActivity.m_adapterSoiree);

        m_listTonight.setOnItemClickListener(ListeProgrammesFragment.this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        Database.log("LIFECYCLE ListeProgrammesFragment onResume");
        super.onResume();

    }

    @Override
    public void onDestroy()
    {
        Database.log("LIFECYCLE ListeProgrammesFragment onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        Database.log("LIFECYCLE ListeProgrammesFragment onDestroyView");
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Kept so `getPageTitle` can load icon drawables later.
        m_context=container.getContext();
        View rootView = inflater.inflate(R.layout.pager_liste_programmes, container, false);
        mViewPager = ((ViewPager)rootView.findViewById(R.id.pagerListe));
        // Pages are managed by the activity's fragment manager, not by this fragment's child
        // manager.
        this.mSectionsPagerAdapter = new SectionsPagerAdapter3(MainActivity.activity.getSupportFragmentManager());

        this.mViewPager.setAdapter(this.mSectionsPagerAdapter);
        this.mViewPager.setOnPageChangeListener(this);

        // Refreshes both lists in case their data changed while no view existed.
        MainActivity.m_adapterNow.notifyDataSetChanged();
        MainActivity.m_adapterSoiree.notifyDataSetChanged();

        // The ViewPager itself is returned as the view, not the inflated root.
        return mViewPager;


    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The chosen programme is stored in `TvController.epg` before the dialog opens. A null
        // item stops here, and the dialog receives only the programme id.
        EpgElem epg=(EpgElem)parent.getItemAtPosition(position);

        TvController.epg=epg;
        if (TvController.epg==null) return;

        DialogFragmentProperties dfp= new DialogFragmentProperties();

        Bundle bundle = new Bundle();
        bundle.putInt("epgid",TvController.epg.id);
        dfp.setArguments(bundle);

        dfp.show(MainActivity.activity.getSupportFragmentManager(), "missiles");
        MainActivity.declencherPub();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // The position is resolved against the "now" adapter, the only list this listener is
        // attached to.
        EpgElem epg=(EpgElem)m_listNow.getAdapter().getItem(position);

        TvController.controller.visualiserRecordingSurTV(epg.channelid,"1");

        return true;
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

        // Page 0 is reported as "Today" and page 1 as "Tonight".
        MainActivity.AnalyticsTriggerScreen(position==0?"Today":"Tonight");
        if (position==1)
        {
            Calendar c= Calendar.getInstance();
            // Only the hour is changed, so minutes and seconds stay current; at 14:37:12 the
            // request time becomes 23:37:12 today. It is passed in seconds since the epoch.
            c.set(Calendar.HOUR_OF_DAY,23);

            Database.demanderChargerEPG(c.getTimeInMillis()/1000);

        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public class SectionsPagerAdapter3 extends FragmentPagerAdapter
    {

        FragmentManager fm=null;
        public SectionsPagerAdapter3(FragmentManager fm) {
            super(fm);
            // This resolves to the enclosing fragment's `setRetainInstance`, because the adapter
            // is an inner class.
            setRetainInstance(false);
            this.fm=fm;

        }
        @Override
        public Fragment getItem(int position) {
            return PlaceholderFragment3.newInstance(position);
        }
        @Override
        public int getCount() {
            return 2;
        }
        @Override
        public CharSequence getPageTitle(int position) {
            String titre = "";
            Locale locale = Locale.getDefault();
            int icon=0;
            switch (position)
            {

                case 0:
                    titre = getString(R.string.grille_btn_now).toUpperCase(locale);
                    icon=R.drawable.btn_now;
                    break;
                case 1:
                    titre = getString(R.string.grille_btn_tonight).toUpperCase(locale);
                    icon=R.drawable.btn_tonight_light;
                    break;
                case 2:
                    titre = "getString(R.string.title_section3).toUpperCase(l)";
                    break;

            }
            // Two leading spaces are added. The first is replaced by the icon span over range 0–1,
            // and the second separates the icon from the title.
            SpannableStringBuilder sb = new SpannableStringBuilder("  "+titre); // space added before text for convenience

            // Positions 0 and 1 set a drawable id; any other position leaves `icon` at 0.
            Drawable drawable = m_context.getResources().getDrawable(icon);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            ImageSpan span = new ImageSpan(drawable);
            sb.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            return sb;
        }

    }
}
