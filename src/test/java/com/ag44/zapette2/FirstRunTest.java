/*
 * Runs the app from SplashActivity with no saved server and the EULA not yet answered. The
 * MainActivity and the EULA dialog are kept in static fields, so both tests share one run, and
 * firstRun builds them only on its first call. Test a follows the no-server banner into the server
 * settings screen and cancels there; test b declines the EULA, which finishes the activity.
 */
package com.ag44.zapette2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A first start with no Tvheadend server set up and the EULA not yet answered: cancel of
 * the first server, and the EULA's decline. Declining closes the app, so that test runs last.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FirstRunTest
{
    static MainActivity main;
    static AlertDialog eula;

    /** AppRun.launch with no server in the settings, leaving the EULA unanswered. */
    static MainActivity firstRun() throws Exception
    {
        // Only the first call builds the app; later calls return the same main.
        if (main == null)
        {
            AppRun.configure();
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("servers").commit();
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // Polls until the splash has started its next activity, then builds MainActivity from
            // that Intent so its extras carry over.
            Intent next = AppRun.waitFor(() -> shadowOf(splash).getNextStartedActivity(), 10000);
            main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            AppRun.idle();
            // The EULA is picked out among the shown dialogs by a title starting with "EULA"; if
            // none matches, eula stays null.
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d.isShowing() && String.valueOf(shadowOf((AlertDialog) d).getTitle()).startsWith("EULA"))
                    eula = (AlertDialog) d;
        }
        return main;
    }

    static Snackbar banner(Snackbar not) throws Exception
    {
        // Skips the banner passed as not, so a new instance shown after the cancel is found;
        // passing null accepts any shown banner.
        return AppRun.waitFor(() -> main.snackServeur != null && main.snackServeur != not && main.snackServeur.isShown() ? main.snackServeur : null, 15000);
    }

    @Test
    public void a_cancelOfTheFirstServerShowsTheNoServerBannerAgain() throws Exception
    {
        firstRun();
        Snackbar first = banner(null);
        assertEquals("No Tvheadend server set up", ((TextView) first.getView().findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        first.getView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(ReglageTVHServerActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(-1, ReglageTVHActivity.nCurrentServer);
        ReglageTVHServerActivity e = Robolectric.buildActivity(ReglageTVHServerActivity.class, i).setup().get();
        // The form for a new profile is prefilled with HTTP port 9981.
        assertEquals("9981", e.tvPortHttp.getText().toString());
        e.btnCancel.performClick();
        assertTrue(e.isFinishing());
        // banner(first) only returns a Snackbar other than first, so this proves the banner was
        // shown again and the old one did not simply remain.
        assertNotSame(first, banner(first));
        // Cancel saves no profile.
        assertTrue(Database.tabServeurs.isEmpty());
    }

    @Test
    public void b_eulaDeclineClosesTheAppAndKeepsItUnaccepted() throws Exception
    {
        firstRun();
        assertTrue(eula.isShowing());
        eula.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.idle();
        assertTrue(main.isFinishing());
        // After the decline the "eula_" setting stays false.
        assertFalse(Database.getSettingBoolean("eula_"));
    }
}
