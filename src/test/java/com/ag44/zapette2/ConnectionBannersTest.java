/*
 * Drives MainActivity through three connection failures in a fixed order, sharing one activity in
 * the static main field. Test a clears the saved servers and launches the app, and tests b and c
 * add profiles to that same running activity through choose. Each test waits for a Snackbar
 * banner, reads its text with message and taps its action with action. action checks the action
 * label before clicking and then lets the main looper run. Tests b and c rely on a having run
 * first, because choose and the waits use main.
 */
package com.ag44.zapette2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;


import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import java.net.ServerSocket;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;



/**
 * The banners that guide the user when there is no server, the server is down or the
 * password is wrong. The app starts with no server saved; the user then picks server profiles from
 * the drawer, in the order of the test names.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectionBannersTest
{
    /**
     * Set only by a_noServerOffersToCreateOne; b and c reuse it, so either of them run alone finds
     * main null.
     */
    private static MainActivity main;

    @Test
    public void a_noServerOffersToCreateOne() throws Exception
    {
        AppRun.configure();
        // Removing the "servers" key before launch makes the app start with no profile, which is
        // what brings up snackServeur rather than snackConnection.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("servers").commit();
        main = AppRun.launch();
        // The lambda yields null, not false, until the banner is shown; the same form is used in
        // the waits below.
        AppRun.waitFor(() -> main.snackServeur != null && main.snackServeur.isShown() ? true : null, 10000);
        assertEquals("No Tvheadend server set up", message(main.snackServeur));
        action(main.snackServeur, "Add one");
        Intent i = AppRun.started(main);
        assertEquals(ReglageTVHServerActivity.class.getName(), i.getComponent().getClassName());
        // The add action leaves nCurrentServer at -1, not at the index of a saved profile.
        assertEquals(-1, ReglageTVHActivity.nCurrentServer);
    }

    @Test
    public void b_serverDownOffersRetry() throws Exception
    {
        int deadPort;
        // Binding port 0 lets the system pick a free port, and closing the socket at the end of
        // the try leaves a port that nothing listens on, so the HTSP connection fails.
        try (ServerSocket s = new ServerSocket(0))
        {
            deadPort = s.getLocalPort();
        }
        ServeurTVH s = choose("Down", deadPort, AppRun.PASS);
        AppRun.waitFor(() -> main.snackConnection != null && main.snackConnection.isShown() ? true : null, 10000);
        assertEquals("Tvheadend server unreachable", message(main.snackConnection));
        assertEquals(R.drawable.working_orange, shadowOf(main.imageViewStatTVH.getDrawable()).getCreatedFromResId());

        // The same ServeurTVH object sits in Database.tabServeurs, so changing its port lets Retry
        // reach the live server without choosing a profile again.
        s.setPortHtsp(AppRun.tvh.getHtspPort()); // the server is back on its port
        action(main.snackConnection, "Retry");
        // Retry must complete a full initial load, with all 6 channels, before the banner is
        // checked as gone.
        AppRun.waitFor(() -> MainActivity.bInitialLoadDone && Database.tabChaines.size() == 6 ? true : null, 20000);
        AppRun.waitFor(() -> !main.snackConnection.isShownOrQueued(), 5000);
        assertEquals(R.drawable.working_on, shadowOf(main.imageViewStatTVH.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void c_wrongPasswordOffersToEditTheServer() throws Exception
    {
        choose("Wrong password", AppRun.tvh.getHtspPort(), "not-the-password");
        AppRun.waitFor(() -> main.snackConnection != null && main.snackConnection.isShown()
                && message(main.snackConnection).contains("refused") ? true : null, 10000);
        // A refused login must not mark the initial load as done.
        assertFalse(MainActivity.bInitialLoadDone);
        action(main.snackConnection, "Edit");
        assertEquals(ReglageTVHActivity.class.getName(), AppRun.started(main).getComponent().getClassName());
    }

    /** Saves a new server profile and taps it in the drawer. */
    private static ServeurTVH choose(String name, int htspPort, String password) throws Exception
    {
        ServeurTVH s = new ServeurTVH();
        s.setLibelle(name);
        s.setIP("127.0.0.1");
        s.setPort(AppRun.tvh.getHttpPort());
        s.setPortHtsp(htspPort);
        s.setLogin(AppRun.USER);
        s.setPassword(password);
        Database.tabServeurs.add(s);
        Database.ServersSauvegarder();
        main.serveurAdapteur.notifyDataSetChanged();
        ListView lv = main.findViewById(R.id.listViewServeurs);
        shadowOf(lv).populateItems();
        // The new profile was appended, so its row is the last index; the view argument is null
        // because the click only needs the position.
        lv.performItemClick(null, Database.tabServeurs.size() - 1, 0);
        return s;
    }

    private static String message(Snackbar b)
    {
        // snackbar_text and snackbar_action are ids inside the Material library's Snackbar layout.
        return ((TextView) b.getView().findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    private static void action(Snackbar b, String label)
    {
        TextView v = b.getView().findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals(label, v.getText().toString());
        v.performClick();
        // Runs the work posted by the click, so started activities and new banners can be seen
        // once action returns.
        AppRun.idle();
    }
}
