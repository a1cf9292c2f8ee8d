/*
 * Drives the app's series-rule and time-schedule dialogs under Robolectric, then checks both the
 * maps returned by AppRun.tvh.autorecs() and timerecs() and the rows of recording list pages 2 and
 * 3. NAME_ASCENDING makes the tests run a to g, and each one uses what the earlier ones left: a
 * rule is created, edited, then deleted, and a schedule is edited, created, validated, then
 * deleted. Dialogs are reached through their static dialogFragmentProperties fields or their
 * fragment tag. Results are polled with AppRun.waitFor for up to 5000 ms, because saving finishes
 * after OK returns.
 */
package com.ag44.zapette2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import java.util.Map;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * Series rules (autorecs) and time schedules (timerecs) created, edited
 * and deleted through their dialogs, checked on the Tvheadend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecordingRulesTest
{
    @Test
    public void a_createAutorecFromAProgramme() throws Exception
    {
        RecordingsTest.screen();
        EpgElem epg = Database.tabEnCeMoment.get(0);
        DialogFragmentProperties prog = new DialogFragmentProperties();
        Bundle b = new Bundle();
        // The "epgid" argument is the id of the first programme in Database.tabEnCeMoment, which
        // the properties dialog shows.
        b.putInt("epgid", epg.id);
        prog.setArguments(b);
        prog.show(MainActivity.activity.getSupportFragmentManager(), "missiles");
        AppRun.idle();
        prog.btnAutorec.performLongClick();
        AppRun.idle();
        // After the long press, the new rule dialog is read from its static field, not looked up
        // in the fragment manager.
        DialogFragmentAutorec d = DialogFragmentAutorec.dialogFragmentProperties;
        assertEquals(epg.title, d.tvtitre.getText().toString());
        RecordingsTest.ok(d.getDialog());
        // find returns null until a rule named after the programme exists, so the wait keeps
        // polling until then.
        Map<String, Object> a = AppRun.waitFor(() -> find(AppRun.tvh.autorecs(), "name", epg.title), 5000);
        // The channel is stored as a Long, so the int id is widened before assertEquals compares
        // the boxed values.
        assertEquals((long) epg.channelid, a.get("channel"));
        // 127 is binary 1111111, which means all seven day bits are set.
        assertEquals(127L, a.get("daysOfWeek"));
        closed(d);
        AppRun.waitFor(() -> row(RecordingsTest.page(2).list, (String) a.get("id")) >= 0, 5000);
    }

    @Test
    public void b_editAutorec() throws Exception
    {
        DialogFragmentAutorec d = openAutorec(AppRun.tvh.autorecs().keySet().iterator().next()); // "Polars", every day
        String id = d.autorec.id;
        d.tvName.setText("Renommée");
        // Clicking the seventh day switch clears bit 64, so every day (127) becomes 127 - 64 = 63,
        // the value checked below.
        d.tabSwitch.get(6).performClick();
        d.textExtraStart.setText("5");
        // Spinner position 1 must map to Database.tabDVRConfigs.get(1), whose uuid is expected in
        // configName.
        d.spinnerDVRConfig.setSelection(1); // "HD"
        RecordingsTest.okWhileServerBusy(d.getDialog());
        Map<String, Object> a = AppRun.waitFor(() -> "Renommée".equals(AppRun.tvh.autorecs().get(id).get("name")) ? AppRun.tvh.autorecs().get(id) : null, 5000);
        assertEquals(63L, a.get("daysOfWeek"));
        assertEquals(5L, a.get("startExtra"));
        assertEquals(Database.tabDVRConfigs.get(1).uuid, a.get("configName"));
        closed(d);
        // The edit is also expected in the app's own copy of the rule, not just on the server.
        AppRun.waitFor(() -> "Renommée".equals(Database.getAutorecFromId(id).name), 5000);
    }

    @Test
    public void c_deleteAutorecWithALongPress() throws Exception
    {
        DialogFragmentAutorec d = openAutorec(Database.tabAutorec.get(0).id);
        String id = d.autorec.id;
        // A short press does not delete; it only shows the delete_long_click toast, and the rule
        // is still there until the long press below.
        d.btnDelete.performClick();
        assertEquals(MainActivity.activity.getString(R.string.delete_long_click), ShadowToast.getTextOfLatestToast());
        d.btnDelete.performLongClick();
        closed(d);
        assertFalse(AppRun.tvh.autorecs().containsKey(id));
        assertEquals(-1, row(RecordingsTest.page(2).list, id));
    }

    @Test
    public void d_editTimeSchedule() throws Exception
    {
        DialogFragmentTimeSchedule d = openTimeSchedule(Database.tabTimeSchedule.get(0).id);
        String id = d.timerec.id;
        // This records the fields before the edit, so the loop below can show that changing only
        // the title leaves them unchanged.
        Map<String, Object> before = AppRun.tvh.timerecs().get(id);
        d.tvtitre.setText("Journal de 20h");
        RecordingsTest.okWhileServerBusy(d.getDialog());
        Map<String, Object> t = AppRun.waitFor(() -> "Journal de 20h".equals(AppRun.tvh.timerecs().get(id).get("title")) ? AppRun.tvh.timerecs().get(id) : null, 5000);
        for (String k : new String[]{"channel", "daysOfWeek", "start", "stop", "priority"})
            assertEquals(k, before.get(k), t.get(k));
        closed(d);
    }

    @Test
    public void e_newTimeScheduleFromTheMenu() throws Exception
    {
        DialogFragmentTimeSchedule d = newTimeSchedule();
        // Spinner position 3 gives channel Database.tabChainesFull.get(2), one index lower, as the
        // assertion below expects.
        d.spichannel.setSelection(3);
        d.tvtitre.setText("Matinale");
        RecordingsTest.ok(d.getDialog());
        Map<String, Object> t = AppRun.waitFor(() -> find(AppRun.tvh.timerecs(), "title", "Matinale"), 5000);
        assertEquals((long) Database.tabChainesFull.get(2).chid, t.get("channel"));
        closed(d);
        AppRun.waitFor(() -> row(RecordingsTest.page(3).list, (String) t.get("id")) >= 0, 5000);
    }

    @Test
    public void f_newTimeScheduleNeedsChannelAndTitle() throws Exception
    {
        DialogFragmentTimeSchedule d = newTimeSchedule();
        // With nothing filled in, OK is refused with the channel error first.
        RecordingsTest.ok(d.getDialog());
        assertEquals("Erreur: Vous devez chosir une chaîne", ShadowToast.getTextOfLatestToast());
        // Once a channel is chosen, the title check is the next one to fail.
        d.spichannel.setSelection(1);
        RecordingsTest.ok(d.getDialog());
        assertEquals("Erreur: Vous devez saisir un titre", ShadowToast.getTextOfLatestToast());
        // A failed check keeps the dialog open.
        assertTrue(d.getDialog().isShowing());
    }

    @Test
    public void g_deleteTimeScheduleWithALongPress() throws Exception
    {
        DialogFragmentTimeSchedule d = openTimeSchedule(Database.tabTimeSchedule.get(0).id);
        String id = d.timerec.id;
        d.btnDelete.performLongClick();
        closed(d);
        assertFalse(AppRun.tvh.timerecs().containsKey(id));
        assertEquals(-1, row(RecordingsTest.page(3).list, id));
    }

    // ---------------------------------------------------------------- helpers

    /** Taps the row of rule id in the list of page i (2 autorecs, 3 time schedules). */
    private static void tap(int i, String id) throws Exception
    {
        RecordingsTest.screen();
        ListView l = RecordingsTest.page(i).list;
        RecordingsTest.click(l, row(l, id));
    }

    /**
     * The dialog is only set once tap has opened the rule, so this must run after tap.
     */
    private static DialogFragmentAutorec openAutorec(String id) throws Exception
    {
        tap(2, id);
        return DialogFragmentAutorec.dialogFragmentProperties;
    }

    private static DialogFragmentTimeSchedule openTimeSchedule(String id) throws Exception
    {
        tap(3, id);
        return DialogFragmentTimeSchedule.dialogFragmentProperties;
    }

    private static DialogFragmentTimeSchedule newTimeSchedule() throws Exception
    {
        RecordingsTest.screen();
        MainActivity.activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_new_timeschedule));
        AppRun.idle();
        // The menu action opens the dialog under the tag "timeschedule"; the cast assumes that
        // fragment is a DialogFragmentTimeSchedule.
        return (DialogFragmentTimeSchedule) MainActivity.activity.getSupportFragmentManager().findFragmentByTag("timeschedule");
    }

    /**
     * Every item is cast to Autorec on both pages, so page 3's schedule rows must be Autorec
     * objects too. It returns the first matching position, or -1 when the id is absent, which the
     * delete tests assert.
     */
    private static int row(ListView l, String id)
    {
        for (int i = 0; i < l.getCount(); i++)
            if (((Autorec) l.getItemAtPosition(i)).id.equals(id))
                return i;
        return -1;
    }

    /** Waits until the dialog has closed itself. */
    private static void closed(DialogFragment d) throws Exception
    {
        // getDialog() is null once the fragment has dropped its dialog; either case counts as
        // closed.
        AppRun.waitFor(() -> d.getDialog() == null || !d.getDialog().isShowing(), 5000);
    }

    /**
     * It returns the first rule whose field equals value, or null when none does, which keeps
     * waitFor polling.
     */
    private static Map<String, Object> find(Map<String, Map<String, Object>> rules, String key, String value)
    {
        for (Map<String, Object> r : rules.values())
            if (value.equals(r.get(key)))
                return r;
        return null;
    }
}
