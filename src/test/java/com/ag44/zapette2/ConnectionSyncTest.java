/*
 * Starts the app against AppRun.tvh through start and checks what the initial sync and later
 * updates put into Database's static lists. It also checks the sync dialog, the status row and the
 * channel-logo cache. start keeps the first initial-sync dialog it sees in the static syncDialog,
 * so initialSyncDialogCountsThenCloses reads that dialog even when an earlier test started the
 * app. Some tests change AppRun.tvh's data, such as an event title or a channel icon; the icon
 * test sets the icon back at its end.
 */
package com.ag44.zapette2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Connection to the Tvheadend stand-in and what the background sync brings in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionSyncTest
{
    @Test
    public void connectsAndSyncsEveryList() throws Exception
    {
        MainActivity main = start();
        // The counts come from AppRun.tvh's data: 6 channels, 3 tags and 2 DVR configs.
        assertEquals(6, Database.tabChaines.size());
        assertEquals(3, Database.tabChannelTags.size());
        assertEquals(2, Database.tabDVRConfigs.size());
        assertTrue(Database.tabEPG.size() > 50);
        assertEquals(2, Database.tabUpcoming.size());               // scheduled + recording
        assertEquals(1, Database.tabEnregistrementsFinished.size()); // completed
        assertEquals(3, Database.tabEnregistrementsDeleted.size());  // failed, missed, data errors
        assertEquals("Polars", Database.tabAutorec.get(0).name);
        assertEquals("Journal du soir", Database.tabTimeSchedule.get(0).title);
        assertFalse(Database.tabEnCeMoment.isEmpty());
        assertEquals(R.drawable.working_on, shadowOf(main.imageViewStatTVH.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void initialSyncDialogCountsThenCloses() throws Exception
    {
        start();
        Dialog d = syncDialog;
        // The dialog is copied to the local d so the lambda can use it; the dialog closes itself
        // once loading ends.
        AppRun.waitFor(() -> !d.isShowing(), 5000);
        assertEquals("Loading done", text(d, R.id.tvInitLoadLabel));
        assertEquals("6", text(d, R.id.tvInitSyncChaine));
        assertEquals("3", text(d, R.id.tvInitSyncRec)); // upcoming 2 + finished 1
        assertEquals("1", text(d, R.id.tvInitSyncAutorec));
        assertEquals("1", text(d, R.id.tvInitSyncTimerec));
        assertTrue(Integer.parseInt(text(d, R.id.tvInitSyncEpg)) > 50);
    }

    @Test
    public void scrollingTheGridAheadFetchesMoreEpg() throws Exception
    {
        start();
        // 40 hours ahead, in seconds. For example, now = 1,000,000 s gives later = 1,000,000 + 40
        // × 3600 = 1,144,000 s.
        long later = System.currentTimeMillis() / 1000 + 40 * 3600; // past the 1-day initial load
        assertFalse(Database.tabEPG.stream().anyMatch(e -> e.start > later));
        // goToTime takes milliseconds, hence the factor of 1000.
        ProgrammesView.programmesView.goToTime(later * 1000);
        AppRun.waitFor(() -> Database.tabEPG.stream().anyMatch(e -> e.start > later), 20000);
        // The new events must have come in through a getEvents request.
        assertNotNull(AppRun.tvh.lastRequest("getEvents"));
    }

    @Test
    public void statusRowShowsFreeDiskSpaceEveryTenSeconds() throws Exception
    {
        MainActivity main = start();
        Map<String, Object> first = AppRun.tvh.lastRequest("getDiskSpace");
        // Waits for a new request object from lastRequest, compared by reference, which shows a
        // second getDiskSpace call; 15 s leaves room for one 10-second period.
        AppRun.waitFor(() -> AppRun.tvh.lastRequest("getDiskSpace") != first, 15000);
        long used = 0;
        for (Map<String, Object> e : AppRun.tvh.dvrEntries().values()) used += (Long) e.get("dataSize");
        // Free space is 500,000,000,000 bytes less the recordings' dataSize, in GiB rounded to one
        // decimal. With nothing used: 500e9 / 1024³ = 465.66, times 10 = 4656.6, rounded to 4657,
        // divided by 10 = 465.7.
        float gb = Math.round((500000000000L - used) / 1024f / 1024f / 1024f * 10) / 10f;
        // gb + " GB free" formats the float with Float.toString, so the text must match that form,
        // e.g. "465.7 GB free".
        AppRun.waitFor(() -> main.textViewStats.getText().toString().equals(gb + " GB free"), 5000);
        assertFalse(main.tvDownloaded.getText().toString().isEmpty());
    }

    @Test
    public void channelLogosAreFetchedIntoTheCacheAndShown() throws Exception
    {
        start();
        // UI posts of a pass made during an earlier test are dropped with that test's looper: ask
        // for the pass that each initial sync asks for.
        ThreadDownloadLogosChaines.demanderRefresh();
        AppRun.waitFor(() -> Database.tabChaines.stream().allMatch(c -> c.bmpLogo != null), 15000);
        for (Chaine c : Database.tabChaines)
            assertTrue(new File(c.getCheminLogo()).length() > 0);
        String[] files = MainActivity.cache.list((dir, name) -> name.startsWith("channel_") && name.endsWith(".png"));
        // One cached file per channel: 6.
        assertEquals(6, files.length);
        // the pass asks the server over HTSP for each icon, the last channel's last
        AppRun.waitFor(() -> "imagecache/6".equals(AppRun.tvh.lastRequest("fileOpen").get("file")) ? true : null, 15000);
    }

    @Test
    public void switchingServerReconnectsAndRebuildsTheLists() throws Exception
    {
        MainActivity main = start();
        Chaine before = Database.tabChaines.get(0);
        ServeurTVH s = new ServeurTVH();
        s.setLibelle("Second");
        s.setIP("127.0.0.1");
        s.setPort(AppRun.tvh.getHttpPort());
        s.setPortHtsp(AppRun.tvh.getHtspPort());
        s.setLogin(AppRun.USER);
        s.setPassword(AppRun.PASS);
        Database.tabServeurs.add(s); // a second profile, as the server settings screen saves it
        Database.ServersSauvegarder();
        main.serveurAdapteur.notifyDataSetChanged();
        ListView lv = main.findViewById(R.id.listViewServeurs);
        shadowOf(lv).populateItems();
        // Position 1 is the new profile, which the label checks below confirm.
        lv.performItemClick(null, 1, 1);
        // new Chaine objects: the lists were emptied and filled again by a new initial sync
        AppRun.waitFor(() -> MainActivity.bInitialLoadDone && Database.tabChaines.size() == 6
                && Database.tabChaines.get(0) != before ? true : null, 20000);
        assertEquals("Second", Database.currentServer.getLibelle());
        // ServersGetCurrent reads the saved choice, not the in-memory currentServer checked just
        // above.
        assertTrue(Database.ServersGetCurrent().getLibelle().equals("Second")); // saved choice
        assertEquals("Canal Un", Database.tabChaines.get(0).channelName);
        assertEquals(2, Database.tabUpcoming.size());
    }

    @Test
    public void syncDialogTakesTheAdLoadResult() throws Exception
    {
        start();
        // Only checks that the sync dialog fragment accepts the ad-load result without throwing
        // after a sync.
        DialogInitialSync.dialogFragmentInitialSync.setAdLoadComplete(true);
    }

    @Test
    public void eventUpdateChangesTheStoredEventInPlace() throws Exception
    {
        start();
        // e is the object kept in tabEPG, so the wait below sees its title change in place.
        EpgElem e = Database.tabEPG.get(Database.tabEPG.size() - 1);
        AppRun.tvh.updateEvent(e.id, "Nouveau titre");
        AppRun.waitFor(() -> "Nouveau titre".equals(e.title) ? true : null, 10000);
        // Exactly one element with that id: the update must not add a second copy.
        assertEquals(1, Database.tabEPG.stream().filter(x -> x.id == e.id).count());
    }

    @Test
    public void channelLogoGivenAsAFullImagecacheAddressIsDownloaded() throws Exception
    {
        start();
        Chaine c = Database.tabChainesFull.get(1);
        String url = "http://127.0.0.1:" + AppRun.tvh.getHttpPort() + "/imagecache/" + c.chid;
        // The icon switches from the relative "imagecache/<chid>" form to a full http address on
        // AppRun.tvh's HTTP port.
        AppRun.tvh.setChannelIcon(c.chid, url);
        AppRun.waitFor(() -> url.equals(c.icon) ? true : null, 10000);
        File logo = new File(c.getCheminLogo());
        // Deleting the cached logo forces the next pass to fetch it again.
        logo.delete();
        ThreadDownloadLogosChaines.demanderRefresh();
        AppRun.waitFor(() -> logo.length() > 0 ? true : null, 15000);
        // Restores the relative icon for the tests that follow.
        AppRun.tvh.setChannelIcon(c.chid, "imagecache/" + c.chid);
    }

    @Test
    public void logoPassOverLogosAlreadyCachedClosesTheFilesItOpens() throws Exception
    {
        start();
        // Every logo is on disk before the pass, so this pass meets only cached files.
        AppRun.waitFor(() -> Database.tabChainesFull.stream().allMatch(c -> new File(c.getCheminLogo()).exists()) ? true : null, 15000);
        Map<String, Object> before = AppRun.tvh.lastRequest("fileOpen");
        ThreadDownloadLogosChaines.demanderRefresh();
        AppRun.waitFor(() -> AppRun.tvh.lastRequest("fileOpen") != before
                && "imagecache/6".equals(AppRun.tvh.lastRequest("fileOpen").get("file")) ? true : null, 15000);
        // openFiles back at 0 means each file the pass opened over HTSP was closed.
        AppRun.waitFor(() -> AppRun.tvh.openFiles() == 0 ? true : null, 5000);
    }

    /**
     * Static so it survives from one test instance to the next; set only once.
     */
    private static Dialog syncDialog;

    /** The app's start; the first time, it keeps the initial-sync dialog it showed. */
    private static MainActivity start() throws Exception
    {
        MainActivity main = AppRun.start();
        // The sync dialog is the one holding tvInitSyncChaine; only the first one found is kept.
        for (Dialog x : ShadowDialog.getShownDialogs())
            if (syncDialog == null && x.findViewById(R.id.tvInitSyncChaine) != null) syncDialog = x;
        return main;
    }

    private static String text(Dialog d, int id)
    {
        return ((TextView) d.findViewById(id)).getText().toString();
    }
}
