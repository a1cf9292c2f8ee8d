package com.ag44.zapette2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Kodi remote against the Kodi stand-in, through the app's own screens:
 * each user action, then what the app shows and what the stand-in's player does.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KodiRemoteTest
{
    MainActivity main;

    @Before
    public void setUp() throws Exception
    {
        main = AppRun.start();
        // ThreadKodi must have loaded Kodi's channels for the TVH → Kodi mapping.
        AppRun.waitFor(() -> ThreadKodi.jsonChannels.size() == 6, 20000);
    }

    static void until(Supplier<Boolean> s) throws InterruptedException
    {
        AppRun.waitFor(s, 20000);
    }

    /** Long-press on the first row of the Now list plays that row's channel on Kodi. */
    @Test
    public void b_nowListLongPressPlaysChannel() throws Exception
    {
        main.afficherRubrique(MainActivity.POSITION_ENCEMOMENT);
        ListView lv = main.listeProgrammesFragment.m_listNow;
        EpgElem e = (EpgElem) lv.getAdapter().getItem(0);
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        until(() -> AppRun.kodi.playingChannelId() == 10 + e.channelid);
        // ThreadKodi's poll brings it back into the "Kodi plays" row with the TVH channel.
        until(() -> MainActivity.m_subsKodiAdapter.getCount() == 1 && ThreadKodi.playingItem.channel != null
                && ThreadKodi.playingItem.channel.chid == e.channelid);
    }

    /** Programme dialog from the Now list, long-press Play: the channel plays on Kodi. */
    @Test
    public void c_programmeDialogLongPressPlay() throws Exception
    {
        main.afficherRubrique(MainActivity.POSITION_ENCEMOMENT);
        ListView lv = main.listeProgrammesFragment.m_listNow;
        EpgElem e = (EpgElem) lv.getAdapter().getItem(1);
        lv.performItemClick(null, 1, 1);
        AppRun.idle();
        DialogFragmentProperties d = (DialogFragmentProperties) main.getSupportFragmentManager().findFragmentByTag("missiles");
        assertTrue(d.btnPlay.performLongClick());
        until(() -> AppRun.kodi.playingChannelId() == 10 + e.channelid);
        d.dismiss();
        AppRun.idle();
    }

    /** Recording dialog from the finished list, long-press Play: Kodi plays its PVR file. */
    @Test
    public void d_recordingDialogLongPressPlay() throws Exception
    {
        main.afficherRubrique(MainActivity.POSITION_ENREGISTREMENTS);
        RecordingsFragment f = main.recordingsFragment;
        f.tabIB.get(0).performClick();
        // The pager builds its pages when laid out; Robolectric draws no frames for an activity
        // started in an earlier test, so it is laid out here.
        int w = View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), h = View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY);
        f.mViewPager.measure(w, h);
        f.mViewPager.layout(0, 0, 320, 480);
        AppRun.idle();
        ListView lv = findList(f.mViewPager, 0);
        int pos = 0;
        while (((Enregistrement) lv.getAdapter().getItem(pos)).id != 3)
            pos++;
        lv.performItemClick(null, pos, pos);
        AppRun.idle();
        DialogFragmentRecordingProperties d = (DialogFragmentRecordingProperties) main.getSupportFragmentManager().findFragmentByTag("missiles");
        assertTrue(d.btnPlay.performLongClick());
        until(() -> "pvr://recordings/tv/active/Le Grand Débat, TV (Info Continue).pvr".equals(AppRun.kodi.playingFile()));
        d.dismiss();
        AppRun.idle();
    }

    /** The Kodi status icon shows drawable id (told apart by their colours). */
    boolean status(int id)
    {
        return ((GradientDrawable) main.getDrawable(id)).getColor().getDefaultColor()
                == ((GradientDrawable) main.imageViewStatKodi.getDrawable()).getColor().getDefaultColor();
    }

    static ListView findList(View v, int id)
    {
        if (v instanceof ListView && v.getId() == id)
            return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
        {
            ListView l = findList(((ViewGroup) v).getChildAt(i), id);
            if (l != null)
                return l;
        }
        return null;
    }

    PlayerNavigatorFragment kodiPage() throws Exception
    {
        main.afficherRubrique(MainActivity.POSITION_KODIPLAYER);
        PlayerNavigatorFragment n = main.playerNavigatorFragment;
        until(() -> n.spinner.getAdapter().getCount() == 2);
        return n;
    }

    /** Kodi page: the spinner lists Kodi's sources, and picking one lists its folder. */
    @Test
    public void e_sourcesBrowseAndPlay() throws Exception
    {
        PlayerNavigatorFragment n = kodiPage();
        View row = n.spinner.getAdapter().getView(1, null, n.spinner);
        assertEquals("Enregistrements TV", ((TextView) row.findViewById(R.id.textViewPlayerFile)).getText().toString());
        n.spinner.setSelection(0);
        until(() -> n.adapter.getCount() == 3);
        // Folders first, then files by label.
        assertEquals("Films", ((PlayerItem) n.adapter.getItem(0)).getLabel());
        assertEquals("Bande-annonce.mp4", ((PlayerItem) n.adapter.getItem(2)).getLabel());
        n.listePlayerNavi.performItemClick(null, 0, 0);
        until(() -> n.adapter.getCount() == 2 && ((PlayerItem) n.adapter.getItem(0)).getLabel().startsWith("Le Grand"));
        n.listePlayerNavi.performItemClick(null, 1, 1);
        until(() -> "/media/videos/Films/Nuit d'été.mkv".equals(AppRun.kodi.playingFile()));
        View back = n.getView().findViewById(R.id.imageButtonPlayerBack);
        back.performClick();
        until(() -> n.adapter.getCount() == 3);
        ShadowToast.reset();
        back.performClick();
        AppRun.idle();
        assertEquals("Already at the top folder", ShadowToast.getTextOfLatestToast());
        assertEquals("/media/videos", PlayerNavigatorFragment.trimSlashesEnd(n.adapter.directory));
    }

    /** Polling shows the playing item, its progress and streams; the Kodi status is on. */
    @Test
    public void g_pollingShowsPlayingItem() throws Exception
    {
        PlayerNavigatorFragment n = kodiPage();
        // Set-up: the file is started as a tap in the browser does.
        new XBMCSendRequestTask().execute("13", "/media/videos/Séries/Les Voisins/Saison 1/Les Voisins S01E02.mkv");
        until(() -> "Le jardin".equals(n.tvLabel.getText().toString()) && "00:27:00".equals(n.tvHourTotal.getText().toString()));
        assertEquals("h264 (1920x1080) - ac3 fre 6 channels", n.tvInfos.getText().toString());
        assertEquals(View.VISIBLE, n.llBlockKodiNavi.getVisibility());
        until(() -> MainActivity.m_subsKodiAdapter.getCount() == 1 && "Le jardin".equals(ThreadKodi.playingItem.title));
        View r = MainActivity.m_subsKodiAdapter.getView(0, null, (ViewGroup) main.findViewById(R.id.listViewSubsKodi));
        assertEquals("00:27:00", ((TextView) r.findViewById(R.id.tvWeight)).getText().toString());
        assertTrue(status(R.drawable.working_on));
    }

    /** Transport buttons and the seek bar drive Kodi's player. */
    @Test
    public void f_transportAndSeek() throws Exception
    {
        PlayerNavigatorFragment n = kodiPage();
        new XBMCSendRequestTask().execute("13", "/media/videos/Films/Le Grand Voyage (2019).mkv");
        until(() -> XBMCApiHelper.activeplayer == 1 && n.totalLengthSec == 6120);
        View v = n.getView();
        v.findViewById(R.id.imageButtonPlay).performClick();
        until(() -> AppRun.kodi.isPaused());
        double p = AppRun.kodi.positionSeconds();
        int[] ids = {R.id.imageButtonForward, R.id.imageButtonSkipForward, R.id.imageButtonBackward, R.id.imageButtonSkipBackward};
        double[] to = {p + 30, p + 630, p + 600, p};
        for (int i = 0; i < ids.length; i++)
        {
            v.findViewById(ids[i]).performClick();
            double t = to[i];
            until(() -> Math.abs(AppRun.kodi.positionSeconds() - t) < 0.01);
        }
        v.findViewById(R.id.imageButtonAudioNext).performClick();
        v.findViewById(R.id.imageButtonSubtitlesNext).performClick();
        until(() -> AppRun.kodi.audioIndex() == 1 && AppRun.kodi.subtitleIndex() == 1);
        SeekBar.OnSeekBarChangeListener l = shadowOf(n.seek).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(n.seek);
        n.seek.setProgress(50);
        assertEquals("00:51:00", n.tvProgress.getText().toString());
        l.onStopTrackingTouch(n.seek);
        until(() -> AppRun.kodi.positionSeconds() == 3060);
        v.findViewById(R.id.imageButtonStop).performClick();
        until(() -> !AppRun.kodi.isPlaying() && n.llBlockKodiNavi.getVisibility() == View.GONE);
    }

    /**
     * Kodi settings screen: the typed values are what Database hands to the Kodi requests.
     * Runs first: Robolectric gives each test a new Application, and the app started in the first
     * test keeps reading that one's settings.
     */
    @Test
    public void a_settingsWriteTheKodiKeys() throws Exception
    {
        ReglageKodiActivity a = Robolectric.buildActivity(ReglageKodiActivity.class).setup().get();
        AppRun.idle();
        PreferenceFragment f = (PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
        String[][] typed = {{"key_pref_title_kodi_host", "localhost"}, {"key_pref_title_kodi_port", "8081"},
                {"key_pref_title_kodi_port_event", "9091"}, {"key_pref_title_kodi_login", "kodi"}, {"key_pref_title_kodi_password", "pw"}};
        try
        {
            ListView lv = f.getView().findViewById(android.R.id.list);
            for (int i = 0; i < typed.length; i++)
            {
                // Tap the row, type the value, OK.
                lv.performItemClick(null, i, i);
                AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
                ((EditTextPreference) f.findPreference(typed[i][0])).getEditText().setText(typed[i][1]);
                dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                AppRun.idle();
            }
            assertEquals("http://localhost:8081/", Database.getXbmcServer());
            assertEquals(9091, Database.getXbmcJsonRPCPort());
            assertEquals("kodi", Database.getXbmcLogin());
            assertEquals("pw", Database.getXbmcPassword());
            assertEquals("localhost", ((EditTextPreference) f.findPreference("key_pref_title_kodi_host")).getSummary());
        }
        finally
        {
            PreferenceManager.getDefaultSharedPreferences(main).edit().putString("key_pref_title_kodi_host", "127.0.0.1")
                    .putString("key_pref_title_kodi_port", "" + AppRun.kodi.port()).remove("key_pref_title_kodi_login")
                    .remove("key_pref_title_kodi_password").remove("key_pref_title_kodi_port_event").commit();
        }
        // Back on the stand-in; seen here, as a redraw posted at the end of a test is lost.
        until(() -> status(R.drawable.working_on));
    }

    /** Kodi unreachable (a closed port): the status turns off, the page and actions don't crash. */
    @Test
    public void h_unreachableKodi() throws Exception
    {
        PlayerNavigatorFragment n = kodiPage();
        int closed;
        try (ServerSocket s = new ServerSocket(0))
        {
            closed = s.getLocalPort();
        }
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("key_pref_title_kodi_port", "" + closed).commit();
        try
        {
            // Showing the page asks Kodi for its sources, and Stop goes out; neither is answered.
            main.afficherRubrique(MainActivity.POSITION_KODIPLAYER);
            n.getView().findViewById(R.id.imageButtonStop).performClick();
            until(() -> status(R.drawable.working_orange));
            assertFalse(main.isFinishing());
            assertEquals(2, n.spinner.getAdapter().getCount());
        }
        finally
        {
            PreferenceManager.getDefaultSharedPreferences(main).edit().putString("key_pref_title_kodi_port", "" + AppRun.kodi.port()).commit();
        }
        until(() -> status(R.drawable.working_on));
    }
}
