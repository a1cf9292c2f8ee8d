package com.ag44.zapette2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import org.robolectric.shadows.ShadowToast;


/** The programme guide, its lists, grid and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ProgrammeGuideTest
{
    private static MainActivity main;

    @Test
    public void drawerSwitchesBetweenTheFourSections() throws Exception
    {
        start();
        ListView menu = main.findViewById(R.id.listViewMenu);
        String[] titles = {"Now", "Recordings", "Grid", "Kodi player"};
        for (int i = 3; i >= 0; i--)
        {
            menu.performItemClick(null, i, i);
            AppRun.idle();
            assertEquals(titles[i], main.getTitle().toString());
            for (int j = 0; j < 4; j++)
                assertEquals(i != j, main.getSupportFragmentManager().findFragmentByTag("rubrique" + j).isHidden());
        }
    }

    @Test
    public void nowListShowsWhatIsOnPerChannel() throws Exception
    {
        start();
        ListView now = main.listeProgrammesFragment.m_listNow;
        long t = System.currentTimeMillis() / 1000;
        assertEquals(6, now.getAdapter().getCount());
        for (int i = 0; i < 6; i++)
        {
            EpgElem e = (EpgElem) now.getAdapter().getItem(i);
            assertEquals(Database.tabChaines.get(i).chid, e.channelid);
            assertTrue(e.start <= t && t < e.end + 600); // on now (the list is filled by the sync)
        }
        EpgElem first = (EpgElem) now.getAdapter().getItem(0);
        assertTrue(texts(now.getAdapter().getView(0, null, now)).contains(first.title));
    }

    @Test
    public void tonightListShowsTodaysPrimeTimeAndAsksForTheEvening() throws Exception
    {
        start();
        ListView tonight = main.listeProgrammesFragment.m_listTonight;
        Calendar c = Calendar.getInstance();
        int expected = 0;
        for (EpgElem e : Database.tabEPG)
        {
            c.setTimeInMillis(e.start * 1000);
            int min = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
            if (c.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
                    && min >= 20 * 60 + 25 && min <= 21 * 60 + 25 && e.duration >= 2400) expected++;
        }
        // the stand-in has one evening show per channel from 20:45; it keeps two hours of past EPG
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 22) assertEquals(6, expected);
        assertEquals(expected, tonight.getAdapter().getCount());

        main.listeProgrammesFragment.mViewPager.setCurrentItem(1);
        AppRun.idle();
        c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 23);
        assertTrue(Database.epgdatedemandee >= c.getTimeInMillis() / 1000);
    }

    @Test
    public void tapInTheNowListOpensTheProgrammeDetails() throws Exception
    {
        start();
        ListView now = main.listeProgrammesFragment.m_listNow;
        EpgElem e = (EpgElem) now.getAdapter().getItem(1);
        now.performItemClick(null, 1, e.id);
        assertEquals(e.title, text(dialog("missiles"), R.id.textViewPropTitre));
    }

    @Test
    public void gridDrawsChannelsAndProgrammes() throws Exception
    {
        start();
        // the logo pass's UI posts are dropped if an earlier test ended first: ask for a new pass
        ThreadDownloadLogosChaines.demanderRefresh();
        AppRun.waitFor(() -> Database.tabChaines.stream().allMatch(c -> c.bmpLogoSmall != null), 15000);
        List<Object> drawn = new ArrayList<>();
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1600, Bitmap.Config.ARGB_8888))
        {
            @Override
            public void drawText(String text, float x, float y, Paint paint)
            {
                drawn.add(text);
            }

            @Override
            public void drawBitmap(Bitmap b, android.graphics.Rect src, android.graphics.Rect dst, Paint paint)
            {
                drawn.add(b);
            }
        };
        ProgrammesView pv = grid();
        pv.goNow();
        pv.draw(canvas);
        for (int i = 0; pv.y + pv.h * i < pv.getHeight(); i++) // the rows on screen
        {
            EpgElem e = onNow(Database.tabChaines.get(i).chid);
            assertTrue(e.title, drawn.contains(e.title));
            assertTrue(drawn.contains(Database.tabChaines.get(i).bmpLogoSmall));
        }
    }

    @Test
    public void gridButtonsScrollAndDayFlingMoveInTime() throws Exception
    {
        start();
        ProgrammesView pv = grid();
        pv.refresh(); // its clock (dtnow) is read back at each refresh
        View lay = pv.fragmentParent.getView();
        lay.findViewById(R.id.ImageButtonPVTonight).performClick();
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 21);
        c.set(Calendar.MINUTE, 0);
        assertEquals(c.getTimeInMillis() / 60000.0, edgeMillis(pv) / 60000.0, 1.5);

        lay.findViewById(R.id.ImageButtonPVNow).performClick();
        long nowAtThird = pv.XTomillis(pv.x) + (long) (pv.getWidth() / 3 * 1000 / pv.zoomX);
        assertEquals(System.currentTimeMillis() / 60000.0, nowAtThird / 60000.0, 1.5);

        int x0 = pv.x;
        swipe(pv, -300, 0, 400);            // slow drag to the left: later times
        assertTrue(pv.x < x0);

        pv.refresh();
        long before = pv.XTomillis(pv.x);
        swipe(ProgrammesDayView.programmesDayView, -400, 0, 60); // fling the day band left: next day
        assertEquals((double) (before + 86400000L), (double) pv.XTomillis(pv.x), 60000.0);
    }

    @Test
    public void pinchZoomIsSavedAsPrefs() throws Exception
    {
        start();
        ProgrammesView pv = grid();
        double zx = pv.zoomX;
        long t = SystemClock.uptimeMillis();
        pv.dispatchTouchEvent(pinch(t, t, MotionEvent.ACTION_DOWN, 400, 400));
        pv.dispatchTouchEvent(pinch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400, 500));
        for (int i = 1; i <= 5; i++)
            pv.dispatchTouchEvent(pinch(t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, 400 - 40 * i, 500 + 40 * i));
        pv.dispatchTouchEvent(pinch(t, t + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 700));
        assertTrue(pv.zoomX > zx * 2);
        assertEquals((float) pv.zoomX, Database.getSettingFloat("zoomX", 0f), 1e-6);
        assertEquals((float) pv.zoomY, Database.getSettingFloat("zoomY", 0f), 1e-6);
    }

    @Test
    public void gridTapsOpenChannelInfoAndProgrammeDetails() throws Exception
    {
        start();
        ProgrammesView pv = grid();
        pv.goNow();
        pv.clicXY(10, pv.y + pv.h * 2 + 5, false); // third row's channel: Info Continue
        Dialog info = dialog("visuinfosch");
        assertEquals("Info Continue", text(info, R.id.tvChannelName));
        assertEquals("#3", text(info, R.id.tvChannelNum));
        TextView name = info.findViewById(R.id.tvChannelName);
        assertTrue(name.getWidth() >= name.getPaint().measureText("Info Continue"));
        List<String> tags = texts(info.findViewById(R.id.llTags));
        assertTrue(tags.contains("TNT") && tags.contains("Info"));
        ListView services = info.findViewById(R.id.lvServices);
        assertEquals("DVB-T/R2/Info Continue", services.getAdapter().getItem(0));
        shadowOf(services).performItemClick(0); // a service row streams that service
        assertEquals("http://tvh:secret@127.0.0.1:" + AppRun.tvh.getHttpPort() + "/stream/service/DVB-T/R2/Info Continue?title=DVB-T/R2/Info Continue",
                AppRun.started(main).getDataString());
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("visuinfosch")).dismiss();

        EpgElem e = onNow(1);
        android.graphics.Rect r = new android.graphics.Rect();
        pv.getEpgCoord(e, r);
        pv.clicXY(Math.max(r.left, pv.wChaines) + 5, r.centerY(), false);
        Dialog d = dialog("missiles");
        assertEquals(e.title, text(d, R.id.textViewPropTitre));
        assertTrue(text(d, R.id.textViewPropChaine).contains(Database.getChannelFromId(e.channelid).channelName));
        assertEquals((e.duration / 60) + " min", text(d, R.id.textViewPropDuree));
        assertEquals(e.summary, text(d, R.id.textViewPropSummary));
    }

    @Test
    public void previousAndNextStepThroughTheChannel() throws Exception
    {
        start();
        EpgElem e = Database.tabEnCeMoment.get(0);
        Dialog d = details(e);
        String when = when(d);
        d.findViewById(R.id.btnEpgNext).performClick();
        assertEquals(Database.getEpgElemFromId(e.nextEventId).title, text(d, R.id.textViewPropTitre));
        d.findViewById(R.id.btnEpgPrevious).performClick();
        assertEquals(e.title, text(d, R.id.textViewPropTitre));
        d.findViewById(R.id.btnEpgNext).performLongClick(); // next airing of the same title
        assertEquals(e.title, text(d, R.id.textViewPropTitre));
        assertNotEquals(when, when(d));
    }

    @Test
    public void playWatchesTheChannelLiveInTheExternalPlayer() throws Exception
    {
        start();
        PackageInfo mx = new PackageInfo();
        mx.packageName = "com.mxtech.videoplayer.ad";
        shadowOf(main.getPackageManager()).installPackage(mx);
        Dialog d = details(onNow(1));
        d.findViewById(R.id.imageButtonPropPlay).performClick();
        Intent i = AppRun.started(main);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("video/*", i.getType());
        assertTrue(i.getDataString(), i.getDataString().matches(
                "http://127\\.0\\.0\\.1:" + AppRun.tvh.getHttpPort() + "/stream/channelid/1\\?ticket=[0-9a-f]{32}"));
        assertEquals(1L, AppRun.tvh.lastRequest("getTicket").get("channelId"));
    }

    @Test
    public void recordingIsRefusedAndOfferedForSaleWhenUnpaid() throws Exception
    {
        start();
        main.setPaid(false, true, 0);
        int before = AppRun.tvh.dvrEntries().size();
        Dialog d = details(future(4));
        d.findViewById(R.id.imageButtonPropRecord).performClick();
        AppRun.idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("notpaid"));
        assertEquals(before, AppRun.tvh.dvrEntries().size());
    }

    @Test
    public void recordAddsADvrEntryThatTheGuideMarks() throws Exception
    {
        start();
        main.setPaid(true, true, 0);
        EpgElem e = future(5);
        Dialog d = details(e);
        d.findViewById(R.id.imageButtonPropRecord).performClick();
        Map<String, Object> added = AppRun.waitFor(() -> entryFor(e.id), 5000);
        assertEquals("scheduled", added.get("state"));
        AppRun.waitFor(() -> e.dvrId == ((Long) added.get("id")).intValue() ? true : null, 5000);
        assertEquals("scheduled", Database.getRecordingStatusFromEpg(e));
        assertTrue(Database.tabUpcoming.stream().anyMatch(r -> r.eventId == e.id));
    }

    @Test
    public void autorecFromAProgrammeTapCreatesLongPressPrefills() throws Exception
    {
        start();
        main.setPaid(true, true, 0);
        EpgElem e = future(6);
        Dialog d = details(e);
        d.findViewById(R.id.imageButtonPropAutorec).performClick();
        assertTrue(AppRun.tvh.autorecs().values().stream().anyMatch(a -> e.title.equals(a.get("name"))
                && ((Long) a.get("channel")).intValue() == e.channelid));

        d.findViewById(R.id.imageButtonPropAutorec).performLongClick();
        AppRun.idle();
        Fragment f = main.getSupportFragmentManager().getFragments().stream()
                .filter(x -> x instanceof DialogFragmentAutorec).findFirst().get();
        Dialog a = ((DialogFragment) f).getDialog();
        assertEquals(e.title, text(a, R.id.editTextPropTitre));
        assertEquals(e.title, text(a, R.id.editTextPropName));
    }

    @Test
    public void stopAndDeleteTheProgrammesRecording() throws Exception
    {
        start();
        main.setPaid(true, true, 0);
        Dialog d = details(recorded(2)); // entry 2 is recording
        d.findViewById(R.id.imageButtonPropStop).performClick();
        AppRun.waitFor(() -> "completed".equals(AppRun.tvh.dvrEntries().get(2L).get("state")) ? true : null, 5000);
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("missiles")).dismiss();

        d = details(recorded(1)); // entry 1 is scheduled
        d.findViewById(R.id.imageButtonPropDelete).performClick();
        assertEquals("Long press to delete", ShadowToast.getTextOfLatestToast());
        assertTrue(AppRun.tvh.dvrEntries().containsKey(1L));
        d.findViewById(R.id.imageButtonPropDelete).performLongClick();
        assertFalse(AppRun.tvh.dvrEntries().containsKey(1L));
        AppRun.waitFor(() -> Database.tabUpcoming.stream().noneMatch(r -> r.id == 1) ? true : null, 5000);
    }

    @Test
    public void imdbAndIllustrationOpenTheirScreens() throws Exception
    {
        start();
        EpgElem e = Database.tabEPG.stream().filter(x -> !x.image.isEmpty()).findFirst().get();
        Dialog d = details(e);
        d.findViewById(R.id.imageButtonImdb).performClick();
        Intent i = AppRun.started(main);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://www.imdb.com/find?q=" + Uri.encode(e.title), i.getDataString());

        d.findViewById(R.id.imageViewIllu).performClick();
        i = AppRun.started(main);
        assertEquals(PhotoActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(e.id, i.getIntExtra("epg", -1));
    }

    @Test
    public void channelTagFilterNarrowsTheChannelsAndLists() throws Exception
    {
        start();
        assertEquals("[3, 6]", filter(true, "Info"));                 // OR
        assertEquals("[3, 5, 6]", filter(true, "Info", "Jeunesse"));
        assertEquals("[3, 6]", filter(false, "TNT", "Info"));          // AND
        assertEquals("[]", filter(false, "Info", "Jeunesse"));
        String uuid = Database.currentServer.getUuid();
        assertEquals("2,3,", Database.getSettingString(uuid + "_channel_tags"));
        assertEquals("AND", Database.getSettingString(uuid + "_channel_tags_logic"));
        assertEquals("[1, 2, 3, 4, 5, 6]", filter(true));               // none selected: all
    }

    // ------------------------------------------------------------------ helpers

    private static void start() throws Exception
    {
        main = AppRun.start();
    }

    private static ProgrammesView grid()
    {
        main.afficherRubrique(MainActivity.POSITION_GRILLE);
        AppRun.idle();
        return ProgrammesView.programmesView;
    }

    /** Ticks the named tags in the tag dialog, sets OR/AND, taps OK; returns the channels left. */
    private static String filter(boolean or, String... names) throws Exception
    {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_channel_tags));
        Dialog d = dialog("channeltags");
        ((Switch) d.findViewById(R.id.switchTags)).setChecked(or);
        ViewGroup ll = d.findViewById(R.id.llTags);
        for (int i = 0; i < ll.getChildCount(); i++)
        {
            Switch s = (Switch) ll.getChildAt(i);
            s.setChecked(java.util.Arrays.asList(names).contains(s.getText().toString().trim()));
        }
        ((android.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        List<Integer> ids = new ArrayList<>();
        for (Chaine c : Database.tabChaines) ids.add(c.chid);
        for (int i = 0; i < main.listeProgrammesFragment.m_listNow.getAdapter().getCount(); i++)
            assertTrue(ids.contains(((EpgElem) main.listeProgrammesFragment.m_listNow.getAdapter().getItem(i)).channelid));
        return ids.toString();
    }

    private static Dialog details(EpgElem e)
    {
        DialogFragmentProperties f = new DialogFragmentProperties();
        android.os.Bundle b = new android.os.Bundle();
        b.putInt("epgid", e.id);
        f.setArguments(b);
        f.show(main.getSupportFragmentManager(), "missiles");
        return dialog("missiles");
    }

    private static Dialog dialog(String tag)
    {
        AppRun.idle();
        Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        Dialog d = ((DialogFragment) f).getDialog();
        assertTrue(d.isShowing());
        return d;
    }

    /** A programme starting n hours from now on the first channel, with no recording. */
    private static EpgElem future(int hours)
    {
        long t = System.currentTimeMillis() / 1000 + hours * 3600L;
        return Database.tabEPG.stream().filter(e -> e.channelid == 1 && e.start > t && e.dvrId <= 0).findFirst().get();
    }

    private static EpgElem onNow(int chid)
    {
        long t = System.currentTimeMillis() / 1000;
        return Database.tabEPG.stream().filter(e -> e.channelid == chid && e.start <= t && t < e.end).findFirst().get();
    }

    private static EpgElem recorded(int dvrId)
    {
        return Database.tabEPG.stream().filter(e -> e.dvrId == dvrId).findFirst().get();
    }

    private static Map<String, Object> entryFor(int eventId)
    {
        for (Map<String, Object> m : AppRun.tvh.dvrEntries().values())
            if (Long.valueOf(eventId).equals(m.get("eventId"))) return m;
        return null;
    }

    private static String when(Dialog d)
    {
        return text(d, R.id.textViewPropHoraire) + " " + text(d, R.id.textViewPropHoraireHour);
    }

    private static long edgeMillis(ProgrammesView pv)
    {
        return pv.XTomillis(pv.x) + (long) (pv.wChaines * 1000 / pv.zoomX);
    }

    /** A one-finger drag of dx, dy pixels lasting ms, then the gesture's pending callbacks. */
    private static void swipe(View v, int dx, int dy, int ms)
    {
        long t = SystemClock.uptimeMillis();
        float x = 540, y = 400;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms * i / 10, MotionEvent.ACTION_MOVE, x + dx * i / 10f, y + dy * i / 10f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private static MotionEvent pinch(long down, long t, int action, float x0, float x1)
    {
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++)
        {
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i].y = 600;
        }
        pc[0].x = x0;
        pc[1].x = x1;
        int n = action == MotionEvent.ACTION_DOWN ? 1 : 2;
        return MotionEvent.obtain(down, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static String text(Dialog d, int id)
    {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static List<String> texts(View v)
    {
        List<String> l = new ArrayList<>();
        if (v instanceof TextView) l.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) l.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return l;
    }
}
