/*
 * Robolectric tests of the start-up path: the splash starting MainActivity, the first-run licence
 * and what's-new dialogs, the family and purchase checks against a server, the unpaid limits (a
 * 48-hour grid, a not-paid dialog on write actions and on every tenth programme tap), and screen
 * logging. app() builds the app once into static fields and captures the first-run dialogs before
 * any test answers them, so all tests share one activity and its state. Tests that change the paid
 * flag or the server URL restore them in finally blocks so that later tests still run unpaid
 * against the usual server. An unreachable server is simulated with a port that nothing listens
 * on.
 */
package com.ag44.zapette2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ag44.zapette2.utils.ZapetteCrypto;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Splash, EULA, what's new, the licence checks at start, the paid gates, ads and analytics hooks. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest
{
    /**
     * Filled once by app(), so every test in the class sees the same splash, start intent and
     * first-run dialogs.
     */
    static SplashActivity splash;
    static Intent next;
    static AlertDialog eula, updates;

    /** AppRun.start, but keeps the splash and the first-run dialogs as the user saw them, unanswered. */
    static MainActivity app() throws Exception
    {
        // Once AppRun.main is set, later calls skip the build and return the same activity, so the
        // dialogs are captured only on the first call.
        if (AppRun.main == null)
        {
            AppRun.configure();
            splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // The splash starts MainActivity after a wait, so this polls for the started intent
            // for up to 10 s; that same intent then builds MainActivity so it gets the splash's
            // extras.
            next = AppRun.waitFor(() -> shadowOf(splash).getNextStartedActivity(), 10000);
            AppRun.main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            AppRun.idle();
            // Looked up right after the first idle, before any test clicks them; a dialog that is
            // not showing leaves the field null.
            eula = shown("EULA");
            updates = shown("New in");
            // The supplier gives null until the initial load flag is set and the channel table is
            // non-empty, which waits up to 30 s for both.
            AppRun.waitFor(() -> MainActivity.bInitialLoadDone && !Database.tabChaines.isEmpty() ? true : null, 30000);
        }
        return AppRun.main;
    }

    /**
     * Scans every dialog shown so far and returns the first one still showing whose title starts
     * with the prefix. String.valueOf turns a null title into the text "null" instead of throwing.
     * Gives null when no dialog matches.
     */
    static AlertDialog shown(String title)
    {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getTitle()).startsWith(title))
                return (AlertDialog) d;
        return null;
    }

    static boolean pref(String key)
    {
        return Database.getSettingBoolean(key);
    }

    /**
     * A setting as saved in the app's settings file. Robolectric gives each test a new settings
     * cache, so the dialogs, which keep the settings object of the first test, are checked on disk.
     */
    static boolean saved(String key) throws Exception
    {
        // The default shared preferences file: shared_prefs/<package>_preferences.xml under the
        // data directory.
        File f = new File(AppRun.main.getDataDir(), "shared_prefs/" + AppRun.main.getPackageName() + "_preferences.xml");
        // Matches the XML form of a true boolean, so a missing key and a false value both give
        // false. For example, saved("eula_") is true only once the file holds <boolean
        // name="eula_" value="true" />.
        return new String(Files.readAllBytes(f.toPath()), "UTF-8").contains("<boolean name=\"" + key + "\" value=\"true\" />");
    }

    static DialogFragment notPaid()
    {
        Fragment f = AppRun.main.getSupportFragmentManager().findFragmentByTag("notpaid");
        // Gives the fragment only while its dialog exists and is showing, so a dismissed fragment
        // or one without a dialog yet reads as null and callers can loop on it.
        return f != null && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing() ? (DialogFragment) f : null;
    }

    static void closeNotPaid()
    {
        if (notPaid() != null) notPaid().dismiss();
        // Lets the dismiss transaction run before the next check.
        AppRun.idle();
    }

    static String versionName() throws Exception
    {
        return AppRun.main.getPackageManager().getPackageInfo(AppRun.main.getPackageName(), 0).versionName;
    }

    @Test
    public void splashFadesInThenStartsMain() throws Exception
    {
        app();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // An alpha of at least 1 means the fade-in finished before MainActivity started.
        assertTrue(splash.iv.getAlpha() >= 1f);
        // A touch ends the wait early, long before the 3 s.
        SplashActivity s = Robolectric.buildActivity(SplashActivity.class).setup().get();
        long t = SystemClock.uptimeMillis();
        s.iv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The 2.5 s limit is under the 3 s splash wait, so only the touch can start MainActivity
        // in time.
        assertEquals(MainActivity.class.getName(), AppRun.waitFor(() -> shadowOf(s).getNextStartedActivity(), 2500).getComponent().getClassName());
    }

    @Test
    public void splashDialogEndingWhileTheAppIsInTheBackgroundCloses() throws Exception
    {
        app();
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        SplashDialogFragment f = new SplashDialogFragment();
        f.show(host.get().getSupportFragmentManager(), "splash");
        AppRun.idle();
        // Stopping the host means the fragment's wait ends while its activity is in the
        // background.
        host.pause().stop();
        f.onTouch(null, null); // a touch ends the wait early
        // The supplier gives null while the fragment is still added.
        AppRun.waitFor(() -> f.isAdded() ? null : true, 5000);
        host.start().resume();
        // After the host comes back, no fragment is left under the "splash" tag.
        assertNull(host.get().getSupportFragmentManager().findFragmentByTag("splash"));
    }

    @Test
    public void eulaShownOnFirstRunAndAccepted() throws Exception
    {
        app();
        assertEquals("EULA Zapette v" + versionName(), shadowOf(eula).getTitle().toString());
        String msg = shadowOf(eula).getMessage().toString();
        assertTrue(msg, msg.startsWith("End-user licence agreement for Zapette") && msg.contains("Paul Martin") && !msg.contains("{"));
        assertFalse(saved("eula_"));
        // The positive button is the accept action.
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertTrue(saved("eula_"));
        assertFalse(eula.isShowing());
    }

    @Test
    public void whatsNewShownOncePerVersion() throws Exception
    {
        MainActivity main = app();
        assertEquals("New in Zapette v" + versionName(), shadowOf(updates).getTitle().toString());
        String upd = String.valueOf(shadowOf(updates).getMessage());
        assertTrue(upd, upd.contains("Family sharing"));
        int code = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionCode;
        updates.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Checked before idle, showing that the flag is written on a later pass of the main loop.
        // The key includes the versionCode, so each new version shows the dialog again.
        assertFalse(saved("updates_" + code));
        AppRun.idle();
        assertTrue(saved("updates_" + code));
        assertFalse(updates.isShowing());
    }

    @Test
    public void familyCheckAtStartRefusedLeavesUnpaidAndStartsThreads() throws Exception
    {
        MainActivity main = app();
        assertTrue(AppRun.zapette.actions().contains("family_verify"));
        assertFalse(MainActivity.getPaid());
        assertTrue(MainActivity.bVerified);
        assertFalse(pref(Database.ZAP_SETTING_FAMILY_REGISTERED));
        assertTrue(MainActivity.bInitDone && ThreadDownloadEPG.threadDLEPG != null && !Database.tabChaines.isEmpty());
        // Server unreachable: the app tells the user, and still stays unpaid.
        String url = ZapetteCrypto.baseUrl;
        // closedPort gives a port whose socket has already been closed, so the connection is
        // refused.
        ZapetteCrypto.baseUrl = "http://127.0.0.1:" + closedPort();
        try
        {
            new ZapetteSrvVerifyFamilyTask().execute();
            AlertDialog d = AppRun.waitFor(() -> shown("Family"), 10000);
            assertTrue(shadowOf(d).getMessage().toString().startsWith("Could not check the family status ("));
            d.dismiss();
        }
        finally
        {
            // Restored so that later tests, which share the static URL, reach the usual server
            // again.
            ZapetteCrypto.baseUrl = url;
        }
        assertFalse(MainActivity.getPaid());
    }

    @Test
    public void purchaseStatusCheckRefused() throws Exception
    {
        app();
        ZapetteSrvVerifyTask task = new ZapetteSrvVerifyTask();
        // get() blocks until the task has finished, so its fields can be read right away.
        task.execute().get();
        assertFalse(task.bAuthorized);
        assertFalse(task.jsono.getBoolean("authorized"));
        assertTrue(AppRun.zapette.actions().contains("billing_verify"));
        assertFalse(MainActivity.getPaid());
        // Server unreachable: the check fails with the app's message.
        String url = ZapetteCrypto.baseUrl;
        ZapetteCrypto.baseUrl = "http://127.0.0.1:" + closedPort();
        try
        {
            ZapetteSrvVerifyTask down = new ZapetteSrvVerifyTask();
            down.execute().get();
            assertFalse(down.bAuthorized);
            // The purchase check reports the same message text as the family check.
            assertTrue(down.jsono.getString("error").startsWith("Could not check the family status ("));
        }
        finally
        {
            ZapetteCrypto.baseUrl = url;
        }
    }

    @Test
    public void unpaidGridStopsAt48hAndWriteActionsShowNotPaid() throws Exception
    {
        MainActivity main = app();
        ProgrammesView pv = ProgrammesView.programmesView;
        long now = System.currentTimeMillis();
        pv.goToTime(now, false);
        assertFalse(drawnTexts(pv).contains("Trial version"));
        // 72 hours ahead is past the 48-hour free window, so the trial banner texts are drawn.
        pv.goToTime(now + 72 * 3600 * 1000L, false);
        List<String> texts = drawnTexts(pv);
        assertTrue(texts.contains("Trial version") && texts.contains("The free grid shows 48H"));
        main.setPaid(true, true, 0); // test code only: the paid branch
        try
        {
            AppRun.idle();
            assertFalse(drawnTexts(pv).contains("Trial version"));
        }
        finally
        {
            // Restored in finally so that the other tests stay unpaid even if an assertion fails.
            main.setPaid(false, true, 0);
            AppRun.idle();
        }
        pv.goToTime(now, false);

        // A write action (manual recording) is stopped by the pay-wall.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_addrec));
        AppRun.idle();
        // The add-recording menu item shows a dialog. Its positive button is the write action
        // being gated.
        AlertDialog addrec = (AlertDialog) ShadowDialog.getLatestDialog();
        addrec.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertNotNull(notPaid());
        // The pay-wall stops the action before any addDvrEntry request is sent.
        assertNull(AppRun.tvh.lastRequest("addDvrEntry"));
        closeNotPaid();
        addrec.dismiss();
        AppRun.idle();
    }

    @Test
    public void everyTenthProgrammeTapShowsNotPaidWhenUnpaid() throws Exception
    {
        MainActivity main = app();
        // Earlier tests have already tapped, so the tap count is unknown here. The loop taps until
        // the dialog appears and fails if that takes more than 10 taps.
        closeNotPaid();
        int taps = 0;
        while (notPaid() == null)
        {
            tapNow();
            assertTrue(++taps <= 10);
        }
        closeNotPaid();
        // Right after a nag, 9 taps show nothing and the 10th shows it, which proves a period of
        // exactly ten.
        for (int i = 0; i < 9; i++)
            tapNow();
        assertNull(notPaid());
        tapNow();
        assertNotNull(notPaid());
        closeNotPaid();
        main.setPaid(true, true, 0); // test code only: a paid user sees no nag
        try
        {
            for (int i = 0; i < 10; i++)
                tapNow();
            assertNull(notPaid());
        }
        finally
        {
            main.setPaid(false, true, 0);
        }
    }

    @Test
    public void nowAndTonightPagesReportTheirScreen() throws Exception
    {
        MainActivity main = app();
        // Turned on so that page changes are logged under the "screen" tag.
        Database.bLogActivated = true;
        try
        {
            // Cleared so that only the two page changes below are counted.
            ShadowLog.clear();
            main.listeProgrammesFragment.mViewPager.setCurrentItem(1);
            main.listeProgrammesFragment.mViewPager.setCurrentItem(0);
            AppRun.idle();
            List<String> screens = new ArrayList<>();
            for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("screen"))
                screens.add(l.msg);
            // Going to page 1 logs "Tonight" and going back to page 0 logs "Today", in that order.
            assertEquals(List.of("Tonight", "Today"), screens);
        }
        finally
        {
            Database.bLogActivated = false;
        }
    }

    /** Taps the first programme of the Now list, then closes its details. */
    static void tapNow()
    {
        MainActivity main = AppRun.main;
        // Clicks position 0 with a null view, which is enough to run the list's click listener.
        main.listeProgrammesFragment.m_listNow.performItemClick(null, 0, 0);
        AppRun.idle();
        Fragment f = main.getSupportFragmentManager().findFragmentByTag("missiles");
        // The details dialog is under the "missiles" tag. Allowing state loss lets it close even
        // if the activity state has been saved.
        if (f != null) ((DialogFragment) f).dismissAllowingStateLoss();
        AppRun.idle();
    }

    static int closedPort() throws Exception
    {
        // Port 0 makes the system pick a free port. The socket is closed when the try block ends,
        // so the returned port is very likely unused.
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    /** The texts the grid draws. */
    static List<String> drawnTexts(ProgrammesView pv)
    {
        List<String> texts = new ArrayList<>();
        // At least 800×600, because the view may not be laid out and may have a zero size. Only
        // the drawText(String, float, float, Paint) overload is recorded, so text drawn through
        // other overloads is not captured.
        Canvas c = new Canvas(Bitmap.createBitmap(Math.max(pv.getWidth(), 800), Math.max(pv.getHeight(), 600), Bitmap.Config.ARGB_8888))
        {
            @Override
            public void drawText(String text, float x, float y, Paint paint)
            {
                texts.add(text);
            }
        };
        pv.draw(c);
        return texts;
    }
}
