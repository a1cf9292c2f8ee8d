package com.ag44.zapette2;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * "General" settings screen. The screen is built in code inside a framework PreferenceFragment,
 * and each value goes to the default SharedPreferences, where Database reads it. ReglageKodiActivity
 * reuses this screen with its own title and preferences.
 */
public class ReglageGeneralActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(getTitre());
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().replace(android.R.id.content, new Ecran()).commit();
    }

    protected int getTitre()
    {
        return R.string.pref_header_general;
    }

    /**
     * Defaults match the ones Database reads with. The start screens follow the drawer's order;
     * the EPG load is a number of days or ALL, the only values ThreadDownloadEPG accepts.
     */
    protected void remplir(PreferenceScreen ecran)
    {
        ecran.addPreference(caseACocher("key_pref_vibrate", R.string.pref_lbl_vibrate));
        ecran.addPreference(caseACocher("key_pref_imageingrid", R.string.pref_lbl_imageingrid));
        ecran.addPreference(liste("list_preference_defaultview", R.string.pref_lbl_defaultview, "GRID",
                new String[]{getString(R.string.title_section_encemoment), getString(R.string.title_section_enregistrements),
                        getString(R.string.title_section_grille), getString(R.string.title_section_player)},
                new String[]{"NOW", "RECORDINGS", "GRID", "KODI"}));
        String[] jours = {"1", "2", "3", "7", "14", "ALL"};
        String[] libelles = new String[jours.length];
        for (int i = 0; i < jours.length; i++)
            libelles[i] = jours[i].equals("ALL") ? getString(R.string.pref_lbl_epg_all) : getString(R.string.pref_lbl_epg_days, jours[i]);
        ecran.addPreference(liste("list_preference_initial_EPG_load", R.string.pref_lbl_epg_load, "1", libelles, jours));
    }

    CheckBoxPreference caseACocher(String cle, int titre)
    {
        CheckBoxPreference p = new CheckBoxPreference(this);
        p.setKey(cle);
        p.setTitle(titre);
        p.setDefaultValue(true);
        return p;
    }

    ListPreference liste(String cle, int titre, String defaut, String[] libelles, String[] valeurs)
    {
        ListPreference p = new ListPreference(this);
        p.setKey(cle);
        p.setTitle(titre);
        p.setDialogTitle(titre);
        p.setEntries(libelles);
        p.setEntryValues(valeurs);
        p.setDefaultValue(defaut);
        // The summary shows the chosen entry.
        p.setSummary("%s");
        return p;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the preferences of the activity it is attached to.
     */
    public static class Ecran extends PreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            PreferenceScreen ecran = getPreferenceManager().createPreferenceScreen(getActivity());
            ((ReglageGeneralActivity) getActivity()).remplir(ecran);
            setPreferenceScreen(ecran);
        }
    }
}
