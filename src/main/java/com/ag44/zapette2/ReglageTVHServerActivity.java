/*
 * Screen for editing one Tvheadend server entry: the form is filled from the server chosen in
 * ReglageTVHActivity, and the OK button only appears after a connection test that succeeds.
 * Pressing Test starts TestTask, which copies the form into a temporary server in
 * Database.currentServerTest, opens an HTSP connection in the background and appends each
 * connection and login state to the status text. Editing any watched field hides OK again, so
 * every save follows a test of the current values. OK copies the form into the entry, adds it to
 * the list when it is new, saves the list and refreshes the server lists.
 */
package com.ag44.zapette2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import ie.macinnes.htsp.HtspConnection;
import ie.macinnes.htsp.SimpleHtspConnection;
import ie.macinnes.htsp.tasks.Authenticator;

import java.util.ArrayList;

/**
 * The activity is its own click listener for the three buttons and its own text watcher for the
 * connection fields.
 */
public class ReglageTVHServerActivity extends AppCompatActivity implements View.OnClickListener, TextWatcher {

    ServeurTVH serveur = null;
    EditText tvIP = null;
    EditText tvLib = null;
    EditText tvPortHttp = null;
    EditText tvPortHtsp = null;
    EditText tvLogin = null;
    EditText tvPassword = null;
    TextView tvStatus = null;
    Button btnTest = null;
    Button btnOK = null;
    Button btnCancel = null;
    /**
     * Static, so it outlives a recreated screen; a running task compares itself with this field to
     * know whether it is still the current test, and null means no test is running.
     */
    public static TestTask testTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any task left by an earlier instance no longer equals testTask, so it stops and skips
        // its UI update.
        testTask = null;
        setContentView(R.layout.activity_reglage_tvhserver);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        View rootView = findViewById(R.id.scrollView); // la ScrollView de ton layout
        // Pads the scroll view by the system bars and display cutout so the form is not drawn
        // under them.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            Insets systemBars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout()
            );
            v.setPadding(
                    systemBars.left,
                    systemBars.top,
                    systemBars.right,
                    systemBars.bottom
            );
            // On "consomme" les insets pour éviter qu'ils ne se propagent
            return WindowInsetsCompat.CONSUMED;
        });

        setTitle(R.string.pref_title_tvheadend_server_edit);

        // When the lookup throws, for example with no valid current index, the form starts from a
        // new server with port 9981.
        try {
            serveur = Database.tabServeurs.get(ReglageTVHActivity.nCurrentServer);
        } catch (Exception e) {
            serveur = new ServeurTVH(); //Serveur par defaut
            serveur.setPort(9981);
        }

        tvIP = (EditText) findViewById(R.id.editIp);
        tvLib = (EditText) findViewById(R.id.editLibelle);
        tvPortHttp = (EditText) findViewById(R.id.editPortHttp);
        tvPortHtsp = (EditText) findViewById(R.id.editPortHtsp);
        tvLogin = (EditText) findViewById(R.id.editLogin);
        tvPassword = (EditText) findViewById(R.id.editPassword);
        tvStatus = (TextView) findViewById(R.id.tvTestStatus);
        btnOK = (Button) findViewById(R.id.btnOK);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnTest = (Button) findViewById(R.id.btnTest);

        tvIP.setText(serveur.getIP());
        tvLib.setText(serveur.getLibelle());
        // Appending "" turns the int ports into text for the fields.
        tvPortHttp.setText(serveur.getPortHttp() + "");
        tvPortHtsp.setText(serveur.getPortHtsp() + "");
        tvLogin.setText(serveur.getLogin() + "");
        tvPassword.setText(serveur.getPassword() + "");

        // The label field gets no watcher: renaming a server does not hide OK or call for a new
        // test.
        tvIP.addTextChangedListener(this);
        tvPortHttp.addTextChangedListener(this);
        tvPortHtsp.addTextChangedListener(this);
        tvLogin.addTextChangedListener(this);
        tvPassword.addTextChangedListener(this);

        btnTest.setOnClickListener(this);
        btnOK.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        // OK stays hidden until a test succeeds; onPostExecute is what shows it.
        btnOK.setEnabled(false);
        btnOK.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View src) {
        // Cancel with no current server runs ThreadDownloadEPG.initialiser() and then reaches
        // finish() below, like every button except Test.
        if (src.getId() == R.id.btnCancel && Database.currentServer == null) {
            ThreadDownloadEPG.initialiser();
        }
        /// TEST
        if (src.getId() == R.id.btnTest) {
            View view = this.getCurrentFocus();
            btnOK.setVisibility(View.GONE);
            // Hides the keyboard so the status lines under the fields can be seen.
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(src.getWindowToken(), 0);
            }

            // The same button starts a test or asks the running one to stop; stopping only raises
            // a flag that the background loop reads within about 50 ms, so the button is disabled
            // until onPostExecute turns it back into Test.
            if (testTask == null) {
                testTask = new TestTask();
                testTask.execute(new Long[]{new Long(0)});
            } else {
                btnTest.setText(R.string.dlg_stopping);
                btnTest.setEnabled(false);
                try {
                    testTask.bArretDemande = true;
                } catch (Exception ex) {
                }
            }
            return;

        }
        /// OK
        if (src.getId() == R.id.btnOK) {
            serveur.setIP(tvIP.getText().toString());
            // The test uses only the HTSP port, so an HTTP port that will not parse keeps the
            // saved one.
            try {
                serveur.setPort(Integer.parseInt(tvPortHttp.getText().toString()));
            } catch (Exception ex) {
            }
            serveur.setPortHtsp(Integer.parseInt(tvPortHtsp.getText().toString()));
            serveur.setLibelle(tvLib.getText().toString());
            serveur.setLogin(tvLogin.getText().toString());
            serveur.setPassword(tvPassword.getText().toString());

            // An index of -1 marks a new server: it is appended, made current and selected in the
            // main screen; for an existing entry, the fields set above on the object from onCreate
            // are what the save below persists.
            if (ReglageTVHActivity.nCurrentServer == -1) {
                Database.tabServeurs.add(serveur);
                Database.ServersSetCurrent(serveur);
                try {
                    MainActivity.activity.serveurAdapteur.notifyDataSetChanged();
                    MainActivity.activity.ServerSelect(serveur, true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            Database.ServersSauvegarder();
            try {
                ReglageTVHActivity.adapter.notifyDataSetChanged();
                MainActivity.activity.serveurAdapteur.notifyDataSetChanged();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        finish();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start,
                                  int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start,
                              int before, int count) {
        // Any edit of a tested field voids the last result, so OK is hidden until the next
        // successful test.
        btnOK.setEnabled(false);
        btnOK.setVisibility(View.GONE);
    }


    /////////////////////////////////////////////
    //Test de la connexion

    class TestTask extends AsyncTask<Long, TestResult, Integer> {

        /**
         * TestTask runs one connection test: onPreExecute on the UI thread builds the test server
         * from the form, doInBackground connects and polls for a stop, listener callbacks report
         * states through publishProgress, and onPostExecute restores the UI and the previous test
         * server.
         */
        private HtspConnection.ConnectionDetails mConnectionDetails;
        /**
         * Set from the UI thread when the user presses Test again; read by the background loop,
         * and it marks the result as stopped.
         */
        public boolean bArretDemande = false;
        /**
         * Set by the listeners once a final state (logged in or failed) is reached; it ends the
         * loop and mutes any later messages.
         */
        public boolean bArretNormalDemande = false;
        ArrayList<EpgElem> tab = null;
        ArrayList<DVRConfig> tabDvrConfigs = null;
        ServeurTVH serveurTestPrecedent = null;
        public SimpleHtspConnection mSimpleHtspConnection;
        /**
         * Outcome of the test: false at the start, true on successful login, and back to false
         * when any progress message reports a failure.
         */
        boolean bOk = true;


        @Override
        protected void onPreExecute() {

            bOk = false;

            // Ports that do not parse stay 0, so the test runs against port 0 instead of failing
            // here.
            int port = 0;
            try {
                port = Integer.parseInt(tvPortHttp.getText().toString());
            } catch (Exception ex) {
            }
            int portHtsp = 0;
            try {
                portHtsp = Integer.parseInt(tvPortHtsp.getText().toString());
            } catch (Exception ex) {
            }

            bArretDemande = false;
            Database.log("TESTTASK START");

            ServeurTVH serveurTest = new ServeurTVH();
            serveurTest.setLogin(tvLogin.getText().toString());
            serveurTest.setPassword(tvPassword.getText().toString());
            serveurTest.setLibelle(tvLib.getText().toString());
            serveurTest.setIP(tvIP.getText().toString());
            serveurTest.setPort(port);
            serveurTest.setPortHtsp(portHtsp);

            // The previous test server is kept so onPostExecute can put it back when this test
            // ends.
            serveurTestPrecedent = Database.currentServerTest;
            Database.currentServerTest = serveurTest;

            btnTest.setText(R.string.dlg_stop);
            btnCancel.setEnabled(false);
            btnOK.setEnabled(false);
            tvStatus.setText(getString(R.string.pref_title_tvheadend_test_starting) + "...");
            setImage(R.drawable.hourglass);
        }

        public void setImage(int nImage) {
            // setCompoundDrawables draws nothing without bounds, so they are set to the drawable's
            // own size first.
            Drawable d = getResources().getDrawable(nImage);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            btnTest.setCompoundDrawables(d, null, null, null);
        }

        @Override
        protected void onProgressUpdate(TestResult... values) {
            super.onProgressUpdate(values);
            // A single failed message is enough to mark the whole test as failed, even after
            // earlier successful steps.
            if (!values[0].bOk) bOk = false;
            // Each message is appended on a new line under the starting text, so the status shows
            // the whole sequence of steps.
            tvStatus.setText(tvStatus.getText().toString() + "\r\n" + values[0].desc);
        }

        private boolean traiterArret() {
            // A task that is no longer the static testTask stops at once and closes its
            // connection, for example after the screen was recreated.
            if (!equals(testTask)) {
                try {
                    mSimpleHtspConnection.stop();
                } catch (Exception ex) {
                }
                return true;
            }
            // A normal end keeps bOk as the listeners left it: true after login, false after a
            // failure.
            if (bArretNormalDemande) {
                try {
                    mSimpleHtspConnection.stop();
                } catch (Exception ex) {
                }
                return true;
            }
            // A stop asked by the user always counts as a failed test, even if login had already
            // worked.
            if (bArretDemande) {
                try {
                    mSimpleHtspConnection.stop();
                } catch (Exception ex) {
                }
                bOk = false;
                return true;
            }
            return false;
        }

        @Override
        protected Integer doInBackground(Long... params) {
            Database.log("TESTTASK doInBackground");

            // Reads the server that onPreExecute stored; onPreExecute always finishes before
            // doInBackground starts.
            final String hostname = Database.currentServerTest.getIP();
            final String username = Database.currentServerTest.getLogin();
            final String password = Database.currentServerTest.getPassword();
            final int portHttp = Database.currentServerTest.getPortHttp();
            final int port = Database.currentServerTest.getPortHtsp();

            // Create an HTSP Connection, which is a lower level construct
            mConnectionDetails = new HtspConnection.ConnectionDetails(
                    hostname,
                    port,
                    username,
                    password,
                    getString(R.string.app_name),
                    "3.0.2");

            // Create and start the connection.
            mSimpleHtspConnection = new SimpleHtspConnection(mConnectionDetails);
            mSimpleHtspConnection.addAuthenticationListener(new Authenticator.Listener() {
                @Override
                public void onAuthenticationStateChange(Authenticator.State state) {
                    Database.log("HTSP-AUTH onAuthenticationStateChange " + state);

                    if (state == Authenticator.State.FAILED) {
                        // Only the first final state is reported; after that, later callbacks stay
                        // silent.
                        if (!bArretNormalDemande)
                            publishProgress(new TestResult(false, getString(R.string.config_tvh_err_auth_failed)));
                        bArretNormalDemande = true;
                    }

                    if (state == Authenticator.State.AUTHENTICATED) {
                        if (!bArretNormalDemande)
                            publishProgress(new TestResult(true, getString(R.string.config_tvh_success)));
                        bArretNormalDemande = true;
                        // bOk becomes true after the success message is published, so that message
                        // cannot set it back to false.
                        bOk = true;
                    }
                }

                @Nullable
                @Override
                public Handler getHandler() {
                    return null;
                }
            });
            mSimpleHtspConnection.addConnectionListener(new HtspConnection.Listener() {
                @Override
                public void setConnection(@NonNull HtspConnection connection) {
                }

                @Override
                public void onConnectionStateChange(@NonNull HtspConnection.State state) {
                    if (state == HtspConnection.State.CONNECTED) {
                        if (!bArretNormalDemande)
                            publishProgress(new TestResult(true, "Connected to HTSP !"));
                    }
                    if (state == HtspConnection.State.CONNECTING) {
                        if (!bArretNormalDemande)
                            publishProgress(new TestResult(true, "Connecting to HTSP.."));
                    }
                    if (state == HtspConnection.State.FAILED) {
                        if (!bArretNormalDemande)
                            publishProgress(new TestResult(false, getString(R.string.config_tvh_err_conn_failed)));
                        bArretNormalDemande = true;
                    }
                }

                @Nullable
                @Override
                public Handler getHandler() {
                    return null;
                }
            });
            mSimpleHtspConnection.start();

            // Polls every 50 ms until traiterArret finds a reason to stop and has closed the
            // connection; the task then returns null, as the result is carried by bOk.
            while (true) {
                try {
                    Thread.sleep(50);
                } catch (Exception ex) {
                }
                if (traiterArret()) break;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A task replaced by a newer one leaves the UI and Database.currentServerTest as they
            // are.
            if (!equals(testTask)) return;
            Database.log("TESTTASK onPostExecute");

            btnTest.setEnabled(true);
            btnTest.setText(R.string.dlg_test);
            btnCancel.setEnabled(true);
            btnOK.setEnabled(bOk);
            btnOK.setBackgroundColor(Color.rgb(0, 150, 0));
            btnOK.setTextColor(Color.WHITE);
            btnOK.setVisibility(bOk ? View.VISIBLE : View.GONE);

            // The finished icon is set first and then replaced by the error icon when the test
            // failed.
            setImage(R.drawable.recordings_finished);

            if (!bOk) setImage(R.drawable.recordings_error);

            // Success wins over a stop; a stop that was asked for is reported as stopped, not as a
            // failure.
            if (bOk) {
                tvStatus.setText(tvStatus.getText().toString() + "\r\n" + getString(R.string.pref_title_tvheadend_test_finished_ok));
                btnOK.setEnabled(true);
            } else if (bArretDemande)
                tvStatus.setText(tvStatus.getText().toString() + "\r\n" + getString(R.string.pref_title_tvheadend_test_finished_stopped));
            else
                tvStatus.setText(tvStatus.getText().toString() + "\r\n" + getString(R.string.pref_title_tvheadend_test_finished_ko));
            Database.currentServerTest = serveurTestPrecedent;

            // Clearing the field lets the next press of Test start a new task instead of asking
            // this one to stop.
            testTask = null;
        }
    }

    /**
     * One progress message: whether the step succeeded and the text appended to the status.
     */
    class TestResult {
        boolean bOk;
        String desc;

        public TestResult(boolean bOk, String desc) {
            this.bOk = bOk;
            this.desc = desc;
        }
    }

}
