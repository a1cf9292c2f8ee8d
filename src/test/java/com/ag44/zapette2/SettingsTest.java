/*
 * Checks the settings screens with Robolectric. These are the hub that opens three screens and the
 * general preferences with the keys they write. They also include the Tvheadend server list with
 * its add, edit and delete actions, the server editor's connection test against AppRun.tvh, and
 * the About screen. Each test calls AppRun.start() first. It then builds the screen directly with
 * Robolectric.buildActivity, or follows the intent a tap started through open(). test() taps Test,
 * waits until ReglageTVHServerActivity.testTask is null and reads the status text. The paid flag
 * and Database.currentServerTest are put back in finally blocks where tests change them.
 */
package com.ag44.zapette2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Settings hub, general settings, Tvheadend server list and editor, About. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
    /** Opens the activity that a tap just started. */
    static <T extends Activity> T open(Activity from, Class<T> c)
    {
        // The intent most recently started from the activity; the class check below makes a wrong
        // target fail here.
        Intent i = AppRun.started(from);
        assertEquals(c.getName(), i.getComponent().getClassName());
        // Built with that intent so its extras reach the new activity; setup() takes it through
        // create, start and resume.
        T a = Robolectric.buildActivity(c, i).setup().get();
        AppRun.idle();
        return a;
    }

    static String row(ListView lv, int i, int id)
    {
        // The row is drawn fresh from the adapter and the text of view id is read from it.
        return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(id)).getText().toString();
    }

    @Test
    public void settingsHubListsAndOpensTheThreeScreens() throws Exception
    {
        MainActivity main = AppRun.start();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        ReglageActivity hub = open(main, ReglageActivity.class);
        ListView lv = hub.findViewById(R.id.lvReglages);
        assertEquals(3, lv.getAdapter().getCount());
        assertEquals("General", row(lv, 0, R.id.tvTitre));
        assertEquals("Tvheadend servers", row(lv, 1, R.id.tvTitre));
        assertEquals("Kodi", row(lv, 2, R.id.tvTitre));
        Class<?>[] screens = {ReglageGeneralActivity.class, ReglageTVHActivity.class, ReglageKodiActivity.class};
        for (int i = 0; i < 3; i++)
        {
            // Each tap must start the screen at the same index in screens.
            lv.performItemClick(null, i, i);
            assertEquals(screens[i].getName(), AppRun.started(hub).getComponent().getClassName());
        }
    }

    @Test
    public void generalSettingsWriteTheirFourKeys() throws Exception
    {
        AppRun.start();
        ReglageGeneralActivity g = Robolectric.buildActivity(ReglageGeneralActivity.class).setup().get();
        AppRun.idle();
        ListView lv = g.findViewById(android.R.id.list);
        // Four preferences, taken in order below: two switches, then two lists.
        assertEquals(4, lv.getAdapter().getCount());
        // The screen's own settings: in a later test, Robolectric gives a new activity another settings file than the app's.
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(g);
        lv.performItemClick(null, 0, 0);
        lv.performItemClick(null, 1, 1);
        // After one tap each, both booleans read false; true is given as the fallback, so a
        // missing key would fail.
        assertFalse(p.getBoolean("key_pref_vibrate", true));
        assertFalse(p.getBoolean("key_pref_imageingrid", true));
        lv.performItemClick(null, 2, 2);
        pick("Now");
        // The stored value differs from the label picked: "Now" is stored as "NOW", and "7 day(s)"
        // as "7".
        assertEquals("NOW", p.getString("list_preference_defaultview", ""));
        lv.performItemClick(null, 3, 3);
        pick("7 day(s)");
        assertEquals("7", p.getString("list_preference_initial_EPG_load", ""));
    }

    /** Picks an entry in the list preference's dialog. */
    static void pick(String entry)
    {
        AppRun.idle();
        // The list preference's choices are in the most recent dialog.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = d.getListView();
        for (int i = 0; i < choices.getCount(); i++)
            if (entry.equals(String.valueOf(choices.getItemAtPosition(i))))
                choices.performItemClick(null, i, i);
        AppRun.idle();
        // A choice must close the dialog.
        assertFalse(d.isShowing());
    }

    @Test
    public void serverListShowsTheServerAndASecondNeedsPaid() throws Exception
    {
        AppRun.start();
        ReglageTVHActivity a = Robolectric.buildActivity(ReglageTVHActivity.class).setup().get();
        ListView lv = a.findViewById(R.id.lvReglagesTvh);
        assertEquals(1, lv.getAdapter().getCount());
        // The current server's label gets " (current)" appended.
        assertEquals(Database.tabServeurs.get(0).getLibelle() + " (current)", row(lv, 0, R.id.tvTitre));
        // The description is the IP and HTSP port joined by a colon.
        assertEquals("127.0.0.1:" + AppRun.tvh.getHtspPort(), row(lv, 0, R.id.tvDesc));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_addtvhsrv));
        AppRun.idle();
        // Without payment, adding shows the "notpaid" fragment and starts no activity.
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("notpaid"));
        assertNull(AppRun.started(a));
        AppRun.main.setPaid(true, true, 0); // test code only: the paid branch
        try
        {
            a.onOptionsItemSelected(new RoboMenuItem(R.id.action_addtvhsrv));
            assertEquals(ReglageTVHServerActivity.class.getName(), AppRun.started(a).getComponent().getClassName());
            // -1 tells the editor it is making a new server.
            assertEquals(-1, ReglageTVHActivity.nCurrentServer);
        }
        finally
        {
            // Set back to unpaid in finally so later tests see the usual state.
            AppRun.main.setPaid(false, true, 0);
        }
    }

    @Test
    public void deleteServerAfterConfirmation() throws Exception
    {
        AppRun.start();
        ServeurTVH autre = new ServeurTVH();
        autre.setLibelle("Autre");
        autre.setIP("127.0.0.1");
        // A second server, added only in memory, is the one to delete.
        Database.tabServeurs.add(autre);
        ReglageTVHActivity a = Robolectric.buildActivity(ReglageTVHActivity.class).setup().get();
        ListView lv = a.findViewById(R.id.lvReglagesTvh);
        // The long press on row 1 picks that server for the context menu.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
        a.onContextItemSelected(new RoboMenuItem(R.id.action_delete));
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete this server?", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        // Only the first server is left.
        assertEquals(1, lv.getAdapter().getCount());
        // The saved "servers" setting is written again without the deleted one.
        assertFalse(Database.getSettingString("servers").contains("Autre"));
        // The current server is still the same object, the first of the list.
        assertSame(Database.currentServer, Database.tabServeurs.get(0));
    }

    /** From the list's "Edit", the server is tested against the stand-in and saved under a new label. */
    @Test
    public void editServerTestConnectionThenSave() throws Exception
    {
        AppRun.start();
        ReglageTVHActivity list = Robolectric.buildActivity(ReglageTVHActivity.class).setup().get();
        ListView lv = list.findViewById(R.id.lvReglagesTvh);
        // The long press on row 0 and then "Edit" open the editor on that server.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        list.onContextItemSelected(new RoboMenuItem(R.id.action_modify));
        ReglageTVHServerActivity e = open(list, ReglageTVHServerActivity.class);
        assertEquals("127.0.0.1", e.tvIP.getText().toString());
        assertEquals("" + AppRun.tvh.getHtspPort(), e.tvPortHtsp.getText().toString());
        assertEquals(AppRun.USER, e.tvLogin.getText().toString());
        e.tvLib.setText("Salon");
        String status = test(e);
        assertTrue(status, status.contains("Connected to the server") && status.endsWith("Test passed"));
        // OK is shown only after a passed test; the next test shows it hidden after a failure.
        assertEquals(View.VISIBLE, e.btnOK.getVisibility());
        e.btnOK.performClick();
        assertTrue(e.isFinishing());
        assertEquals("Salon", Database.tabServeurs.get(0).getLibelle());
        // The saved "servers" string holds the new label in double quotes.
        assertTrue(Database.getSettingString("servers").contains("\"Salon\""));
        // The list behind the editor draws the new label.
        assertEquals("Salon (current)", row(lv, 0, R.id.tvTitre));
    }

    @Test
    public void connectionTestReportsWrongPasswordAndServerDown() throws Exception
    {
        AppRun.start();
        // Index 0 makes the editor open on the first saved server.
        ReglageTVHActivity.nCurrentServer = 0;
        ReglageTVHServerActivity e = Robolectric.buildActivity(ReglageTVHServerActivity.class).setup().get();
        e.tvPassword.setText("wrong");
        String status = test(e);
        assertTrue(status, status.contains("Wrong user name or password") && status.endsWith("Test failed"));
        assertEquals(View.GONE, e.btnOK.getVisibility());
        e.tvPassword.setText(AppRun.PASS);
        // Port 0 gets a free port; when the socket closes at the end of the try, nothing listens
        // there and the connection is refused.
        try (ServerSocket s = new ServerSocket(0))
        {
            e.tvPortHtsp.setText("" + s.getLocalPort());
        }
        status = test(e);
        assertTrue(status, status.contains("Cannot connect to the server") && status.endsWith("Test failed"));
        assertEquals(View.GONE, e.btnOK.getVisibility());
        // Failed tests leave the saved password as it was.
        assertEquals(AppRun.PASS, Database.tabServeurs.get(0).getPassword());
    }

    /** The test needs only the HTSP port: with the HTTP port left empty, OK saves and keeps the saved one. */
    @Test
    public void emptyHttpPortStillSaves() throws Exception
    {
        AppRun.start();
        ReglageTVHActivity.nCurrentServer = 0;
        ReglageTVHServerActivity e = Robolectric.buildActivity(ReglageTVHServerActivity.class).setup().get();
        e.tvPortHttp.setText("");
        String status = test(e);
        assertTrue(status, status.endsWith("Test passed"));
        e.btnOK.performClick();
        assertTrue(e.isFinishing());
        // The saved server keeps its HTTP port even though the field was empty.
        assertEquals(AppRun.tvh.getHttpPort(), Database.tabServeurs.get(0).getPortHttp());
    }

    /** The screen made again while a test waits on a silent server: the earlier test closes its connection. */
    @Test
    public void recreatedScreenClosesTheRunningTestsConnection() throws Exception
    {
        AppRun.start();
        ReglageTVHActivity.nCurrentServer = 0;
        // Kept, because the test left running puts its own server in this field.
        ServeurTVH before = Database.currentServerTest;
        ReglageTVHServerActivity e = Robolectric.buildActivity(ReglageTVHServerActivity.class).setup().get();
        // A socket that accepts the connection but never answers keeps the app's test waiting.
        try (ServerSocket s = new ServerSocket(0))
        {
            e.tvPortHtsp.setText("" + s.getLocalPort());
            e.btnTest.performClick();
            // Without a timeout, a connection that never comes would block accept() for good.
            s.setSoTimeout(5000);
            try (Socket c = s.accept())
            {
                Robolectric.buildActivity(ReglageTVHServerActivity.class).setup(); // as after a rotation
                c.setSoTimeout(5000);
                // read() returns -1 only once the app closes its end; the 5000 ms read timeout
                // throws and fails the test if it does not.
                InputStream in = c.getInputStream();
                while (in.read() >= 0) ; // the hello, then the end of the connection
            }
        }
        finally
        {
            Database.currentServerTest = before; // the detached test leaves its server in place
        }
    }

    /** Taps Test and waits for the end of the test; gives the status lines. */
    static String test(ReglageTVHServerActivity e) throws Exception
    {
        e.btnTest.performClick();
        // The test runs in the background; a null testTask means it has ended, with a limit of
        // 15000 ms.
        AppRun.waitFor(() -> ReglageTVHServerActivity.testTask == null, 15000);
        return e.tvStatus.getText().toString();
    }

    @Test
    public void aboutShowsTheVersion() throws Exception
    {
        MainActivity main = AppRun.start();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
        AboutActivity about = open(main, AboutActivity.class);
        // The version name comes from the package manager, not from the screen.
        String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        // A non-empty version makes the two checks below more than trivially true.
        assertFalse(version.isEmpty());
        assertEquals("About Zapette V" + version, about.getTitle().toString());
        assertEquals("V " + version, ((TextView) about.findViewById(R.id.textViewVersion)).getText().toString());
    }
}
