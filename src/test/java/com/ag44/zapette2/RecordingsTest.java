/*
 * Drives the recordings section of the started app with Robolectric, against the Tvheadend server
 * in AppRun.tvh. Each test reaches the screen through screen(), directly or through open() or
 * addrec(). It taps tab icons with page(i) to reach one of five list pages. Then it checks one of
 * three things: the text the adapters draw, the dialog fragment a tap leaves in its static field,
 * or the server's dvrEntries map after a change. Server entries are made on the app's own HTSP
 * connection by htsp() and finished(). Counts are compared with the in-memory Database lists.
 * finished() first looks for a finished recording with the same title, so calling it twice for
 * "Zorro" makes at most one entry.
 */
package com.ag44.zapette2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ie.macinnes.htsp.HtspMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The recordings screen of the started app against the
 * Tvheadend stand-in. Tests run in name order; the seed entries they read are named in each test.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecordingsTest
{
    @Test
    public void a_tabIconsShowTheFiveLists() throws Exception
    {
        // f is kept only to check that each tab tap also moves its view pager.
        RecordingsFragment f = screen();
        // One expected title per tab, in tab order; index 1 is read from the server's entry 1
        // instead of being written out.
        String[] seed = {"Le Grand Débat", title(1), "Polars", "Journal du soir", "Rallye"};
        for (int i = 0; i < 5; i++)
        {
            ListView l = page(i).list;
            // Tapping icon i must leave the view pager on page i, so the list read is the one
            // shown.
            assertEquals(i, f.mViewPager.getCurrentItem());
            assertTrue(rows(l).contains(seed[i]));
        }
        // The fifth page shows every entry of Database.tabEnregistrementsDeleted, not a subset.
        assertEquals(Database.tabEnregistrementsDeleted.size(), page(4).list.getCount());
    }

    @Test
    public void c_sortButtonsReorderAndTapAgainReverses() throws Exception
    {
        screen();
        // With "Zorro" present, the test expects "Le Grand Débat" and "Zorro" at the two ends of
        // the finished list for the name and size orders.
        finished("Zorro");
        RecordingsFragment.PlaceholderFragment2 p = page(0);
        // A first tap on a sort button sorts one way and a second tap on the same button reverses
        // it, as the pairs of asserts below show.
        p.btnSortAlpha.performClick();
        assertEquals("Le Grand Débat", first(p.list));
        p.btnSortAlpha.performClick();
        assertEquals("Zorro", first(p.list));
        // Size gives the same two ends as the name order: "Le Grand Débat" first, then "Zorro"
        // first once reversed.
        p.btnSortSize.performClick();
        assertEquals("Le Grand Débat", first(p.list));
        p.btnSortSize.performClick();
        assertEquals("Zorro", first(p.list));
        // A single tap on date already puts "Zorro", recorded a minute ago, at the top.
        p.btnSortDate.performClick();
        assertEquals("Zorro", first(p.list));
    }

    @Test
    public void b_groupAndFilterFinishedRecordings() throws Exception
    {
        screen();
        finished("Zorro");
        RecordingsFragment.PlaceholderFragment2 p = page(0);
        // Grouping swaps the flat list for the expandable list; the visibilities below show that
        // only one is on screen.
        p.btnGrouper.performClick();
        assertEquals(View.VISIBLE, p.expGrouped.getVisibility());
        assertEquals(View.GONE, p.list.getVisibility());
        // One group per GroupeRecords entry.
        assertEquals(Database.tabGroupesRecords.size(), p.expGrouped.getExpandableListAdapter().getGroupCount());
        p.expGrouped.expandGroup(0);
        // getFlatListPosition turns the packed (group 0, child 0) position into the flat position
        // performItemClick needs. With group 0 expanded at the top, the group row is 0 and this
        // child is 1.
        int child = p.expGrouped.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        p.expGrouped.performItemClick(null, child, 0);
        // Lets the dialog fragment started by the click get shown before its title is read.
        AppRun.idle();
        assertEquals(Database.tabGroupesRecords.get(0).tabRecords.get(0).title, DialogFragmentRecordingProperties.dialogFragmentProperties.tvTitre.getText().toString());
        // A second tap on the same button ungroups.
        p.btnGrouper.performClick();
        assertEquals(View.VISIBLE, p.list.getVisibility());

        p.ibFilter.performClick();
        p.inputFilter.setText("DÉBAT");
        AppRun.idle();
        // The field rewrites what is typed: "DÉBAT" becomes "debat", in lower case and without the
        // accent, and it still matches exactly one finished title.
        assertEquals("debat", p.inputFilter.getText().toString());
        assertEquals(1, p.list.getCount());
        assertEquals("Le Grand Débat", first(p.list));
        // Tapping the filter icon again drops the filter, so the whole finished list comes back.
        p.ibFilter.performClick();
        AppRun.idle();
        assertEquals(Database.tabEnregistrementsFinished.size(), p.list.getCount());
    }

    @Test
    public void d_longPressSelectsAndDeletesSeveral() throws Exception
    {
        screen();
        // Two fresh finished recordings; their ids are used to find their rows and to check the
        // server afterwards.
        long a = finished("Suppr A").id, b = finished("Suppr B").id;
        ListView l = page(0).list;
        // The long press starts the action mode with row a checked.
        longPress(l, position(l, a));
        assertNotNull(RecordingsFragment.PlaceholderFragment2.m_actionMode);
        int pb = position(l, b);
        // While the action mode is on, this tap checks row b too.
        l.performItemClick(null, pb, b);
        assertEquals(2, l.getCheckedItemCount());
        RecordingsFragment.PlaceholderFragment2.m_actionMode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        // Rows are redrawn on each poll until both titles are gone, with a limit of 5000 ms.
        AppRun.waitFor(() -> !rows(page(0).list).contains("Suppr A") && !rows(page(0).list).contains("Suppr B"), 5000);
        assertFalse(AppRun.tvh.dvrEntries().containsKey(a));
        assertFalse(AppRun.tvh.dvrEntries().containsKey(b));
        // Ending the action mode after the delete leaves the static field null again.
        assertNull(RecordingsFragment.PlaceholderFragment2.m_actionMode);
    }

    @Test
    public void e_recycledRowOfAnUnknownChannelShowsNoOldLogo() throws Exception
    {
        screen();
        ListView l = page(4).list;
        // Item 1 and group 1 are the rows whose channels are changed below. Rows 0 are drawn first
        // to get views that can be recycled.
        Enregistrement deleted = (Enregistrement) MainActivity.m_deletedAdapter.getItem(1);
        Enregistrement grouped = ((GroupeRecords) MainActivity.m_grpAdapter.getGroup(1)).tabRecords.get(0);
        int c1 = deleted.channel, c2 = grouped.channel;
        // Row 0 is drawn with no convertView until its logo is visible, for up to 15000 ms. That
        // view then becomes the convertView for row 1, so row 1 starts from a view that shows a
        // logo.
        View row = AppRun.waitFor(() -> logo(MainActivity.m_deletedAdapter.getView(0, null, l)), 15000);
        View group = AppRun.waitFor(() -> logo(MainActivity.m_grpAdapter.getGroupView(0, false, null, l)), 15000);
        deleted.channel = grouped.channel = 999; // channels the server no longer has
        try
        {
            // Row 1 is redrawn into the recycled view. It must hide the logo left from row 0 and
            // show "?" in its channel label.
            unknownChannel(MainActivity.m_deletedAdapter.getView(1, row, l), R.id.textViewProgChaine2);
            unknownChannel(MainActivity.m_grpAdapter.getGroupView(1, false, group, l), R.id.tvChaine);
        }
        finally
        {
            // The channels are restored in finally, so an assert failing above does not leave both
            // entries on 999.
            deleted.channel = c1;
            grouped.channel = c2;
        }
    }

    @Test
    public void f_emptyTheFailedListAfterConfirming() throws Exception
    {
        screen();
        // The delete-all button of the fifth page asks for confirmation first.
        page(4).btnDeleteAll.performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(MainActivity.activity.getString(R.string.deleted_empty_confirm), shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing the positive button empties the list once the server's changes come back.
        AppRun.waitFor(() -> page(4).list.getCount() == 0, 5000);
        // Ids 4, 5 and 6 are the seed entries of that page; the server must have removed each one.
        for (long id : new long[]{4, 5, 6})
            assertFalse(AppRun.tvh.dvrEntries().containsKey(id));
    }

    @Test
    public void g_tapOpensTheDialogOfTheRow() throws Exception
    {
        screen();
        ListView up = page(1).list;
        // The row of recording 1 is found by id, because the order of the upcoming list is not
        // fixed here.
        click(up, position(up, 1));
        assertEquals(title(1), DialogFragmentRecordingProperties.dialogFragmentProperties.tvTitre.getText().toString());
        // Pages 2 and 3 hold the automatic and time-based rules; each opens its own dialog
        // fragment type.
        click(page(2).list, 0);
        assertEquals("Enquête", DialogFragmentAutorec.dialogFragmentProperties.tvtitre.getText().toString());
        click(page(3).list, 0);
        assertEquals("Journal du soir", DialogFragmentTimeSchedule.dialogFragmentProperties.tvtitre.getText().toString());
        // Checks that the dialog is really on screen, not only that its fields are filled.
        assertTrue(DialogFragmentTimeSchedule.dialogFragmentProperties.getDialog().isShowing());
    }

    @Test
    public void h_editRecordingSendsUpdateDvrEntry() throws Exception
    {
        DialogFragmentRecordingProperties d = open(1, 1);
        // Spinner positions, not values: priority position 0 and retention position 4.
        d.spiprio.setSelection(0);
        d.spiRetention.setSelection(4);
        ok(d.getDialog());
        // The entry map is returned only once its priority reads 0L, so the removal check below
        // sees the updated entry.
        Map<String, Object> e = AppRun.waitFor(() -> {
            Map<String, Object> m = AppRun.tvh.dvrEntries().get(1L);
            return m.get("priority").equals(0L) ? m : null;
        }, 5000);
        // Retention position 4 is sent as a removal value of 7.
        assertEquals(7L, e.get("removal"));
        // The app's own copy of recording 1 is also updated, to a retention of 7.
        AppRun.waitFor(() -> Database.getRecordingFromId(1).retention == 7, 5000);
    }

    @Test
    public void i_recordingDialogRebuiltFromItsSavedState() throws Exception
    {
        DialogFragmentRecordingProperties d = open(1, 1);
        FragmentManager fm = MainActivity.activity.getSupportFragmentManager();
        // The state is saved while the dialog is still attached, before dismiss().
        Fragment.SavedState state = fm.saveFragmentInstanceState(d);
        d.dismiss();
        DialogFragmentRecordingProperties rebuilt = new DialogFragmentRecordingProperties();
        // The new fragment gets no arguments, so the title it shows can come only from the saved
        // state.
        rebuilt.setInitialSavedState(state);
        rebuilt.show(fm, "missiles");
        AppRun.idle();
        assertEquals(title(1), rebuilt.tvTitre.getText().toString());
        // Dismissed and idled so the rebuilt dialog does not stay behind for the next test.
        rebuilt.dismiss();
        AppRun.idle();
    }

    @Test
    public void j_playRecordingOnThePhone() throws Exception
    {
        PackageInfo player = new PackageInfo();
        player.packageName = "com.mxtech.videoplayer.ad";
        // Registering this package with the shadow package manager is what makes the play button
        // visible below.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(player);
        // Recording 3 on the finished page has a file to play.
        DialogFragmentRecordingProperties d = open(0, 3);
        assertEquals(View.VISIBLE, d.btnPlay.getVisibility());
        d.btnPlay.performClick();
        Intent i = AppRun.started(MainActivity.activity);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("video/*", i.getType());
        // The URL must use the server's HTTP port, the path /dvrfile/3 and a ticket of 32
        // lowercase hex digits.
        assertTrue(i.getDataString(), i.getDataString().matches(
                "http://127\\.0\\.0\\.1:" + AppRun.tvh.getHttpPort() + "/dvrfile/3\\?ticket=[0-9a-f]{32}"));
    }

    @Test
    public void k_playRecordingWithNoPlayerAppKeepsTheApp() throws Exception
    {
        DialogFragmentRecordingProperties d = open(0, 3);
        // The activity's instrumentation then refuses an intent that no installed app takes.
        Object ins = org.robolectric.shadow.api.Shadow.extract(ReflectionHelpers.getField(MainActivity.activity, "mInstrumentation"));
        // With checkActivities on, Robolectric's instrumentation throws ActivityNotFoundException
        // for an intent that nothing handles.
        ReflectionHelpers.callInstanceMethod(ins, "checkActivities", ClassParameter.from(boolean.class, true));
        try
        {
            d.btnPlay.performClick();
        }
        finally
        {
            // Turned off again in finally so later tests start activities as usual.
            ReflectionHelpers.callInstanceMethod(ins, "checkActivities", ClassParameter.from(boolean.class, false));
        }
        // Reaching this line means the click did not throw; the dialog is still open.
        assertTrue(d.getDialog().isShowing());
    }

    @Test
    public void l_stopThenDeleteRecording() throws Exception
    {
        DialogFragmentRecordingProperties d = open(1, 2);
        // The record button is shown for entry 2, which is recording now.
        assertEquals(View.VISIBLE, d.btnRecord.getVisibility());
        d.btnRecord.performClick();
        // The tap stops the entry; the server then marks it "completed".
        AppRun.waitFor(() -> "completed".equals(AppRun.tvh.dvrEntries().get(2L).get("state")), 5000);
        // Once stopped, the entry moves to the finished page.
        AppRun.waitFor(() -> rows(page(0).list).contains(title(2)), 5000);

        // A short tap only shows a hint toast telling the user to press longer.
        d.btnDelete.performClick();
        assertEquals(MainActivity.activity.getString(R.string.delete_long_click), ShadowToast.getTextOfLatestToast());
        // The long click is the real delete; true means the listener consumed it.
        assertTrue(d.btnDelete.performLongClick());
        AppRun.waitFor(() -> d.getDialog() == null || !d.getDialog().isShowing(), 5000);
        assertFalse(AppRun.tvh.dvrEntries().containsKey(2L));
    }

    @Test
    public void m_recordingIconsOpenTheirRules() throws Exception
    {
        screen();
        // The stand-in schedules nothing from its rules, so recording 1 is tied to them here.
        Enregistrement e = Database.getRecordingFromId(1);
        // The ids of the first automatic rule and the first time rule go into the local copy only,
        // which is what the dialog reads.
        e.autorec = Database.tabAutorec.get(0).id;
        e.timerec = Database.tabTimeSchedule.get(0).id;
        DialogFragmentRecordingProperties d = open(1, 1);
        // The rule icons are shown only for a recording that has such ids.
        assertEquals(View.VISIBLE, d.ivAutorec.getVisibility());
        d.ivAutorec.performClick();
        AppRun.idle();
        assertEquals("Polars", DialogFragmentAutorec.dialogFragmentProperties.tvName.getText().toString());
        d.ivTimer.performClick();
        AppRun.idle();
        assertEquals("Journal du soir", DialogFragmentTimeSchedule.dialogFragmentProperties.tvtitre.getText().toString());
    }

    @Test
    public void n_manualRecordingFromTheMenu() throws Exception
    {
        DialogAddrec d = addrec();
        // Position 0 of the channel spinner is the empty choice (see the o_ test), so position 2
        // is Database.tabChainesFull.get(1).
        d.spichannel.setSelection(2);
        // The title holds a backslash and double quotes; byTitle must find it on the server
        // exactly as typed.
        d.editTitre.setText("Essai \\ \"manuel\"");
        okWhileServerBusy(d.getDialog());
        Map<String, Object> e = AppRun.waitFor(() -> byTitle("Essai \\ \"manuel\""), 5000);
        assertEquals((long) Database.tabChainesFull.get(1).chid, e.get("channel"));
        // The default length is two hours: stop minus start must be 7200 s, within 60 s.
        assertEquals(2 * 3600.0, (double) ((Long) e.get("stop") - (Long) e.get("start")), 60.0);
        AppRun.waitFor(() -> d.getDialog() == null || !d.getDialog().isShowing(), 5000);
    }

    @Test
    public void p_manualRecordingWithAnUnreadableDateIsRefused() throws Exception
    {
        screen();
        Addrec a = new Addrec();
        // With a date written as year-month-day, EnregistrerAddrec returns false.
        a.date = "2024-03-25";
        a.starttime = "21:30";
        a.stoptime = "22:30";
        a.title = "Date illisible";
        assertFalse(Database.db.EnregistrerAddrec(a));
    }

    @Test
    public void o_manualRecordingNeedsChannelAndTitle() throws Exception
    {
        DialogAddrec d = addrec();
        // With no channel chosen, OK gives only the channel error.
        ok(d.getDialog());
        assertEquals("Erreur: Vous devez chosir une chaîne", ShadowToast.getTextOfLatestToast());
        // Once a channel is picked, the missing title is the next error.
        d.spichannel.setSelection(1);
        ok(d.getDialog());
        assertEquals("Erreur: Vous devez saisir un titre", ShadowToast.getTextOfLatestToast());
        // The dialog stays open after errors so the user can correct them.
        assertTrue(d.getDialog().isShowing());
    }

    @Test
    public void q_panelListsRunningRecordings() throws Exception
    {
        screen();
        long now = System.currentTimeMillis() / 1000;
        // An entry on channel 5 that started a minute ago, so it is running now and belongs in the
        // panel.
        htsp("method", "addDvrEntry", "channelId", 5, "start", now - 60, "stop", now + 3600, "title", "En direct");
        ListView subs = MainActivity.activity.findViewById(R.id.listViewSubs);
        AppRun.waitFor(() -> rows(subs).contains("En direct"), 5000);
        // The panel shows exactly the upcoming entries that are recording.
        assertEquals(Database.tabUpcoming.stream().filter(Enregistrement::isRecording).count(), subs.getCount());
    }

    // ---------------------------------------------------------------- helpers

    /** The app started, paid, on its recordings section. */
    static RecordingsFragment screen() throws Exception
    {
        MainActivity main = AppRun.start();
        // The app is marked paid before the section is shown.
        main.setPaid(true, true, 0);
        main.afficherRubrique(MainActivity.POSITION_ENREGISTREMENTS);
        AppRun.idle();
        // The section's fragment, as MainActivity now holds it.
        return main.recordingsFragment;
    }

    /** Taps tab icon i and returns its page. */
    static RecordingsFragment.PlaceholderFragment2 page(int i)
    {
        RecordingsFragment f = MainActivity.activity.recordingsFragment;
        f.tabIB.get(i).performClick();
        AppRun.idle();
        // The pager adapter's item i, cast to the page type so its buttons and list can be
        // reached.
        return (RecordingsFragment.PlaceholderFragment2) f.mSectionsPagerAdapter.getItem(i);
    }

    /** Opens recording id from page i's list. */
    private static DialogFragmentRecordingProperties open(int i, int id) throws Exception
    {
        // The app is started again on each call, then the row is found by id, not by position.
        screen();
        ListView l = page(i).list;
        click(l, position(l, id));
        return DialogFragmentRecordingProperties.dialogFragmentProperties;
    }

    private static DialogAddrec addrec() throws Exception
    {
        screen();
        // The menu item is passed straight to the handler, with no menu inflated.
        MainActivity.activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_addrec));
        AppRun.idle();
        // The dialog is found by its "addrec" tag after the idle has committed it.
        return (DialogAddrec) MainActivity.activity.getSupportFragmentManager().findFragmentByTag("addrec");
    }

    static void click(ListView l, int pos)
    {
        // Passes a freshly drawn row, the position and the adapter's id, as a real tap would.
        l.performItemClick(l.getAdapter().getView(pos, null, l), pos, l.getItemIdAtPosition(pos));
        AppRun.idle();
    }

    static void ok(android.app.Dialog d)
    {
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so that whatever the positive button started runs before the caller checks it.
        AppRun.idle();
    }

    /**
     * OK pressed while the stand-in is busy (its state is held here until the tap returns): the
     * tap must not wait for the reply.
     */
    static void okWhileServerBusy(android.app.Dialog d)
    {
        long t = System.currentTimeMillis();
        // The monitor of AppRun.tvh is held for the whole tap and released only after ok()
        // returns.
        synchronized (AppRun.tvh)
        {
            ok(d);
        }
        // If the tap blocked until the server replied, it could not return within 5000 ms.
        assertTrue(System.currentTimeMillis() - t < 5000);
    }

    /** The row when it shows a channel logo, else null. */
    private static View logo(View row)
    {
        // Returning null for a row with no logo lets AppRun.waitFor draw the row again until the
        // logo appears.
        return row.findViewById(R.id.rlLogoChaine).getVisibility() == View.VISIBLE ? row : null;
    }

    /** A row drawn for a channel that is not in the list: "?" and no logo. */
    private static void unknownChannel(View row, int label)
    {
        assertEquals(View.GONE, row.findViewById(R.id.rlLogoChaine).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.rlTvChaine).getVisibility());
        assertEquals("?", ((TextView) row.findViewById(label)).getText().toString());
    }

    /** What a press held on row pos ends in: the list's own long-press handling. */
    private static void longPress(ListView l, int pos)
    {
        View row = l.getAdapter().getView(pos, null, l);
        // performLongPress is not public in AbsListView, so it is called by reflection with the
        // row, its position and its id.
        ReflectionHelpers.callInstanceMethod(AbsListView.class, l, "performLongPress", ClassParameter.from(View.class, row),
                ClassParameter.from(int.class, pos), ClassParameter.from(long.class, l.getItemIdAtPosition(pos)));
        AppRun.idle();
    }

    private static int position(ListView l, long id)
    {
        // Scans the rows in order and gives the first whose recording has this id.
        for (int i = 0; i < l.getCount(); i++)
            if (((Enregistrement) l.getItemAtPosition(i)).id == id)
                return i;
        // An AssertionError makes the test fail with the missing id.
        throw new AssertionError("no row for recording " + id);
    }

    private static String first(ListView l)
    {
        // Title of row 0, which the sort tests use to see the order.
        return ((Enregistrement) l.getItemAtPosition(0)).title;
    }

    /** The text of every row the list's adapter draws. */
    private static List<String> rows(ListView l)
    {
        List<String> out = new ArrayList<>();
        Adapter a = l.getAdapter();
        // Each row is drawn with no convertView, so rows off screen are read too.
        for (int i = 0; i < a.getCount(); i++)
            texts(a.getView(i, null, l), out);
        return out;
    }

    private static void texts(View v, List<String> out)
    {
        // Depth-first; subclasses of TextView such as buttons also add their text.
        if (v instanceof TextView)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), out);
    }

    /** A request sent on the app's own HTSP connection (to set up entries on the stand-in). */
    private static HtspMessage htsp(Object... kv)
    {
        HtspMessage m = new HtspMessage();
        // Arguments alternate key, value; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], kv[i + 1]);
        // The reply is awaited with a limit of 5000 passed to sendMessage.
        return ThreadDownloadEPG.mSimpleHtspConnection.sendMessage(m, 5000);
    }

    /** A finished recording on the stand-in: recorded from a minute ago, then stopped. */
    private static Enregistrement finished(String title) throws Exception
    {
        // Reuses a finished recording with the same title, so reruns and later tests do not add
        // copies.
        for (Enregistrement e : Database.tabEnregistrementsFinished)
            if (e.title.equals(title))
                return e;
        long now = System.currentTimeMillis() / 1000;
        // Starts a minute ago on channel 1, so the server records it at once; stopping it below
        // makes it finished.
        int id = (int) htsp("method", "addDvrEntry", "channelId", 1, "start", now - 60, "stop", now + 3600, "title", title).getLong("id");
        htsp("method", "stopDvrEntry", "id", id);
        // Waits until the app's finished list holds the recording, then returns the app's copy.
        return AppRun.waitFor(() -> Database.tabEnregistrementsFinished.contains(Database.getRecordingFromId(id)) ? Database.getRecordingFromId(id) : null, 5000);
    }

    /** The title of seed entry id, taken from the programme it records (so it depends on the hour). */
    private static String title(long id)
    {
        // Reads the title from the server's entry, so it matches what the app received.
        return (String) AppRun.tvh.dvrEntries().get(id).get("title");
    }

    private static Map<String, Object> byTitle(String title)
    {
        for (Map<String, Object> e : AppRun.tvh.dvrEntries().values())
            if (title.equals(e.get("title")))
                return e;
        // null lets AppRun.waitFor keep trying until the entry exists.
        return null;
    }
}
