/*
 * Builds the main screen and keeps the state that the rest of the app reads through static fields:
 * the current activity, the list adapters, the loading and Kodi indicators and the paid state.
 * onCreate sets activity, creates the Database and TvController instances, builds the four section
 * fragments once and shows the default one, then starts billing and the family check, which leads
 * on to initThreadEPG and initThreadKodi. Billing results are handed to the UI thread before the
 * product and purchase lists are touched. The update...WithMessage methods copy an HTSP message
 * into a model object key by key, keeping each field's current value when its key is absent, so a
 * partial update leaves the other fields as they were.
 */
package com.ag44.zapette2;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.material.snackbar.Snackbar;
import com.goterl.lazysodium.LazySodiumAndroid;

import ie.macinnes.htsp.HtspMessage;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Main screen: a drawer with the four sections (now/tonight, recordings, grid, Kodi player) and
 * the Tvheadend servers, a status row, the running recordings and what Kodi plays. It owns the
 * Database and TvController singletons, the billing client and the paid state, starts the EPG
 * and Kodi threads, and copies HTSP messages into the model objects.
 */
public class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /** Set first in onCreate; read from every thread. */
    public static volatile MainActivity activity = null;

    // Section positions, in MenuAdapter's order.
    static final int POSITION_ENCEMOMENT = 0;
    static final int POSITION_ENREGISTREMENTS = 1;
    /**
     * onCreate passes this value plus one, that is 3, to ProgrammesFragment.newInstance when it
     * builds the grid section.
     */
    static final int POSITION_GRILLE = 2;
    static final int POSITION_KODIPLAYER = 3;

    static final String NEWLINE = "\n";

    // Play Store products.
    static final String PRODUCT_ABONNEMENT = "zapette_abonnement";
    /**
     * Queried as an INAPP product; every INAPP product detail that comes back is also added to
     * tabSkuDon.
     */
    static final String PRODUCT_DON = "zapette_don";

    /**
     * Set to true at the end of initThreadEPG, after the connection has been asked for.
     */
    static volatile boolean bInitDone = false;
    static volatile boolean bInitialLoadDone = false;
    static volatile boolean bVerified = false;
    /**
     * Private, so only setPaid writes it and getPaid reads it; volatile so every thread sees the
     * latest value without a lock.
     */
    private static volatile boolean bPaid = false;

    /**
     * Set in onCreate to the app's cache directory.
     */
    static File cache = null;
    /** Declared for the Zapette server queries; nothing uses it, so it is not created. */
    static LazySodiumAndroid lazySodium = null;

    // Billing: the subscription purchase (or null) and the products of the store.
    static Purchase abonnement = null;
    /**
     * Gets every ProductDetails returned by both product queries, subscriptions and donations
     * alike.
     */
    static ArrayList<ProductDetails> tabSkuDetails = new ArrayList<>();
    static ArrayList<ProductDetails> tabSkuDon = new ArrayList<>();
    BillingClient mBillingClient = null;
    /**
     * True only after the billing setup answered OK; onBillingServiceDisconnected sets it back to
     * false.
     */
    boolean bStoreStatus = false;
    /**
     * Each purchase is added once: traiterAchats checks contains before adding.
     */
    List<Purchase> listepurchases = new ArrayList<>();
    List<ProductDetails> lstStoreProducts = new ArrayList<>();

    // List adapters shared with the fragments and the threads.
    static ProgrammesAdapter m_adapterNow = null;
    static ProgrammesAdapter m_adapterSoiree = null;
    static ProgrammesAdapter m_adapterDay = null;
    static GroupesRecordAdapter m_grpAdapter = null;
    static EnregistrementsAdapter m_enregistrementsAdapter = null;
    static UpcomingAdapter m_upcomingAdapter = null;
    static AutorecAdapter m_autorecAdapter = null;
    static TimeScheduleAdapter m_timeScheduleAdapter = null;
    static DeletedAdapter m_deletedAdapter = null;
    static SubsAdapter m_subsAdapter = null;
    /** What Kodi plays; ThreadKodi refreshes it on the UI thread. */
    static SubsKodiAdapter m_subsKodiAdapter = null;

    String device_unique_id = "";
    ReglageTVHAdapter serveurAdapteur = null;
    TextView textViewStats = null;
    TextView tvDownloaded = null;
    ImageView imageViewStatTVH = null;
    ImageView imageViewStatKodi = null;
    ProgressBar progressBarLoading = null;
    Snackbar snackServeur = null;
    Snackbar snackConnection = null;

    ListeProgrammesFragment listeProgrammesFragment = null;
    RecordingsFragment recordingsFragment = null;
    PlayerNavigatorFragment playerNavigatorFragment = null;
    /** No search screen is part of the app: it stays null (Database's refresh tolerates that). */
    FragmentSearch fragmentSearch = null;

    /**
     * Index i holds the fragment of section i and is tagged "rubrique" + i, so the index, the
     * position constants and the tag always agree.
     */
    private final Fragment[] rubriques = new Fragment[4];
    /**
     * Stays -1 until afficherRubrique first runs, which onCreate always does before it returns.
     */
    private volatile int rubrique = -1;
    private MenuAdapter menuAdapter = null;
    private DrawerLayout drawerLayout = null;
    private ActionBarDrawerToggle toggle = null;

    /**
     * Guarded by the class lock, since loadingStart and loadingStop are static synchronized.
     */
    private static int nbLoading = 0;
    /**
     * Counts declencherPub calls made while unpaid; its value picks every tenth call.
     */
    private static int nbPub = 0;
    /**
     * Null until the first setKodiWorking call, so that first call always draws the icon.
     */
    private static Boolean bKodiWorking = null;

    /** The type of fragmentSearch: a screen with a list adapter. */
    public static class FragmentSearch extends Fragment {
        public BaseAdapter adapter = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate and before the Database and TvController constructors, so that
        // anything they run that reads MainActivity.activity already finds this instance.
        activity = this;
        super.onCreate(savedInstanceState);

        // Constructed for their side effects; the references are not kept here.
        new Database();
        new TvController();

        cache = getCacheDir();
        device_unique_id = Database.getSettingString("device_unique_id");
        // An empty setting means no id was stored yet; the new random UUID is saved, so later
        // launches read back the same id.
        if (device_unique_id.equals("")) {
            device_unique_id = UUID.randomUUID().toString();
            Database.setSetting("device_unique_id", device_unique_id);
        }

        // The layout must be set before any findViewById below, or each of them returns null.
        setContentView(R.layout.activity_main);
        textViewStats = findViewById(R.id.textViewStats);
        tvDownloaded = findViewById(R.id.tvDownloaded);
        imageViewStatTVH = findViewById(R.id.imageViewStatTVH);
        imageViewStatKodi = findViewById(R.id.imageViewStatKodi);
        progressBarLoading = findViewById(R.id.progressBarLoading);

        m_subsAdapter = new SubsAdapter();
        ((ListView) findViewById(R.id.listViewSubs)).setAdapter(m_subsAdapter);
        m_subsKodiAdapter = new SubsKodiAdapter();
        ((ListView) findViewById(R.id.listViewSubsKodi)).setAdapter(m_subsKodiAdapter);

        // Drawer: the sections, then the servers (a tap makes a server current and reconnects).
        drawerLayout = findViewById(R.id.drawerLayout);
        toggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.main_drawer_open, R.string.main_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Its values array also gives the title that afficherRubrique sets, so its rows must
        // follow the POSITION_ constants.
        menuAdapter = new MenuAdapter(this, R.layout.fragment_navigation_drawer_item, R.id.textViewMenu);
        ListView lvMenu = findViewById(R.id.listViewMenu);
        lvMenu.setAdapter(menuAdapter);
        lvMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is used directly as the section index.
                afficherRubrique(position);
                drawerLayout.closeDrawers();
            }
        });

        serveurAdapteur = new ReglageTVHAdapter();
        ListView lvServeurs = findViewById(R.id.listViewServeurs);
        lvServeurs.setAdapter(serveurAdapteur);
        lvServeurs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes Database.tabServeurs, so the adapter's rows must be in
                // that list's order.
                ServerSelect(Database.tabServeurs.get(position), true);
                drawerLayout.closeDrawers();
            }
        });

        // All four sections are built once and then shown or hidden, so their adapters and
        // views exist whatever section is on screen.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < rubriques.length; i++) {
            // After a recreation the restored fragments are found by tag and reused; only missing
            // ones are created and added, so no section ever exists twice.
            rubriques[i] = fm.findFragmentByTag("rubrique" + i);
            if (rubriques[i] == null) {
                if (i == POSITION_ENCEMOMENT) rubriques[i] = new ListeProgrammesFragment();
                if (i == POSITION_ENREGISTREMENTS) rubriques[i] = new RecordingsFragment();
                if (i == POSITION_GRILLE) rubriques[i] = ProgrammesFragment.newInstance(POSITION_GRILLE + 1);
                if (i == POSITION_KODIPLAYER) rubriques[i] = new PlayerNavigatorFragment();
                ft.add(R.id.container, rubriques[i], "rubrique" + i);
            }
        }
        // commit is asynchronous; the fields below are read from the array, which is already
        // filled, not from the manager.
        ft.commit();
        // These casts rely on each index holding the type created for it above.
        listeProgrammesFragment = (ListeProgrammesFragment) rubriques[POSITION_ENCEMOMENT];
        recordingsFragment = (RecordingsFragment) rubriques[POSITION_ENREGISTREMENTS];
        playerNavigatorFragment = (PlayerNavigatorFragment) rubriques[POSITION_KODIPLAYER];

        // "NOW", "RECORDINGS" and "KODI" pick their section; any other value, empty included,
        // leaves the grid.
        String vue = Database.getDefaultView();
        int defaut = POSITION_GRILLE;
        if (vue.equals("NOW")) defaut = POSITION_ENCEMOMENT;
        if (vue.equals("RECORDINGS")) defaut = POSITION_ENREGISTREMENTS;
        if (vue.equals("KODI")) defaut = POSITION_KODIPLAYER;
        afficherRubrique(defaut);

        new SimpleEula(this).show();
        new SimpleUpdates(this).show();

        // NotificationChannel exists only from API 26; creating a channel that already exists on a
        // later launch is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(MyFirebaseMessagingService.NOTIF_ZAPETTE_CHAN_ID,
                    getString(R.string.main_notif_channel), NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(chan);
        }

        // Billing starts before the family check, so both answers can arrive in either order and
        // each goes through setPaid.
        initBilling();

        // Its end starts the EPG and Kodi threads (initThreadEPG, initThreadKodi).
        new ZapetteSrvVerifyFamilyTask().execute();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after the activity's state is restored, so the drawer icon matches whether the
        // drawer is open.
        toggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        toggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Database.bAppActive is true only between onResume and onPause.
        Database.bAppActive = true;
        // Redraws the server rows so that a change made while the activity was paused shows.
        serveurAdapteur.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        Database.bAppActive = false;
        super.onPause();
    }

    /**
     * Shows section pos and hides the others. Showing the Kodi page reloads Kodi's sources, once
     * its view exists.
     */
    void afficherRubrique(int pos) {
        // Recorded first, so getSelectedRubrique already returns the new section while the
        // transaction is still pending.
        rubrique = pos;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < rubriques.length; i++) {
            // Every other section is hidden but kept, so its adapters and views stay alive.
            if (i == pos) ft.show(rubriques[i]);
            else ft.hide(rubriques[i]);
        }
        // Does not throw when the state is already saved; in that case the change may be lost.
        ft.commitAllowingStateLoss();
        // pos must be from 0 to 3, since it indexes both rubriques and menuAdapter.values.
        setTitle(menuAdapter.values[pos]);

        if (pos == POSITION_KODIPLAYER) {
            // Posted after commit, so the refresh runs after the pending transaction has been
            // carried out on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    playerNavigatorFragment.refresh();
                }
            });
        }
    }

    int getSelectedRubrique() {
        return rubrique;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Checked first, so the home button only opens or closes the drawer.
        if (toggle.onOptionsItemSelected(item))
            return true;

        int id = item.getItemId();
        FragmentManager fm = getSupportFragmentManager();
        if (id == R.id.action_channel_tags) {
            new DialogFragmentChannelTags().show(fm, "channeltags");
            return true;
        }
        if (id == R.id.action_addrec) {
            new DialogAddrec().show(fm, "addrec");
            return true;
        }
        if (id == R.id.action_new_timeschedule) {
            // An empty id makes the dialog create a new time schedule.
            DialogFragmentTimeSchedule dlg = new DialogFragmentTimeSchedule();
            dlg.setTimeSchedule(new TimeSchedule());
            dlg.show(fm, "timeschedule");
            return true;
        }
        if (id == R.id.action_settings) {
            startActivity(new Intent(this, ReglageActivity.class));
            return true;
        }
        if (id == R.id.action_buy) {
            startActivity(new Intent(this, BuyActivity.class));
            return true;
        }
        if (id == R.id.action_about) {
            startActivity(new Intent(this, AboutActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts the HTSP side: ThreadDownloadEPG gets the Handler of its own HandlerThread, the
     * logos thread starts, and the first connection is asked for. Only the first call builds the
     * threads; a later one only reconnects.
     */
    public void initThreadEPG() {
        // The licence checks have answered by now: the grid follows getPaid() from here on.
        bVerified = true;
        // threadDLEPG serves as the marker that the threads already run; without this check each
        // call would start another set.
        if (ThreadDownloadEPG.threadDLEPG == null) {
            // Daemon threads, so that a JVM run (Robolectric) can end while they loop.
            HandlerThread handlerThread = new HandlerThread("HTSP");
            // setDaemon has to come before start; calling it on a running thread throws
            // IllegalThreadStateException.
            handlerThread.setDaemon(true);
            handlerThread.start();
            ThreadDownloadEPG threadEPG = new ThreadDownloadEPG("ThreadDownloadEPG");
            // The handler is set before threadEPG.start, so the new thread already sees it when it
            // runs.
            threadEPG.handler = new Handler(handlerThread.getLooper());
            threadEPG.setDaemon(true);
            threadEPG.start();
            ThreadDownloadLogosChaines threadLogos = new ThreadDownloadLogosChaines();
            threadLogos.setDaemon(true);
            threadLogos.start();
        }
        // Runs on every call, the first included, so a second call only asks for a new connection.
        ThreadDownloadEPG.initialiser();
        bInitDone = true;
    }

    /** Starts ThreadKodi and the poll thread of the Kodi page, once. */
    public void initThreadKodi() {
        // threadPoll is the only marker, so ThreadKodi is also started only when the poll thread
        // does not exist yet.
        if (PlayerNavigatorFragment.threadPoll == null) {
            new ThreadKodi().start();
            // playerNavigatorFragment must not be null here; onCreate sets it before the family
            // check starts.
            PlayerNavigatorFragment.threadPoll = new PlayerPollThread(playerNavigatorFragment);
            PlayerNavigatorFragment.threadPoll.setDaemon(true);
            PlayerNavigatorFragment.threadPoll.start();
        }
    }

    /** Shows the initial sync progress when the connection is up. */
    public void setInitialNbOf() {
        FragmentManager fm = getSupportFragmentManager();
        // show would throw once the state is saved, and the tag check keeps a second dialog from
        // opening.
        if (!fm.isStateSaved() && fm.findFragmentByTag("initialsync") == null)
            new DialogInitialSync().show(fm, "initialsync");
        // Runs even when no new dialog was shown, so an open one gets the new counts.
        DialogInitialSync.refresh();
    }

    /** Empties the server data before a new connection sends it all again, then refreshes. */
    public void viderTout() {
        // Each list and its Tmp counterpart are emptied together, so nothing from the old server
        // remains in either.
        Database.tabChainesFull.clear();
        Database.tabChaines.clear();
        Database.tabChannelTags.clear();
        Database.tabEPG.clear();
        Database.tabEPGTmp.clear();
        Database.tabEnCeMoment.clear();
        Database.tabEnCeMomentTmp.clear();
        Database.tabSoiree.clear();
        Database.tabSoireeTmp.clear();
        Database.tabUpcoming.clear();
        Database.tabUpcomingTmp.clear();
        Database.tabEnregistrementsFinished.clear();
        Database.tabEnregistrementsDeleted.clear();
        Database.tabGroupesRecords.clear();
        Database.tabGroupesRecordsTmp.clear();
        Database.tabAutorec.clear();
        Database.tabTimeSchedule.clear();

        // These adapters stay null until their fragments create them, hence the checks.
        if (m_adapterNow != null) m_adapterNow.notifyDataSetChanged();
        if (m_adapterSoiree != null) m_adapterSoiree.notifyDataSetChanged();
        if (m_adapterDay != null) m_adapterDay.notifyDataSetChanged();
        Database.refreshRecordAdapters();
        if (ProgrammesView.programmesView != null) ProgrammesView.programmesView.refresh();
    }

    /** Makes s the current server, saved, and reconnects to it when bReconnect is set. */
    public void ServerSelect(ServeurTVH s, boolean bReconnect) {
        // Saves the choice, so the same server is the current one on the next launch.
        Database.ServersSetCurrent(s);
        serveurAdapteur.notifyDataSetChanged();
        // The drawer tap always passes true; with false the server only becomes current and
        // nothing reconnects.
        if (bReconnect)
            ThreadDownloadEPG.initialiser();
    }

    public void afficherMessageTexte(String message, String title) {
        // No dialog is built for an activity that is finishing.
        if (isFinishing()) return;
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    // ---------------------------------------------------------------- loading and status icons

    /** Counted, so nested loads keep the indicator on; an extra stop is ignored. */
    static synchronized void loadingStart() {
        // Example: start, start, stop leaves 1 and the bar visible; the next stop gives 0 and
        // hides it; a further stop keeps 0.
        nbLoading++;
        majLoading(true);
    }

    static synchronized void loadingStop() {
        if (nbLoading > 0) nbLoading--;
        majLoading(nbLoading > 0);
    }

    private static void majLoading(final boolean bVisible) {
        // A local copy of the volatile field, so the null check and the Runnable use the same
        // instance.
        final MainActivity a = activity;
        if (a == null) return;
        // Callers can be on any thread; the view is only changed on the UI thread.
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Null when a load starts before setContentView has run.
                if (a.progressBarLoading != null)
                    a.progressBarLoading.setVisibility(bVisible ? View.VISIBLE : View.GONE);
            }
        });
    }

    /** Called after every Kodi request, from any thread; the icon is only redrawn on a change. */
    static synchronized void setKodiWorking(final boolean bWorking) {
        // Example: true then true again returns at once on the second call; true then false
        // redraws.
        if (bKodiWorking != null && bKodiWorking == bWorking) return;
        bKodiWorking = bWorking;
        final MainActivity a = activity;
        if (a == null) return;
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (a.imageViewStatKodi != null)
                    a.imageViewStatKodi.setImageResource(bWorking ? R.drawable.working_on : R.drawable.working_orange);
            }
        });
    }

    // ---------------------------------------------------------------- paid state

    /** Only the licence checks call this (source 0: billing server, 1: family). */
    public void setPaid(boolean paid, boolean verified, int source) {
        // Both fields change on the caller's thread; only the view refresh is posted to the UI
        // thread.
        bPaid = paid;
        bVerified = verified;
        Database.log("billing", "setPaid paid=" + paid + " verified=" + verified + " source=" + source);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The grid and the now and evening lists are redrawn because what they show
                // follows getPaid.
                if (ProgrammesView.programmesView != null) ProgrammesView.programmesView.refresh();
                if (m_adapterNow != null) m_adapterNow.notifyDataSetChanged();
                if (m_adapterSoiree != null) m_adapterSoiree.notifyDataSetChanged();
            }
        });
    }

    static boolean getPaid() {
        return bPaid;
    }

    /** True when paid; otherwise shows the purchase dialog and returns false. */
    static boolean verifierPaid() {
        // Uses the current activity, so it must not be called before onCreate has set it.
        return verifierPaid(activity);
    }

    static boolean verifierPaid(FragmentActivity a) {
        if (getPaid())
            return true;
        afficherNotPaid(a);
        return false;
    }

    private static void afficherNotPaid(FragmentActivity a) {
        FragmentManager fm = a.getSupportFragmentManager();
        // The same guard as setInitialNbOf: not after the state is saved, and never two dialogs
        // with the tag.
        if (!fm.isStateSaved() && fm.findFragmentByTag("notpaid") == null)
            new DialogFragmentNotPaid().show(fm, "notpaid");
    }

    /** No ad library: an unpaid user gets the purchase dialog on every tenth call. */
    static void declencherPub() {
        if (getPaid())
            return;
        nbPub++;
        // Example: an unpaid user sees the dialog on the 10th, 20th, 30th call, and so on.
        if (nbPub % 10 == 0)
            afficherNotPaid(activity);
    }

    static void AnalyticsTriggerScreen(String screenName) {
        // No analytics library: the screen name is only logged.
        Database.log("screen", screenName);
    }

    // ---------------------------------------------------------------- billing

    private void initBilling() {
        mBillingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Database.log("billing", "setup " + billingResult.getResponseCode());
                // When setup fails, no product or purchase is queried until a new connection
                // succeeds.
                bStoreStatus = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                if (!bStoreStatus)
                    return;
                // Two product queries and two purchase queries run in parallel; their results can
                // come back in any order.
                chargerProduits(BillingClient.ProductType.SUBS, PRODUCT_ABONNEMENT);
                chargerProduits(BillingClient.ProductType.INAPP, PRODUCT_DON);
                chargerAchats(BillingClient.ProductType.SUBS);
                chargerAchats(BillingClient.ProductType.INAPP);
            }

            @Override
            public void onBillingServiceDisconnected() {
                bStoreStatus = false;
            }
        });
    }

    private void chargerProduits(String type, String productId) {
        List<QueryProductDetailsParams.Product> produits = new ArrayList<>();
        produits.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(type).build());
        mBillingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(produits).build(),
                (billingResult, liste) -> runOnUiThread(() -> {
                    for (ProductDetails p : liste) {
                        lstStoreProducts.add(p);
                        tabSkuDetails.add(p);
                        // Only INAPP products go into tabSkuDon; the subscription is only in
                        // tabSkuDetails and lstStoreProducts.
                        if (BillingClient.ProductType.INAPP.equals(p.getProductType()))
                            tabSkuDon.add(p); // the donations
                    }
                }));
    }

    private void chargerAchats(String type) {
        // Returns the purchases the store already knows for this type, so a subscription bought
        // earlier is found again at each launch.
        mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build(),
                (billingResult, achats) -> runOnUiThread(() -> traiterAchats(achats)));
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> achats) {
        Database.log("billing", "purchases updated " + billingResult.getResponseCode());
        // Any other response code, a cancelled purchase for example, is only logged.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
            runOnUiThread(() -> traiterAchats(achats));
    }

    /** Keeps the purchases, the subscription and its order id, and acknowledges new purchases. */
    private void traiterAchats(List<Purchase> achats) {
        // The billing callbacks can pass a null list, which is ignored.
        if (achats == null)
            return;
        for (Purchase p : achats) {
            // contains relies on Purchase.equals, so the same purchase reported again is kept
            // once.
            if (!listepurchases.contains(p))
                listepurchases.add(p);
            if (p.getProducts().contains(PRODUCT_ABONNEMENT)) {
                // When the list holds several subscription purchases, the last one wins.
                abonnement = p;
                // A pending purchase can have no order id yet; the saved order id is only replaced
                // by a real one.
                if (p.getOrderId() != null)
                    Database.setSetting(Database.ZAP_SETTING_ORDERID, p.getOrderId());
            }
            // Play Billing refunds purchases left unacknowledged, so each new PURCHASED one is
            // acknowledged at once; pending ones wait for a later update.
            if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !p.isAcknowledged()) {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build();
                mBillingClient.acknowledgePurchase(params, r -> Database.log("billing", "acknowledge " + r.getResponseCode()));
            }
        }
    }

    // ---------------------------------------------------------------- HTSP messages to models

    private static String lireStr(HtspMessage m, String key, String defaut) {
        // When the key is absent the field's current value comes back unchanged, which lets an
        // update message that carries only some keys leave the others as they were.
        return m.containsKey(key) ? m.getString(key) : defaut;
    }

    private static int lireInt(HtspMessage m, String key, int defaut) {
        return m.containsKey(key) ? m.getInteger(key) : defaut;
    }

    private static long lireLong(HtspMessage m, String key, long defaut) {
        return m.containsKey(key) ? m.getLong(key) : defaut;
    }

    /** Minutes since midnight as text; a negative value means any time ("Any"). */
    private static String lireMinutes(HtspMessage m, String key, String defaut) {
        // Example: -1 gives "Any", 540 gives "540", and an absent key keeps defaut.
        if (!m.containsKey(key)) return defaut;
        int n = m.getInteger(key);
        return n < 0 ? "Any" : "" + n;
    }

    /** Day bitmask (bit 0 = Monday) to "1,2,...,7". */
    private static String joursSemaine(int days) {
        // Example: days = 21 has bits 0, 2 and 4 set and gives "1,3,5"; 0 gives "".
        String s = "";
        for (int i = 0; i < 7; i++)
            if ((days & (1 << i)) != 0)
                s += (s.equals("") ? "" : ",") + (i + 1);
        return s;
    }

    private static void lireCategories(HtspMessage m, ArrayList<String> tab) {
        // An absent key keeps the current list; a present one replaces it entirely.
        if (!m.containsKey("category")) return;
        tab.clear();
        for (Object o : m.getArrayList("category"))
            tab.add(o.toString());
    }

    /** channelAdd / channelUpdate. Runs on the HTSP listener thread for new channels. */
    public void updateChannelWithMessage(Chaine c, HtspMessage m) {
        // A null model is ignored, so callers can pass the result of a lookup without checking it.
        if (c == null) return;
        c.chid = lireInt(m, "channelId", c.chid);
        c.channelNumber = lireInt(m, "channelNumber", c.channelNumber);
        c.channelNumberMinor = lireInt(m, "channelNumberMinor", c.channelNumberMinor);
        c.channelName = lireStr(m, "channelName", c.channelName);
        c.icon = lireStr(m, "channelIcon", c.icon);
        c.eventId = lireInt(m, "eventId", c.eventId);
        c.nextEventId = lireLong(m, "nextEventId", c.nextEventId);
        // The tag list is replaced, not merged, and each element is read as a Number before
        // becoming an int.
        if (m.containsKey("tags")) {
            c.tabTags.clear();
            for (Object o : m.getArrayList("tags"))
                c.tabTags.add(((Number) o).intValue());
        }
        if (m.containsKey("services")) {
            c.tabServices.clear();
            // Only each service's name is kept.
            for (HtspMessage s : m.getHtspMessageArray("services"))
                c.tabServices.add(s.getString("name"));
        }
    }

    /** eventAdd / eventUpdate / getEvents. Times are epoch seconds; duration is in seconds. */
    public void updateEpgElemWithMessage(EpgElem e, HtspMessage m) {
        if (e == null) return;
        // A new event without a rating shows no stars (-1); starRating is out of 10.
        if (m.containsKey("starRating")) {
            e.starRating = m.getInteger("starRating");
            e.nbZaps = (e.starRating + 1) / 2;
        } else if (e.id == -1) {
            e.nbZaps = -1;
        }
        e.id = lireInt(m, "eventId", e.id);
        e.channelid = lireInt(m, "channelId", e.channelid);
        e.start = lireLong(m, "start", e.start);
        e.end = lireLong(m, "stop", e.end);
        // Recomputed from end and start on every message. Example: start 1000 and stop 4600 give
        // 3600.
        e.duration = (int) (e.end - e.start);
        e.title = lireStr(m, "title", e.title);
        e.subtitle = lireStr(m, "subtitle", e.subtitle);
        e.summary = lireStr(m, "summary", e.summary);
        e.description = lireStr(m, "description", e.description);
        e.image = lireStr(m, "image", e.image);
        // Any event with an image sets the flag; nothing here sets it back to false.
        if (!e.image.equals("")) Database.bEPGHasImages = true;
        e.nextEventId = lireInt(m, "nextEventId", e.nextEventId);
        e.dvrId = lireInt(m, "dvrId", e.dvrId);
        e.contentType = lireInt(m, "contentType", e.contentType);
        // Both field names hold the same value after each update.
        e.contenttype = e.contentType;
        e.ageRating = lireInt(m, "ageRating", e.ageRating);
        e.seasonNumber = lireInt(m, "seasonNumber", e.seasonNumber);
        e.seasonCount = lireInt(m, "seasonCount", e.seasonCount);
        e.episodeNumber = lireInt(m, "episodeNumber", e.episodeNumber);
        e.episodeCount = lireInt(m, "episodeCount", e.episodeCount);
        e.episodeId = lireInt(m, "episodeId", e.episodeId);
        e.episodeOnscreen = lireStr(m, "episodeOnscreen", e.episodeOnscreen);
        lireCategories(m, e.tabCategory);
    }

    /** dvrEntryAdd / dvrEntryUpdate. status holds the HTSP state ("scheduled", "recording"...). */
    public void updateRecordingWithMessage(Enregistrement r, HtspMessage m) {
        if (r == null) return;
        r.id = lireInt(m, "id", r.id);
        r.eventId = lireInt(m, "eventId", r.eventId);
        r.channel = lireInt(m, "channel", r.channel);
        if (m.containsKey("title")) {
            r.title = m.getString("title");
            // The normalized title changes only with the title, so the two always match.
            r.title_normalized = normaliser(r.title);
        }
        r.subtitle = lireStr(m, "subtitle", r.subtitle);
        // description wins, then summary, then the current value.
        r.description = lireStr(m, "description", lireStr(m, "summary", r.description));
        r.start = lireLong(m, "start", r.start);
        r.stop = lireLong(m, "stop", r.stop);
        r.startExtra = lireInt(m, "startExtra", r.startExtra);
        r.stopExtra = lireInt(m, "stopExtra", r.stopExtra);
        r.duration = (int) (r.stop - r.start);
        // The extras are in minutes. Example: start 10000 with startExtra 5 gives 10000 - 300 =
        // 9700 when startReal is absent; 60L keeps the product a long.
        r.start_real = lireLong(m, "startReal", r.start - r.startExtra * 60L);
        r.stop_real = lireLong(m, "stopReal", r.stop + r.stopExtra * 60L);
        r.status = lireStr(m, "state", r.status);
        r.error = lireStr(m, "error", r.error);
        r.subscriptionError = lireStr(m, "subscriptionError", r.subscriptionError);
        r.data_errors = lireLong(m, "dataErrors", r.data_errors);
        r.streamErrors = lireLong(m, "streamErrors", r.streamErrors);
        r.dataSize = lireLong(m, "dataSize", r.dataSize);
        r.pri = lireInt(m, "priority", r.pri);
        // removal wins, then retention, then the current value.
        r.retention = lireInt(m, "removal", lireInt(m, "retention", r.retention));
        r.config_name = lireStr(m, "configName", r.config_name);
        r.autorec = lireStr(m, "autorecId", r.autorec);
        r.timerec = lireStr(m, "timerecId", r.timerec);
        r.creator = lireStr(m, "creator", r.creator);
        r.owner = lireStr(m, "owner", r.owner);
        r.path = lireStr(m, "path", r.path);
        r.image = lireStr(m, "image", r.image);
        r.episode = lireStr(m, "episode", r.episode);
        r.seasonNumber = lireInt(m, "seasonNumber", r.seasonNumber);
        r.episodeNumber = lireInt(m, "episodeNumber", r.episodeNumber);
        lireCategories(m, r.tabCategory);
    }

    /** autorecEntryAdd / autorecEntryUpdate. */
    public void updateAutorecWithMessage(Autorec a, HtspMessage m) {
        if (a == null) return;
        a.id = lireStr(m, "id", a.id);
        a.enabled = lireInt(m, "enabled", a.enabled);
        a.name = lireStr(m, "name", a.name);
        a.title = lireStr(m, "title", a.title);
        a.channel = lireInt(m, "channel", a.channel);
        a.config_name = lireStr(m, "configName", a.config_name);
        if (m.containsKey("daysOfWeek")) {
            // daysofweek and weekdays are only set together, so the text always matches the mask.
            a.daysofweek = m.getInteger("daysOfWeek");
            a.weekdays = joursSemaine(a.daysofweek);
        }
        a.start = lireMinutes(m, "start", a.start);
        a.start_window = lireMinutes(m, "startWindow", a.start_window);
        a.start_extra = lireInt(m, "startExtra", a.start_extra);
        a.stop_extra = lireInt(m, "stopExtra", a.stop_extra);
        a.pri = lireInt(m, "priority", a.pri);
        a.removal = lireInt(m, "removal", a.removal);
        a.dupDetect = lireInt(m, "dupDetect", a.dupDetect);
        // Any non-zero value means true; an absent key keeps the current value.
        if (m.containsKey("fulltext")) a.fulltext = m.getInteger("fulltext") != 0;
        a.approxTime = lireInt(m, "approxTime", a.approxTime);
        a.comment = lireStr(m, "comment", a.comment);
        a.creator = lireStr(m, "creator", a.creator);
        a.owner = lireStr(m, "owner", a.owner);
    }

    /** timerecEntryAdd / timerecEntryUpdate: an autorec's fields plus configName and stop (minutes). */
    public void updateTimeScheduleWithMessage(TimeSchedule t, HtspMessage m) {
        if (t == null) return;
        // The autorec fields come first; configName and stop are then read into the fields that
        // only a TimeSchedule has.
        updateAutorecWithMessage(t, m);
        t.configName = lireStr(m, "configName", t.configName);
        t.stop = lireMinutes(m, "stop", t.stop);
    }

    // ---------------------------------------------------------------- text helpers

    static boolean isAppInstalled(String packageName) {
        try {
            // getPackageInfo throws when no package has that name, which gives false.
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static String ucfirst(String s) {
        // null and the empty string are returned as they are.
        if (s == null || s.equals(""))
            return s;
        // Example: "soirée" gives "Soirée"; only the first character changes.
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    /** Lower case without accents, character by character, so the length never changes. */
    static String normaliser(String s) {
        if (s == null)
            return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            // NFD splits an accented letter into the base letter and its accent; only the base
            // letter is kept. Example: "É" gives "e", so "Été" becomes "ete" with the same length,
            // and positions found in the result match the original string.
            String d = Normalizer.normalize(String.valueOf(s.charAt(i)), Normalizer.Form.NFD);
            sb.append(Character.toLowerCase(d.charAt(0)));
        }
        return sb.toString();
    }

    /** Escapes the characters that have a meaning in a regular expression. */
    static String escapeRegexpTitle(String s) {
        if (s == null)
            return "";
        // Each special character gets a backslash in front of it. Example: "Dr. (Who)" gives "Dr\.
        // \(Who\)".
        return s.replaceAll("([\\\\.^$|?*+()\\[\\]{}])", "\\\\$1");
    }
}
