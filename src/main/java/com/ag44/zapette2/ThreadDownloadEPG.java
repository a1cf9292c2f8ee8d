/*
 * Runs a background thread that opens, watches and reopens one HTSP connection to the configured
 * server. It mirrors the server's channels, tags, EPG events, recordings and recording rules into
 * the static lists of Database. initialiser sets a flag that the run loop polls; the loop then
 * stops any open connection and posts initHTSPConnection to handler, which registers
 * authentication, message and connection listeners. Pushed messages arrive in onMessage, which
 * posts nearly every change to those shared lists onto the main looper because the UI reads them.
 * demanderChargerEPG sets a requested date that the loop answers with per-channel getEvents
 * requests, and a timer asks for disk space every ten seconds once the initial sync is done.
 */
package com.ag44.zapette2;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.ag44.zapette2.utils.EnrComparator;
import com.google.android.material.snackbar.Snackbar;

import ie.macinnes.htsp.HtspConnection;
import ie.macinnes.htsp.HtspMessage;
import ie.macinnes.htsp.SimpleHtspConnection;
import ie.macinnes.htsp.tasks.Authenticator;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The constructor publishes each new instance in threadDLEPG, so that static field names the
 * latest one; the connection and the flags below are static and shared by every instance.
 */
public class ThreadDownloadEPG extends Thread implements HtspMessage.Listener {

    /**
     * Reassigned from MainActivity.activity by initialiser and initHTSPConnection; every snackbar,
     * adapter and view update in this class goes through it.
     */
    static MainActivity main = null;
    public static ThreadDownloadEPG threadDLEPG = null;
    /**
     * The single live connection; the run loop stops it, sets it to null and posts the creation of
     * a new one whenever a reconnect is requested.
     */
    public static SimpleHtspConnection mSimpleHtspConnection = null;
    /**
     * Set by initialiser and consumed by the run loop, which clears it on its next pass, roughly
     * every 130 ms, before reconnecting.
     */
    static boolean bInitDemande = false;
    /**
     * True after CONNECTED or AUTHENTICATED; false again on CONNECTING, on failed authentication
     * and after CLOSED or FAILED.
     */
    static boolean bConnected = false;
    static boolean bAllLoaded = false;
    static boolean bChargementDemande = false;
    /**
     * True only while the run loop is loading events for a newly requested date.
     */
    public static boolean bLoadingEPGEnCours = false;
    static long totalCount = -1L;

    ArrayList<EpgElem> res = new ArrayList<>();
    private HtspConnection.ConnectionDetails mConnectionDetails;
    /**
     * Returned by getHandler of this message listener and of the authentication and connection
     * listeners; run blocks until it is non-null, then posts initHTSPConnection to it.
     */
    Handler handler = null;

    static long nEpg = 0;
    /**
     * Requested EPG horizon in epoch seconds, copied to Database.epgdatedemandee, which is the
     * value the run loop actually compares.
     */
    static long epgdatedemandee = 0;
    boolean bRecordsModified = false;
    /**
     * True when a reconnect is asked while a connection is still open, so the CLOSED handler does
     * not show the "server unreachable" snackbar for the close that the reconnect itself causes;
     * it is cleared on CONNECTED and at the end of that handler.
     */
    public static boolean bReconnectingManually = false;
    /**
     * Date the run loop last loaded for; starting at 0 means any nonzero requested date triggers a
     * load.
     */
    long ndatejob = 0;


    /**
     * Hands the library the thread whose handler the listeners share; null until handler is set.
     */
    @Override
    public Handler getHandler() {
        return handler;
    }

    /**
     * Asks for a reconnect when a server is configured; otherwise shows an indefinite snackbar
     * whose action opens the server editor in "add" mode.
     */
    public static void initialiser() {

        main = MainActivity.activity;
        if (Database.currentServer != null) {
            // A reconnect over an open connection is marked manual, so the close it triggers does
            // not raise the "unreachable" snackbar.
            ThreadDownloadEPG.bReconnectingManually = mSimpleHtspConnection != null && !mSimpleHtspConnection.isClosed();
            // The run loop only sees this flag; the connection is not touched on the calling
            // thread.
            bInitDemande = true;
            if (main.snackServeur != null) {
                main.snackServeur.dismiss();
            }
        } else {
            // The snackbar is rebuilt on each call and stored in main.snackServeur, so a later
            // call with a server can dismiss it.
            main.snackServeur = Snackbar.make(main.findViewById(R.id.coordLayout), R.string.config_tvh_err_noserver, Snackbar.LENGTH_INDEFINITE);
            main.snackServeur.setAction(R.string.config_tvh_err_noserver_create, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                ReglageTVHActivity.nCurrentServer = -1; //on ajoute un serveur
                Intent reglage = new Intent(MainActivity.activity, ReglageTVHServerActivity.class);
                main.startActivity(reglage);
                }
            });

            // Hides a pending connection error so only the "no server" message remains visible.
            if (main.snackConnection != null) {
                main.snackConnection.dismiss();
            }
            main.snackServeur.setActionTextColor(Color.YELLOW);
            main.snackServeur.show();
        }
    }

    /**
     * Filled from the server's hello message in onMessage; the defaults stay if no hello arrives.
     */
    public int tvh_htspversion = 0; // HTSP version
    public String tvh_language="n/a"; //  language
    public String tvh_serverversion="n/a"; // server version
    public String tvh_servername="n/a"; //  server name
    public String tvh_webroot=""; //  web root

    /**
     * Create the EPG download thread.
     *
     * @param name the name of the thread
     */
    public ThreadDownloadEPG(String name) {
        super(name);

        // DiskSpaceTimerTask reads handler and the connection, so this instance must be registered
        // before the timer fires.
        threadDLEPG = this;
        DiskSpaceTimerTask diskSpaceTask = new DiskSpaceTimerTask();
        Timer mTimerActu = new Timer();
        // java.util.Timer runs the task on its own non-daemon thread: first after 10 s, then every
        // 10 s, for the life of the process, since the timer is never cancelled.
        mTimerActu.schedule(diskSpaceTask, 10000, 10000); //Rafraichir l'espace disque
    }

    /**
     * Turns a requested date in epoch seconds into the EPG horizon the run loop loads up to. The
     * date is raised to at least today's 23:59, then moved two hours later. Example: a request for
     * today 10:00 becomes today 23:59, then 01:59 the next day; a request for tomorrow 20:00
     * stays, then becomes tomorrow 22:00.
     */
    public static void demanderChargerEPG(long ndate) {

        // Formatting only feeds the log line; it has no effect on the stored value.
        SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd HH:mm", MainActivity.activity.getResources().getConfiguration().locale);
        Date d = new Date();
        d.setTime(ndate*1000l);
        Database.log("demanderChargerEPG - " + form.format(d));

        // Calendar.getInstance keeps the current date, seconds and milliseconds, so the floor is
        // today 23:59 plus the current seconds, truncated to whole seconds by the division.
        Calendar cc = Calendar.getInstance();
        cc.set(Calendar.HOUR_OF_DAY, 23);
        cc.set(Calendar.MINUTE, 59);
        cc.set(Calendar.DAY_OF_MONTH, cc.get(Calendar.DAY_OF_MONTH));
        long nDateMiniJour = cc.getTimeInMillis()/1000l;
        // A date earlier than tonight is never kept; any time before 23:59 today collapses to the
        // same floor.
        ndate = Math.max(ndate, nDateMiniJour);

        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(ndate*1000l);
        c2.add(Calendar.HOUR, 2);
        long ndateMax = c2.getTimeInMillis()/1000l;
        // ndateMax is always ndate plus two hours, so the maximum here yields the shifted value.
        ndate = Math.max(ndate, ndateMax);

        // The static field and Database.epgdatedemandee are both updated; the run loop compares
        // Database.epgdatedemandee with ndatejob to decide whether to load.
        epgdatedemandee = ndate;
        Database.epgdatedemandee = epgdatedemandee;

        Calendar cTmp = Calendar.getInstance();
        cTmp.setTimeInMillis(epgdatedemandee*1000l);

    }

    /**
     * Builds a new connection from the current server settings, starts it and attaches the
     * listeners that drive authentication, the initial sync and reconnect feedback. It runs on
     * handler's thread because the run loop posts it there.
     */
    public void initHTSPConnection() {

        main = MainActivity.activity;
        // Lists are emptied on the UI thread before the new connection can deliver any channel or
        // event.
        main.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                main.viderTout(); //on réinitialise et on reset les listviews;
            }
        });

        // Fallback values are used only when Database.getTVHServer returns null.
        String ip="127.0.0.1";
        int portHtsp = 9982;
        String password ="";
        String login = "";

        if (Database.getTVHServer() != null)    {
            ip = Database.getTVHServer().getIP();
            login = Database.getTVHServer().getLogin();
            password = Database.getTVHServer().getPassword();
            Database.getTVHServer().getPortHttp();
            portHtsp = Database.getTVHServer().getPortHtsp();
        }

        // The client name sent to the server is the app name from resources; the last argument is
        // passed through as given.
        mConnectionDetails = new HtspConnection.ConnectionDetails(
                ip,
                portHtsp,
                login,
                password,
                main.getString(R.string.app_name),
                "3.0.2"
        );

        mSimpleHtspConnection = new SimpleHtspConnection(mConnectionDetails);
        // The connection is started before the listeners are added below.
        mSimpleHtspConnection.start();

        // Authentication outcome decides between the wrong-credentials snackbar and the post-login
        // requests.
        mSimpleHtspConnection.addAuthenticationListener(new Authenticator.Listener() {
            @Override
            public Handler getHandler() {
                return handler;
            }

            @Override
            public void onAuthenticationStateChange(Authenticator.State state) {
                Database.log( "HTSP-AUTH onAuthenticationStateChange " + state);

                // The snackbar is built on the main looper because this callback runs on the
                // listener's thread.
                if (state == Authenticator.State.FAILED) {
                    bConnected = false;
                    Handler handlerRafr = new Handler(Looper.getMainLooper());
                    handlerRafr.post(new Runnable() {

                        @Override
                        public void run() {
                            main.snackConnection = Snackbar.make(main.findViewById(R.id.coordLayout), R.string.htsp_connection_error_wrong_credentials, Snackbar.LENGTH_INDEFINITE);
                            main.snackConnection.setAction(R.string.htsp_connection_error_edit_server, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent reglage = new Intent(MainActivity.activity, ReglageTVHActivity.class);
                                    main.startActivity(reglage);
                                }
                            });

                            main.snackConnection.setActionTextColor(Color.YELLOW);
                            main.snackConnection.show();
                        }
                    });
                }
                // After login, four steps run in order: disk space, DVR configs, server time, then
                // the asynchronous metadata subscription that starts the initial sync.
                if (state == Authenticator.State.AUTHENTICATED) {
                    bConnected = true;

                    try {

                        HtspMessage request = new HtspMessage();
                        request.put("method", "getDiskSpace");
                        // Blocks this thread for up to 10 s; a null reply skips the update without
                        // error.
                        final HtspMessage res = mSimpleHtspConnection.sendMessage(request, 10000);

                        if (res != null) {

                            Handler handlerRafr = new Handler(Looper.getMainLooper());
                            handlerRafr.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Values arrive as strings; a missing key or a non-numeric
                                        // value is caught and leaves the previous disk figures.
                                        Database.setDiskTotal(Long.parseLong(res.getString("totaldiskspace")));
                                        Database.setDiskFree(Long.parseLong(res.getString("freediskspace")));
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        Database.err("Impossible de récupérer l'espace disque.");
                        Database.err(e);
                    }


                    try {
                        HtspMessage request = new HtspMessage();
                        request.put("method", "getDvrConfigs");

                        // Sent without a wait; the reply is not read here.
                        mSimpleHtspConnection.sendMessage(request);
                    } catch (Exception e) {
                        Database.err("Impossible de récupérer les configs DVR");
                        Database.err(e);
                    }

                    //Récupérer l'heure du serveur pour gérer les décalages de fuseaux
                    try {
                        HtspMessage request = new HtspMessage();
                        request.put("method", "getSysTime");

                        HtspMessage msg = mSimpleHtspConnection.sendMessage(request, 2000);

                        Calendar cal = Calendar.getInstance();
                        // The gap is device seconds minus server seconds. Example: device 1000,
                        // server 990 gives a gap of 10. A null reply throws when read and lands in
                        // the catch below, leaving the previous gap.
                        Database.timeGapWithServer = (cal.getTimeInMillis()/1000l)-msg.getLong("time");

                        Database.log("getSysTime - " + msg.toString() + " - gap=" + Database.timeGapWithServer + " s (GMT+" + msg.getInteger("gmtoffset"));

                    } catch (Exception e) {
                        Database.err("Impossible de récupérer les configs DVR");
                        Database.err(e);
                    }

                    // Posted to this listener's own thread, not the UI thread, since it waits up
                    // to 10 s for the reply.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.loadingStart();

                            try {
                                HtspMessage request = new HtspMessage();
                                request.put("method", "enableAsyncMetadata");
                                request.put("epg", 1);

                                // The limit applies only when the setting is a day count; null or
                                // "ALL" sends no epgMaxTime, so the server sends its whole EPG.
                                String initepgdays = Database.getEPGInitialLoadDays();
                                Database.log("initepgdays", "" + initepgdays);
                                if (initepgdays != null && !initepgdays.equals("ALL")) {
                                    int nJours =  Integer.parseInt(initepgdays);
                                    Calendar c = Calendar.getInstance();
                                    // Days are added as hours from now. Example: "3" puts
                                    // epgMaxTime 72 hours ahead. A non-numeric setting throws in
                                    // parseInt and the subscription is not sent.
                                    c.add(Calendar.HOUR, nJours * 24);
                                    request.put("epgMaxTime", c.getTimeInMillis()/1000l);
                                }

                                Database.log(request.toString());
                                HtspMessage msg = mSimpleHtspConnection.sendMessage(request, 10000);
                                Database.log("enableAsyncMetadata - Response - " + msg);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } });

                }
            }
        });
        // Pushed messages, including the initial sync, go to onMessage of this instance.
        mSimpleHtspConnection.addMessageListener(this);

        // Connection state drives the status icon, the reset of all lists and the retry snackbar.
        mSimpleHtspConnection.addConnectionListener(new HtspConnection.Listener() {
            @Override
            public Handler getHandler() {
                return handler;
            }

            @Override
            public void onConnectionStateChange(HtspConnection.State state) {
                String txt = String.valueOf(state);
                Database.log( "HTSP-AUTH - Connection State Changed: " + txt + MainActivity.NEWLINE);

                // bReconnectingManually is cleared as soon as the new connection is up, ending the
                // window in which close errors are hidden.
                if (state == HtspConnection.State.CONNECTED) {
                    bReconnectingManually = false;
                    MainActivity.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            main.imageViewStatTVH.setImageResource(R.drawable.working_on);
                            main.setInitialNbOf();
                            try {
                                if (main.snackConnection != null && main.snackConnection.isShownOrQueued()) {
                                    main.snackConnection.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } });
                    bConnected =true;
                }
                // Marks the initial sync as not done, which stops onMessage from refreshing status
                // and views on every message until initialSyncCompleted arrives.
                if (state == HtspConnection.State.CONNECTING) {
                    bConnected = false;
                    MainActivity.bInitialLoadDone = false;
                }
                // Both CLOSED and FAILED reset the UI on the main looper: lists are emptied and
                // the retry snackbar may be shown.
                if (state == HtspConnection.State.CLOSED || state==HtspConnection.State.FAILED) {

                    Handler handlerRafr = new Handler(Looper.getMainLooper());
                    handlerRafr.post(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.bInitialLoadDone = false;
                            main.imageViewStatTVH.setImageResource(R.drawable.working_orange);

                            main.viderTout(); //on réinitialise et on reset les listviews;

                            try {
                                // The snackbar is built once and stored, so later failures reuse
                                // the same instance; its retry action goes through initialiser,
                                // like any other reconnect.
                                if (main.snackConnection == null) {
                                    CoordinatorLayout coordLayout = (CoordinatorLayout) main.findViewById(R.id.coordLayout);
                                    main.snackConnection = Snackbar.make(coordLayout, R.string.htsp_connection_error_server_unreachable, Snackbar.LENGTH_INDEFINITE);
                                    main.snackConnection.setAction(R.string.htsp_connection_error_retry, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {

                                            try {
                                                ThreadDownloadEPG.initialiser();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });

                                    main.snackConnection.setActionTextColor(Color.YELLOW);
                                }
                                // Hidden while a manual reconnect is closing the previous
                                // connection.
                                if (bReconnectingManually == false) {
                                    main.snackConnection.show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Both flags are reset on the UI thread, after the snackbar decision
                            // that read bReconnectingManually.
                            bReconnectingManually = false;
                            bConnected = false;
                        } });

                }

            }

            @Override
            public void setConnection(HtspConnection connection) {

            }
        });

    }

    /**
     * Dispatches one pushed message by its method name; at most one branch matches, since each
     * compares the same string. Most branches post their work to the main looper because Database
     * lists and adapters belong to the UI. channelAdd and eventAdd build their object here first
     * and post only the list insertion.
     */
    @Override
    public void onMessage(final HtspMessage message) {

        bRecordsModified = false;
        // Once the initial sync is done, every message, stream packets included, schedules a
        // status refresh before dispatch.
        if (MainActivity.bInitialLoadDone) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                @Override
                    public void run() {

                Database.refreshStatus();
                } });
        }

        // A message without a method key gets the empty string and matches no branch.
        String method = "";
        if (message.containsKey("method")) {
            method = message.getString("method");
        }

        // Les paquets de flux ne sont pas traités
        if (method.equals("muxpkt")) {
            return;
        }

        // The server's hello fields are copied as they come; a missing key follows the library's
        // getter behaviour.
        if (method.equals("hello")) {

            tvh_htspversion = message.getInteger("htspversion");
            tvh_language = message.getString("language");
            tvh_serverversion = message.getString("serverversion");
            tvh_servername = message.getString("servername");
            tvh_webroot = message.getString("webroot");
        }

        // End of the initial sync: all channels, events and recordings have been queued on the
        // main looper, so this posted job runs after them and can sort and display complete lists.
        if (method.equals("initialSyncCompleted")) {
            try {
                Handler handlerRafr = new Handler(Looper.getMainLooper());
                handlerRafr.post(new Runnable() {
                    @Override
                    public void run() {

                        // Set first so that handlers of later messages refresh adapters
                        // themselves.
                        MainActivity.bInitialLoadDone = true;

                        // Channels are processed before sorting, and both channel lists are sorted
                        // before RemplirEncemoment reads them.
                        Database.db.traiterChaines();

                        Collections.sort(Database.tabChaines, new ChaineComparator());
                        Collections.sort(Database.tabChainesFull, new ChaineComparator());
                        Database.db.RemplirEncemoment();

                        Database.refreshStatus();
                        // MAJGUI posts another runnable to the UI thread, so it runs after this
                        // job finishes, not inline.
                        MAJGUI();

                        try {
                            // eventAdd appends events unsorted; this is the sort that orders them
                            // by start before the programme view refreshes.
                            Collections.sort(Database.tabEPG, new EPGComparatorDate());
                            ProgrammesView.programmesView.refresh();
                            Database.log("refreshRecordAdapters HTSP initialSyncCompleted");
                            Database.refreshRecordAdapters();
                            Database.log("REFRESHING RECORD ADAPTERS");
                            try {
                                if (MainActivity.m_adapterSoiree != null) {
                                    MainActivity.m_adapterSoiree.notifyDataSetChanged();
                                }
                                if (MainActivity.m_adapterNow != null) {
                                    MainActivity.m_adapterNow.notifyDataSetChanged();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        MainActivity.loadingStop();
                    } });

                // These two calls run on the listener thread, before the posted job; an exception
                // from either is caught below and only printed.
                ThreadDownloadLogosChaines.demanderRefresh();
                DialogInitialSync.dialogFragmentInitialSync.setInitialSyncComplete();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Same parsing as the post-login disk request; bad or missing values are ignored.
        if (method.equals("getDiskSpace")) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        Database.setDiskTotal(Long.parseLong(message.getString("totaldiskspace")));
                        Database.setDiskFree(Long.parseLong(message.getString("freediskspace")));
                    } catch (Exception e) {
                    }
                }});

        }

        // The existing rule is found by id, updated in place, and the list is re-sorted so enabled
        // rules stay first.
        if (method.equals("autorecEntryUpdate")) {

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run() {
                    try {

                        // A failure in lookup or update is printed, and the record adapters are
                        // refreshed anyway.
                        Autorec autorec = Database.getAutorecFromId(message.getString("id"));
                        main.updateAutorecWithMessage(autorec, message);

                        Collections.sort(Database.tabAutorec, new AutorecComparator());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Database.log("refreshRecordAdapters HTSP autorecEntryUpdate");
                    Database.refreshRecordAdapters();
                }});
        }

        // Same flow as autorecEntryUpdate, for time-based rules.
        if (method.equals("timerecEntryUpdate")) {

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run() {
                    try {

                        TimeSchedule timesched = Database.getTimeScheduleFromId(message.getString("id"));
                        main.updateTimeScheduleWithMessage(timesched, message);

                        Collections.sort(Database.tabTimeSchedule, new TimerecComparator());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Database.log("refreshRecordAdapters HTSP timerecEntryUpdate");
                    Database.refreshRecordAdapters();
                }});

        }

        // The rule is found by id and removed; if nothing matches, the list is left as it is.
        if (method.equals("timerecEntryDelete")) {

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        TimeSchedule timesched = Database.getTimeScheduleFromId(message.getString("id"));
                        Database.tabTimeSchedule.remove(timesched);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Database.log("refreshRecordAdapters HTSP timerecEntryDelete");
                    Database.refreshRecordAdapters();
                }});
        }

        // Same flow as timerecEntryDelete, for automatic recording rules.
        if (method.equals("autorecEntryDelete")) {

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run() {
                    try {

                        Autorec autorec = Database.getAutorecFromId(message.getString("id"));
                        Database.tabAutorec.remove(autorec);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Database.log("refreshRecordAdapters HTSP autorecEntryDelete");
                    Database.refreshRecordAdapters();
                }});
        }

        // Only the keys present are applied, so a partial update keeps the tag's other fields.
        if (method.equals("tagUpdate")) {

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        // A lookup that finds no tag throws when a field is written, and the
                        // exception is printed.
                        TVHTag tag = Database.getTagFromId(message.getInteger("tagId"));
                        if (message.containsKey("tagName")) {
                            tag.tagName = message.getString("tagName");
                        }
                        if (message.containsKey("tagIndex")) {
                            tag.tagIndex = message.getInteger("tagIndex");
                        }

                        if (message.containsKey("tagTitledIcon")) {
                            tag.tagTitledIcon = message.getInteger("tagTitledIcon");
                        }
                        if (message.containsKey("members")) {
                            // The list is the tag's full member list, so it replaces the old one.
                            tag.tabMembers.clear();
                            // Elements are cast to BigInteger; the list was cleared first, so a
                            // failed cast leaves only the members copied before it.
                            ArrayList members = message.getArrayList("members");
                            for (int i = 0; i < members.size(); i++) {
                                BigInteger bi = (BigInteger) members.get(i);
                                tag.tabMembers.add(bi);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }});
        }

        // New tags are appended without a duplicate check; tagIndex stays at its default when
        // absent.
        if (method.equals("tagAdd")) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        TVHTag tmptag = new TVHTag();
                        tmptag.tagId = message.getInteger("tagId");

                        tmptag.tagName = message.getString("tagName");

                        if (message.containsKey("tagIndex")) {
                            tmptag.tagIndex = message.getInteger("tagIndex");
                        }

                        Database.log("traiterChaines - Adding tag"+tmptag.toString());
                        Database.tabChannelTags.add(tmptag);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }});
        }

        // The DVR config list is cleared and rebuilt from the reply; an exception midway leaves
        // the configs read so far.
        if (method.equals("getDvrConfigs")) {

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run() {


                    // Cleared outside the try, so even a failing message empties the list.
                    Database.tabDVRConfigs.clear();
                    try {
                        HtspMessage[] dvrConfigs = message.getHtspMessageArray("dvrconfigs");

                        for (int i = 0; i < dvrConfigs.length; i++) {
                            HtspMessage elt = dvrConfigs[i];

                            DVRConfig dvr = new DVRConfig();
                            dvr.name = elt.getString("name");
                            dvr.uuid = elt.getString("uuid");
                            dvr.caption = elt.getString("comment");

                            Database.tabDVRConfigs.add(dvr);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } });
        }

        // The channel is updated in place, then both channel lists are re-sorted, because a number
        // or name change can move it.
        if (method.equals("channelUpdate")) {

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run() {
                    try {


                        // A channel not found by id makes the update throw; the exception is
                        // printed and no view is refreshed.
                        Chaine chaine = Database.getChannelFromId(message.getInteger("channelId"));
                        main.updateChannelWithMessage(chaine, message);


                        Collections.sort(Database.tabChaines, new ChaineComparator());
                        Collections.sort(Database.tabChainesFull, new ChaineComparator());

                        if (MainActivity.m_adapterSoiree != null) {
                            MainActivity.m_adapterSoiree.notifyDataSetChanged();
                        }
                        if (MainActivity.m_adapterNow != null) {
                            MainActivity.m_adapterNow.notifyDataSetChanged();
                        }



                        if (ProgrammesView.programmesView != null ) {
                            ProgrammesView.programmesView.refresh();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }});

        }

        // The channel is built on this thread and only the insertion is posted; it goes into
        // tabChainesFull only, and tabChaines is filled later by traiterChaines at
        // initialSyncCompleted.
        if (method.equals("channelAdd")) {

            Chaine ch = new Chaine();
            main.updateChannelWithMessage(ch, message);

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Appended without a duplicate check; logo processing is also called right
                    // after posting, on this thread.
                    Database.tabChainesFull.add(ch);
                    Database.traiterLogoChaine(ch);
                }});

            DialogInitialSync.refresh();
            Database.traiterLogoChaine(ch);

            handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                }});
        }


        // Removal by object: a lookup that finds nothing removes nothing.
        if (method.equals("eventDelete")) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        EpgElem epg = Database.getEpgElemFromId(message.getInteger("eventId"));
                        Database.tabEPG.remove(epg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }});
        }
        if (method.equals("eventAdd")) {

            try {
                // Parsing runs here, so a malformed event is printed and never reaches the UI
                // thread.
                EpgElem ev = new EpgElem();
                main.updateEpgElemWithMessage(ev, message);

                // The event is built on the listener thread; only adding it to tabEPG, which the UI
                // thread reads and changes, is posted there, unsorted. initialSyncCompleted sorts
                // them by start. The progress dialog refreshes at sizes 1, 11, 21 and so on, not on
                // every event.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Database.tabEPG.add(ev);

                        if (Database.tabEPG.size()%10==1) {
                            DialogInitialSync.refresh();
                        }
                    }});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (method.equals("eventUpdate")) {

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run() {

                    try {

                        // Looked up by id on the UI thread; a lookup that finds nothing makes the
                        // update throw, and the exception is printed.
                        EpgElem ev = Database.getEpgElemFromId(message.getInteger("eventId"));
                        main.updateEpgElemWithMessage(ev, message);

                        // Updated in place; only an event held outside tabEPG is added to it.
                        if (!Database.tabEPG.contains(ev)) {
                            Database.tabEPG.add(ev);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }});

        }

        // Updates a recording in place and links the EPG event it records, so the programme view
        // can mark that event.
        if (method.equals("dvrEntryUpdate")) {

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                @Override
                        public void run() {

                    try {

                        // The id is read before the update so the same value can be written into
                        // the event's dvrId below.
                        int id = message.getInteger("id");
                        Enregistrement enr = Database.getRecordingFromId(id);
                        main.updateRecordingWithMessage(enr, message);

                        // An event id that matches no known event leaves every event unchanged.
                        if (message.containsKey("eventId")) {
                            EpgElem epg = Database.getEpgElemFromId(message.getInteger("eventId"));
                            if (epg != null) {
                                epg.dvrId = id;
                            }
                        }

                        if (ProgrammesView.programmesView != null) {
                            ProgrammesView.programmesView.refresh();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (MainActivity.bInitialLoadDone) {
                        Database.log("refreshRecordAdapters HTSP dvrEntryUpdate");
                        Database.refreshRecordAdapters();
                    }
                }});

        }

        // New recordings are sorted into one of three lists by status, and any matching EPG event
        // gets the recording's id.
        if (method.equals("dvrEntryAdd")) {

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                @Override
                        public void run() {

                    try {


                        // The status and error strings are compared directly, so the updater must
                        // fill them from the message before the status checks.
                        Enregistrement enr = new Enregistrement();

                        main.updateRecordingWithMessage(enr, message);
                        // Missed entries and completed entries that have an error or failed with
                        // too many errors go to tabEnregistrementsDeleted. Scheduled and recording
                        // entries go to tabUpcoming. Every other status goes to
                        // tabEnregistrementsFinished.
                        if (enr.status.equals("missed")
                                || (enr.status.equals("completed") && (!enr.error.equals("") || enr.isFailedTooManyErrors()))
                        ) {
                        Database.tabEnregistrementsDeleted.add(enr);
                        }
                        else
                        if (enr.status.equals("scheduled") || enr.status.equals("recording")) {
                        Database.tabUpcoming.add(enr);
                        }
                        else {
                        Database.tabEnregistrementsFinished.add(enr);
                        }

                        DialogInitialSync.refresh();

                        // Every event whose id equals the recording's eventId is linked, not only
                        // the first.
                        for (int i = 0; i < Database.tabEPG.size(); i++) {
                            EpgElem ev = Database.tabEPG.get(i);
                            if (ev.id == enr.eventId) {
                                ev.dvrId = enr.id;
                            }
                        }

                        if (ProgrammesView.programmesView != null) {
                            ProgrammesView.programmesView.refresh();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // During the initial sync the sort and adapter refresh are skipped;
                    // initialSyncCompleted refreshes the record adapters once.
                    if (MainActivity.bInitialLoadDone) {
                        Collections.sort(Database.tabUpcoming, new EnrComparator());
                        Database.log("refreshRecordAdapters HTSP dvrEntryAdd");
                        Database.refreshRecordAdapters();
                    }
                    }
                });
        }

        // The new rule is appended, then the whole list is re-sorted even if parsing failed.
        if (method.equals("autorecEntryAdd")) {

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run() {

                    try {
                        Autorec aut = new Autorec();
                        main.updateAutorecWithMessage(aut, message);

                        Database.tabAutorec.add(aut);

                        DialogInitialSync.refresh();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The comparator keeps enabled rules first; see AutorecComparator for the
                    // order within each group.
                    Collections.sort(Database.tabAutorec, new AutorecComparator());
                    if (MainActivity.bInitialLoadDone) {
                        Database.log("refreshRecordAdapters HTSP autorecEntryAdd");
                        Database.refreshRecordAdapters();
                    }
                }});

        }

        // Same flow as autorecEntryAdd, for time-based rules.
        if (method.equals("timerecEntryAdd")) {

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run() {

                    try {

                        TimeSchedule timesched = new TimeSchedule();
                        main.updateTimeScheduleWithMessage(timesched, message);

                        Database.tabTimeSchedule.add(timesched);

                        DialogInitialSync.refresh();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Collections.sort(Database.tabTimeSchedule, new TimerecComparator());
                    if (MainActivity.bInitialLoadDone) {
                        Database.log("refreshRecordAdapters HTSP timerecEntryAdd");
                        Database.refreshRecordAdapters();
                    }
                }});

        }

        // The posted runnable is empty, so this method name changes nothing.
        if (method.equals("deleteDvrEntry")) {

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run() {
                }});

        }

        // A recording can be in only one of the three lists, but all three are searched; each loop
        // stops at its first match, which also avoids indexing past a shrinking list.
        if (method.equals("dvrEntryDelete")) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run() {

                    try {
                        // Ids are compared by value; an id found nowhere leaves all lists
                        // unchanged.
                        int id = message.getInteger("id");

                        for (int i = 0; i < Database.tabEnregistrementsFinished.size(); i++) {
                            Enregistrement rec = Database.tabEnregistrementsFinished.get(i);
                            if (rec.id == id) {
                                Database.tabEnregistrementsFinished.remove(rec);
                                break;
                            }
                        }

                        for (int i = 0; i < Database.tabUpcoming.size(); i++) {
                            Enregistrement rec = Database.tabUpcoming.get(i);
                            if (rec.id == id) {
                                Database.tabUpcoming.remove(rec);
                                break;
                            }
                        }

                        for (int i = 0; i < Database.tabEnregistrementsDeleted.size(); i++) {
                            Enregistrement rec = Database.tabEnregistrementsDeleted.get(i);
                            if (rec.id == id) {
                                Database.tabEnregistrementsDeleted.remove(rec);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (MainActivity.bInitialLoadDone) {
                        Database.log("refreshRecordAdapters HTSP dvrEntryDelete");
                        Database.refreshRecordAdapters();
                    }
                }});

        }

    // After the initial sync, every non-packet message ends with a posted programme view refresh;
    // a null view or any failure is silently ignored.
    if (MainActivity.bInitialLoadDone == true) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {

                    try {
                        ProgrammesView.programmesView.refresh();
                    } catch (Exception e) {
                    }
                }
            });
    }
    }

    /**
     * Waits for handler, then polls forever: each pass handles a pending reconnect, sleeps, and,
     * if the requested EPG date changed, fetches events for every channel up to that date and
     * merges them on the UI thread.
     */
    @Override
    public void run() {

            // Polls every 100 ms, because initHTSPConnection can only be posted once a handler
            // exists.
            while (handler==null) {
                try {

                    Database.log( "WAITING for initial handler in ThreadDownloadEPG...");
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            }

            // Each pass sleeps 30 ms here and 100 ms below, so a reconnect or date request is seen
            // within about 130 ms.
            while (true) {

                try {
                    Thread.sleep(30);
                } catch (Exception e) {
                }

                // With no current server this branch runs on every pass, keeping the EPG dates at
                // 0 and the connection null.
                if (bInitDemande || Database.currentServer == null) {

                // Resetting Database.epgdatedemandee to 0 makes it differ from a nonzero ndatejob,
                // so the next pass reloads with date 0 and asks each channel for events up to
                // 36000 s past that value.
                Database.epglastdate=0;
                Database.epgdatedemandee=0;
                bInitDemande=false;
                try {

                    // Only an open connection is stopped; the reference is dropped in every case,
                    // so no callback code reuses the old one.
                    if (mSimpleHtspConnection != null) {
                        if (mSimpleHtspConnection.isClosed()==false) {
                            mSimpleHtspConnection.stop();
                        }
                    }
                    mSimpleHtspConnection = null;

                    System.gc();
                    if (Database.currentServer != null) {
                        // Creation runs on handler's thread, not here, so this loop keeps polling
                        // while the connection starts.
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                initHTSPConnection();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }

                HtspMessage request = new HtspMessage();

                ArrayList<EpgElem> tabListEvent = new ArrayList<>();

                Calendar gc = Calendar.getInstance();

                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }


                // Nothing is loaded while the requested date equals the one already handled.
                if (ndatejob == Database.epgdatedemandee) {

                } else {

                    // ndatejob is updated before loading, so a new request arriving during the
                    // loop is picked up on a later pass.
                    bLoadingEPGEnCours = true;
                    ndatejob = Database.epgdatedemandee;

                    long nEnv = ndatejob;
                    gc.setTimeInMillis((nEnv + 7200l) * 1000l);

                    //On vide la liste de téléchargements.
                    MainActivity.loadingStart();

                    tabListEvent.clear();

                    boolean bEpgDemande = false;

                    // Channels are processed one by one, each with at most one blocking request,
                    // in tabChaines order.
                    for (int i = 0; i < Database.tabChaines.size(); i++) {
                        Chaine chaine = Database.tabChaines.get(i);

                        //On remet à jour de la chaîne  ses infos dernier show id à charger.
                        EpgElem dernierEpgChaine = null;
                        // The last matching element in list order wins; after a sort by start that
                        // is the channel's latest event. Each read is wrapped, so an exception on
                        // one index skips only that element.
                        for (int j=0;j<Database.tabEPG.size();j++) {
                            try {
                                EpgElem ent = Database.tabEPG.get(j);
                                if (ent.channelid == chaine.chid) {
                                    dernierEpgChaine = ent;
                                }
                            } catch (Exception e) {
                            }
                        }

                        // Without a known event the channel keeps the values from its previous
                        // request.
                        if (dernierEpgChaine != null) {
                            chaine.lastEventId = dernierEpgChaine.id;
                            chaine.lastEventStart = dernierEpgChaine.start;
                            chaine.nextEventId = dernierEpgChaine.nextEventId;
                        }

                        //Si date est juste et qu'on ne connaît aucun evenement
                        //alors on charge jusqu'à maintenant
                        //Sinon si on connait le précédent evenement (et id) alors on va vers le suivant
                        if (chaine.lastEventStart==-1 || chaine.nextEventId==-1) {
                            // plus d'EPG à charger pour cette chaîne
                        } else if ((chaine.lastEventStart <= 0 || chaine.lastEventStart <=nEnv)) {
                            try {

                            // Requests only channels not already marked -1 whose last known start
                            // is at or before the target date. Example: with nEnv 5000, a channel
                            // whose lastEventStart is 4800 is requested; one at 5200 is skipped.
                            request.clear();
                            request.put("method", "getEvents");
                            request.put("channelId", chaine.chid);

                            //si chaine.lastevent = 0 alors on ajoute pas eventId
                            if (chaine.lastEventId > 0 && chaine.nextEventId != -1) {
                                // Continues from the event that follows the last known one; a
                                // lookup returning null throws, which the outer catch prints, and
                                // the channel is skipped this pass.
                                request.put("eventId", Database.getEpgElemFromId(chaine.lastEventId).nextEventId);
                            }
                            // The window reaches 36000 s, ten hours, past the target date.
                            request.put("maxTime", ndatejob + 36000l);

                                System.out.println("**** SENDING REQUEST EPG  ");
                                // Waits at most one second; a null reply only logs and leaves the
                                // channel unchanged.
                                HtspMessage res = mSimpleHtspConnection.sendMessage(request, 1000);
                                if (res == null) {

                                    System.out.println(" *** RECEIVED NOTHING FOR EPG **");

                                } else {

                                    if (res.containsKey("events")) {
                                        try {

                                            HtspMessage[] tabEvents = res.getHtspMessageArray("events");
                                                System.out.println("**** RCEVING REQUEST EPG (" + tabEvents.length + ")");

                                            if (tabEvents.length > 0 ) {
                                            for (int j=0;j<tabEvents.length;j++) {
                                                HtspMessage msg = tabEvents[j];
                                                EpgElem ev = new EpgElem();

                                                MainActivity.activity.updateEpgElemWithMessage(ev, msg);

                                                tabListEvent.add(ev);

                                                // The channel's cursor moves past each returned
                                                // event, so lastEventStart ends at the end time of
                                                // the last one. Example: start 1000 and duration
                                                // 1800 give 2800.
                                                chaine.lastEventId = ev.id;
                                                chaine.nextEventId = ev.nextEventId;
                                                chaine.lastEventStart = ev.start + ev.duration;

                                                    bEpgDemande = true;

                                                }

                                            } else {
                                                // An empty array marks the channel with -1, which
                                                // skips it while that value stands.
                                                chaine.lastEventStart=-1; //fin de l'epg chargé
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    } else {
                                        System.out.println(" *** RECEIVED NOTHING2 **");

                                    }

                                }
                                // The reply is cleared after its events have been copied into
                                // tabListEvent.
                                if (res != null) {
                                    res.clear();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if (bEpgDemande) {

                        // A copy is handed to the UI thread, because tabListEvent is a local list
                        // that no later code on this thread touches.
                        final ArrayList<EpgElem> tabResFinal = new ArrayList<>(tabListEvent);

                        try {
                            MainActivity.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    // New events are appended and the whole list re-sorted by
                                    // start, so the next pass finds each channel's latest event at
                                    // the end of its matches.
                                    Database.tabEPG.addAll(tabResFinal);

                                    Collections.sort(Database.tabEPG, new EPGComparatorDate());


                                    ProgrammesView.programmesView.refresh();

                                    Database.db.RemplirEncemoment();

                                    try {

                                        if (MainActivity.m_adapterSoiree != null) {
                                            MainActivity.m_adapterSoiree.notifyDataSetChanged();
                                        }
                                        if (MainActivity.m_adapterNow != null) {
                                            MainActivity.m_adapterNow.notifyDataSetChanged();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                }});
                        } catch (Exception e) {
                            e.printStackTrace();
                            }

                        }

                    // Recorded even when no channel returned events; the loading indicator is
                    // stopped from this thread.
                    Database.epglastdate = ndatejob;
                    MainActivity.loadingStop();
                    bLoadingEPGEnCours = false;
                }
        }
    }

    /**
     * Orders events by ascending start time; equal starts compare as 0, so Collections.sort, being
     * stable, keeps their insertion order.
     */
    static class EPGComparatorDate implements Comparator<EpgElem> {
        @Override
        public int compare(EpgElem ep1, EpgElem ep2) {
            int res = 0;

            if (ep2.start==ep1.start) {
                res = 0;
            } else if (ep2.start<ep1.start) {
                res = 1;
            } else if (ep2.start>=ep1.start)  {
                res = -1;
            }

            return res;
        }

    }

    /**
     * Enabled rules come first. Enabled rules are in ascending case-insensitive name order;
     * disabled ones in descending order. Example: enabled "b" and "a", disabled "c" and "d" sort
     * as a, b, d, c.
     */
    class AutorecComparator implements Comparator<Autorec> {
        @Override
        public int compare(Autorec objA, Autorec objB) {

            int res = 0;

            //Ceux qui sont activés sont en haut

            if (objB.enabled==0 && objA.enabled == 0) {
                res = objB.getLib().compareToIgnoreCase(objA.getLib());
            } else if (objB.enabled != objA.enabled) {
                // A difference of the enabled values puts the higher value first; with 1 and 0
                // that is the enabled rule.
                res = objB.enabled - objA.enabled;
            } else {
                res = objA.getLib().compareToIgnoreCase(objB.getLib());
            }

            return res;
        }
    }

    /**
     * Same order as AutorecComparator, applied to time-based rules.
     */
    class TimerecComparator implements Comparator<TimeSchedule> {
        @Override
        public int compare(TimeSchedule objA, TimeSchedule objB) {

            int res = 0;

            //Ceux qui sont activés sont en haut

            if (objB.enabled==0 && objA.enabled == 0) {
                res = objB.getLib().compareToIgnoreCase(objA.getLib());
            } else if (objB.enabled != objA.enabled) {
                res = objB.enabled - objA.enabled;
            } else {
                res = objA.getLib().compareToIgnoreCase(objB.getLib());
            }

            return res;
        }
    }

    /**
     * Channels with a positive number come before those numbered 0 or less. Equal numbers compare
     * by minor number, then by name, case-sensitive. Example: numbers 5, 0 and 3 sort as 3, 5, 0;
     * 7.2 follows 7.1.
     */
    class ChaineComparator implements Comparator<Chaine> {
        @Override
        public int compare(Chaine objA, Chaine objB) {
            int res= 0;


            // Numbers 0 and below form their own group, placed after every positive number.
            if (objB.channelNumber <= 0 && objA.channelNumber > 0) {
                res = -1;
            } else if (objA.channelNumber <= 0 && objB.channelNumber > 0) {
                res = 1;
            } else {
                // Two non-positive channels with different numbers fall through to the plain
                // numeric compare, so -1 sorts before 0.
                if (objB.channelNumber==objA.channelNumber) {// même numéro : on compare le numéro mineur puis le nom

                    int cmpMineur = Integer.compare(objA.channelNumberMinor, objB.channelNumberMinor);
                    if (cmpMineur==0) {
                        res = objA.channelName.compareTo(objB.channelName);
                    } else {
                        res = cmpMineur;
                    }

                } else {
                    res = Integer.compare(objA.channelNumber, objB.channelNumber);
                }
            }

            return res;
        }
    }

    /**
     * Starts or stops the shared loading indicator on whatever thread calls it.
     */
    public void loadingGUI(final boolean bStart) {

        if (bStart) {
            MainActivity.loadingStart();
        } else {
            MainActivity.loadingStop();
        }
    }

    /* Recopie les listes temporaires et rafraîchit les adapters sur le thread UI */
    public void MAJGUI() {

        MainActivity.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Each temporary list is copied into its displayed list and then cleared, so the
                // next fill starts from empty.
                Database.tabEnCeMoment.clear();
                Database.tabEnCeMoment.addAll(Database.tabEnCeMomentTmp);
                Database.tabEnCeMomentTmp.clear();
                Database.tabSoiree.clear();
                Database.tabSoiree.addAll(Database.tabSoireeTmp);
                Database.tabSoireeTmp.clear();

                if (MainActivity.m_adapterDay != null) {
                    MainActivity.m_adapterDay.notifyDataSetChanged();
                }
                if (MainActivity.m_adapterNow != null) {
                    MainActivity.m_adapterNow.notifyDataSetChanged();
                }
                if (MainActivity.m_adapterSoiree != null) {
                    MainActivity.m_adapterSoiree.notifyDataSetChanged();
                }
                Database.log("refreshRecordAdapters HTSP MAJGUI");
                Database.refreshRecordAdapters();
                if (ProgrammesView.programmesView != null) {
                    ProgrammesView.programmesView.refresh();
                }
                // Clears the EPG loading flag and stops the indicator after all adapters and the
                // programme view have been refreshed.
                Database.bEPGLoading = false;
                MainActivity.loadingStop();
            } });

    }

    /**
     * Timer body for the 10-second disk space poll; it only posts work, so the send runs on
     * handler's thread.
     */
    class DiskSpaceTimerTask extends TimerTask {
        public DiskSpaceTimerTask() {

        }
        public void run() {
            // Skipped while there is no connection or the initial sync is not done.
            if (mSimpleHtspConnection != null) {
                if (MainActivity.bInitialLoadDone) {
                    final Handler handler = ThreadDownloadEPG.this.getHandler();
                    if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        HtspMessage request = new HtspMessage();
                                        request.put("method", "getDiskSpace");

                                        mSimpleHtspConnection.sendMessage(request);

                                    } catch (Exception e) {
                                        // A failed send zeroes both disk figures on the UI thread
                                        // instead of keeping stale values.
                                        Handler handler2 = new Handler(Looper.getMainLooper());
                                        handler2.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Database.setDiskTotal(0);
                                                Database.setDiskFree(0);}});
                                    }
                                }});
                    }
                }
            }
        }
    }

}
