package com.ag44.zapette2;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ag44.zapette2.utils.ZapetteCrypto;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standins.KodiStandIn;
import standins.TvheadendStandIn;
import standins.ZapetteStandIn;

/**
 * Starts the app the way its host does, against the stand-ins in stubs/servers on 127.0.0.1:
 * the servers' addresses go into the app's own settings, then SplashActivity runs and hands on to
 * MainActivity, the EULA is accepted as a user would, and the initial sync is awaited.
 * The app's threads never end, so each test class runs in its own JVM (surefire reuseForks=false)
 * and starts the app once.
 */
public class AppRun
{
    public static final String USER = "tvh", PASS = "secret";
    public static TvheadendStandIn tvh;
    public static KodiStandIn kodi;
    public static ZapetteStandIn zapette;
    public static MainActivity main;

    /** Starts the stand-ins and writes their addresses into the app's settings. */
    public static void configure() throws Exception
    {
        if (tvh == null)
        {
            tvh = TvheadendStandIn.start(USER, PASS);
            kodi = KodiStandIn.start("", "");
            kodi.alignRecordings(tvh.dvrEntries());
            zapette = ZapetteStandIn.start();
        }
        ServeurTVH s = new ServeurTVH();
        s.setLibelle("Stand-in");
        s.setIP("127.0.0.1");
        s.setPort(tvh.getHttpPort());
        s.setPortHtsp(tvh.getHtspPort());
        s.setLogin(USER);
        s.setPassword(PASS);
        s.setCurrent(true);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("servers", new Gson().toJson(Collections.singletonList(s)))
                .putString("key_pref_title_kodi_host", "127.0.0.1")
                .putString("key_pref_title_kodi_port", "" + kodi.port())
                .commit();
        ZapetteCrypto.baseUrl = zapette.baseUrl();
    }

    /** SplashActivity, then MainActivity; returns once the EULA is accepted. */
    public static MainActivity launch() throws Exception
    {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = waitFor(() -> shadowOf(splash).getNextStartedActivity(), 10000);
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
        {
            if (d.isShowing() && shadowOf((AlertDialog) d).getTitle().toString().startsWith("EULA"))
                ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        idle();
        return main;
    }

    /** The whole start: stand-ins, settings, launch, then the end of the initial sync. */
    public static MainActivity start() throws Exception
    {
        if (main != null)
            return main;
        configure();
        launch();
        waitFor(() -> MainActivity.bInitialLoadDone && !Database.tabChaines.isEmpty() ? true : null, 30000);
        return main;
    }

    /**
     * What an activity started. Robolectric gives each test method a new Application, while the
     * MainActivity made in a class's first test keeps that test's instrumentation, where its starts
     * are recorded.
     */
    public static Intent started(android.app.Activity a)
    {
        android.app.Instrumentation ins = org.robolectric.util.ReflectionHelpers.getField(a, "mInstrumentation");
        return org.robolectric.util.ReflectionHelpers.callInstanceMethod(org.robolectric.shadow.api.Shadow.extract(ins), "getNextStartedActivity");
    }

    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the supplier gives a non-null value; fails after ms. */
    public static <T> T waitFor(Supplier<T> s, long ms) throws InterruptedException
    {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end)
        {
            idle();
            T v = s.get();
            if (v != null && !Boolean.FALSE.equals(v))
                return v;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out after " + ms + " ms");
    }
}
