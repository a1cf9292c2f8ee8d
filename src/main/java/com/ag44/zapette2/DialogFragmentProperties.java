/*
 * Shows the details of one programme-guide event and lets the user act on it: record it, stop or
 * delete its recording, create a recurring rule, watch the channel, search the title on IMDb, or
 * move to other events. onCreate turns the int id from the arguments or saved state into an
 * EpgElem. onCreateDialog inflates the layout, binds every view, registers this class as click and
 * long-click listener and calls refresh(). refresh() re-reads the event and its recording from
 * Database by epgid and sets texts and visibilities. Navigation handlers change epg and epgid and
 * call refresh() again, while action handlers disable the buttons and hand the work to
 * TvController.
 */
package com.ag44.zapette2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DialogFragmentProperties extends DialogFragment implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Set by the constructor to the most recently constructed instance; nothing in this class
     * clears it, so it stays set after the dialog closes.
     */
    public static DialogFragmentProperties dialogFragmentProperties=null;

    /**
     * The event on screen; null when Database has no event for epgid, in which case refresh()
     * changes nothing.
     */
    EpgElem epg=null;
    /**
     * The only state saved across recreation; epg and rec are always re-read from Database using
     * it.
     */
    int epgid=0;
    /**
     * Recording linked to epg, or null when the event has none; reloaded on every refresh().
     */
    Enregistrement rec=null;
    /**
     * Full weekday name followed by day/month, in the device locale. refresh() capitalizes the
     * result.
     */
    SimpleDateFormat sdfJour = new SimpleDateFormat("EEEE dd/MM", MainActivity.activity.getResources().getConfiguration().locale);
    ImageButton btnDelete=null;
    ImageButton btnPlay=null;
    ImageButton btnPlayTv=null;
    ImageButton btnRecord=null;
    ImageButton btnStop=null;
    ImageButton btnAutorec=null;
    ImageButton imageButtonImdb=null;
    TextView tvChaine=null;
    TextView tvStatus=null;
    TextView tvSubtitle=null;
    TextView tvTitre=null;
    TextView tvDesc=null;
    TextView tvSummary=null;
    TextView tvCategory=null;
    TextView tvSeason=null;
    TextView tvDuree=null;
    TextView tvOwner=null;
    TextView tvSize=null;
    TextView tvHoraire=null;
    TextView tvHoraire2=null;
    ImageView iv=null;
    ImageView ivIllu=null;
    ImageView ivStatus=null;
    Spinner spinnerDVRConfig=null;
    DVRConfigAdapter dvrConfigAdapter=null;
    LinearLayout llSize=null;
    LinearLayout llDuree=null;
    LinearLayout llOwner=null;
    LinearLayout llStars=null;
    LinearLayout llStatus=null;
    LinearLayout llDVR=null;
    LinearLayout llHoraire=null;


    boolean bRecording = false;
    /**
     * True only when the recording's own status is "scheduled"; it hides the record button in
     * refresh().
     */
    boolean bScheduled = false;
    boolean bWaiting = false;

    public DialogFragmentProperties() {
        // Publishes the instance through the static field as soon as the framework or caller
        // creates it.
        dialogFragmentProperties = this;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("epgid", epgid);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null) {
                epgid=args.getInt("epgid");
            } else {
                throw new IllegalArgumentException("Bundle args required (DialogFragmentProperties: epgid int)");
            }
        } else {
            epgid=savedInstanceState.getInt("epgid");
        }
        // May yield null; refresh() checks for that before touching any view.
        epg= Database.getEpgElemFromId(epgid);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Holo light theme, so the dialog keeps its look whatever the activity theme is.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Pass null as the parent view because its going in the dialog layout
        rec = Database.getRecordingFromEpg(epg);
        View view = inflater.inflate(R.layout.dialog_properties, null);
        iv=view.findViewById(R.id.imageViewProperties);
        ivIllu=view.findViewById(R.id.imageViewIllu);
        ivStatus=view.findViewById(R.id.ivStatus);
        tvTitre = view.findViewById(R.id.textViewPropTitre);
        tvChaine = view.findViewById(R.id.textViewPropChaine);
        tvDesc = view.findViewById(R.id.textViewPropDesc);
        tvSummary = view.findViewById(R.id.textViewPropSummary);
        tvCategory = view.findViewById(R.id.textViewPropCategory);
        tvSeason = view.findViewById(R.id.textViewPropSeason);
        tvHoraire = view.findViewById(R.id.textViewPropHoraire);
        tvHoraire2 = view.findViewById(R.id.textViewPropHoraireHour);
        tvStatus = view.findViewById(R.id.textViewPropStatus);
        tvSubtitle= view.findViewById(R.id.textViewPropSubtitle);
        tvDuree= view.findViewById(R.id.textViewPropDuree);
        tvOwner = (TextView) view.findViewById(R.id.tvOwner);
        tvSize = (TextView) view.findViewById(R.id.tvPropSize);
        btnPlay = (ImageButton) view.findViewById(R.id.imageButtonPropPlay);
        btnPlayTv = (ImageButton) view.findViewById(R.id.imageButtonPropPlayTv);
        btnRecord = (ImageButton) view.findViewById(R.id.imageButtonPropRecord);
        btnStop = (ImageButton) view.findViewById(R.id.imageButtonPropStop);
        btnAutorec = (ImageButton) view.findViewById(R.id.imageButtonPropAutorec);
        btnDelete = (ImageButton) view.findViewById(R.id.imageButtonPropDelete);
        imageButtonImdb = (ImageButton) view.findViewById(R.id.imageButtonImdb);
        spinnerDVRConfig = (Spinner) view.findViewById(R.id.spinnerDVRConfig);
        // The spinner lists DVR configurations; refresh() selects and locks the one used by an
        // existing recording.
        dvrConfigAdapter=new DVRConfigAdapter();
        spinnerDVRConfig.setAdapter(dvrConfigAdapter);
        dvrConfigAdapter.notifyDataSetChanged();
        llStatus = (LinearLayout) view.findViewById(R.id.llStatus);
        llSize = (LinearLayout) view.findViewById(R.id.llSize);
        llDuree = (LinearLayout) view.findViewById(R.id.llDuree);
        llOwner = (LinearLayout) view.findViewById(R.id.llOwner);
        llStars= (LinearLayout) view.findViewById(R.id.llStars);
        llDVR= (LinearLayout) view.findViewById(R.id.llDVR);
        llHoraire= (LinearLayout) view.findViewById(R.id.llHoraire);
        // The play-on-TV button is hidden, so its branch in onClick can't fire from it; a long
        // click on Play sends the same request.
        btnPlayTv.setVisibility(View.GONE);
        btnPlay.setOnClickListener(this);
        btnPlay.setOnLongClickListener(this);
        btnRecord.setOnClickListener(this);
        btnStop.setOnClickListener(this);
        btnAutorec.setOnClickListener(this);
        btnAutorec.setOnLongClickListener(this);
        btnDelete.setOnClickListener(this);
        btnDelete.setOnLongClickListener(this);
        imageButtonImdb.setOnClickListener(this);
        // Short clicks on these two step one event along the nextEventId chain; long clicks jump
        // to another airing of the same title.
        view.findViewById(R.id.btnEpgPrevious).setOnClickListener(this);
        view.findViewById(R.id.btnEpgNext).setOnClickListener(this);
        view.findViewById(R.id.btnEpgPrevious).setOnLongClickListener(this);
        view.findViewById(R.id.btnEpgNext).setOnLongClickListener(this);

        ProgrammesView.programmesView.refresh();
        // The listener is empty because a positive AlertDialog button already dismisses the
        // dialog.
        builder.setView(view)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });



        ivIllu.setOnClickListener(this);
        tvChaine.setOnClickListener(this);
        iv.setOnClickListener(this);

        // Must run after all views are bound, because refresh() writes to them; the btnRecord
        // check inside it guards calls made before this point.
        refresh();

        return builder.create();
    }


    /**
     * Called with false as soon as an action is sent, to block repeated taps. refresh() starts
     * with true, so the buttons stay disabled until the next refresh.
     */
    public void enableButtons(boolean val) {
        btnRecord.setEnabled(val);
        btnAutorec.setEnabled(val);
        btnPlay.setEnabled(val);
        btnPlayTv.setEnabled(val);
        btnStop.setEnabled(val);
        btnDelete.setEnabled(val);
    }


    /**
     * Rebuilds the whole display from epgid, so callers only need to set epgid and call this. It
     * does nothing while the views are unbound (btnRecord null) or the event is unknown. Each view
     * is shown or hidden explicitly because the same views are reused when moving between events.
     */
    public void refresh() {
        enableButtons(true);
        epg=Database.getEpgElemFromId(epgid);
        if (epg!=null) {
            if (btnRecord!=null) {
                rec = Database.getRecordingFromEpg(epg);
                String status=Database.getRecordingStatusFromEpg(epg);
                Database.log("PROP refresh() status="+status);

                // The DVR row is hidden only when exactly one configuration exists; with zero or
                // several it is shown.
                llDVR.setVisibility((Database.tabDVRConfigs.size()==1)?View.GONE:View.VISIBLE);

                try {
                    // An empty image URL hides the illustration. Without the paid flag, Glide
                    // downsizes the image to 64×48. DiskCacheStrategy.DATA caches the downloaded
                    // source data. A failure here is printed and the rest of the refresh goes on.
                    if (!"".equals(epg.image)) {
                        boolean paid = MainActivity.getPaid();
                        RequestBuilder rbmp = Glide.with(MainActivity.activity)
                                .asDrawable()
                                .load(epg.image);
                        if (!paid) {
                            rbmp.override(64, 48);
                        }
                        ((RequestBuilder) ((RequestBuilder) rbmp.fitCenter())
                                .diskCacheStrategy(DiskCacheStrategy.DATA))
                                .into(ivIllu);
                        ivIllu.setVisibility(View.VISIBLE);
                    } else {
                        ivIllu.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Looks for the spinner entry whose uuid equals the recording's config_name, then
                // selects and locks it. If no entry matches, the spinner keeps its previous
                // selection and enabled state.
                if (rec!=null) {
                    for (int i = 0; i < dvrConfigAdapter.getCount(); i++) {
                        DVRConfig dvrConfig=(DVRConfig) dvrConfigAdapter.getItem(i);
                        if (dvrConfig.uuid.equals(rec.config_name)) {
                            spinnerDVRConfig.setSelection(i);
                            spinnerDVRConfig.setEnabled(false);
                            break;
                        }
                    }
                } else {
                    spinnerDVRConfig.setEnabled(true);
                }

                bRecording = false;
                bScheduled = false;
                bWaiting = false;

                // Resets both the image and the background, so an animated icon from an earlier
                // event doesn't linger after navigation.
                ivStatus.setImageResource(R.drawable.vide5);
                // Clears the recording animation an earlier event may have set.
                ivStatus.setBackgroundResource(0);
                if (rec!=null) {
                    if (rec.status.equals("scheduled")) {
                        bScheduled = true;
                    }
                    llStatus.setVisibility(View.VISIBLE);
                    tvStatus.setText(rec.getStatusLibelle());
                    ivStatus.setImageResource(rec.getStatusIcone());
                    // Animates only when Database reports "recording" and the recording has an
                    // empty error. The image is cleared so that the animated background shows. The
                    // cast expects ic_bouton_rec to be an animation-list drawable.
                    if (status.equals("recording") && rec.error.equals("")) {
                        ivStatus.setImageDrawable(null);
                        ivStatus.setBackgroundResource(R.drawable.ic_bouton_rec);
                        ivStatus.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        AnimationDrawable frameAnimation =
                                (AnimationDrawable) ivStatus.getBackground();
                        frameAnimation.start();


                    }
                } else {
                    tvStatus.setText("");
                    llStatus.setVisibility(View.GONE);
                }
                tvTitre.setText(epg.title);
                tvSummary.setText(epg.summary);
                // The summary is hidden when it is empty or when it repeats the subtitle.
                tvSummary.setVisibility((epg.summary.equals("") || epg.summary.equals(epg.subtitle))?View.GONE:View.VISIBLE);
                Database.afficherHtml(tvDesc,epg.getDescription());
                tvCategory.setText(epg.getCategoriesLib());
                tvCategory.setVisibility((epg.tabCategory.size()==0)?View.GONE:View.VISIBLE);
                tvSeason.setText(epg.getSaisonEpisodeLib());
                tvSeason.setVisibility((epg.getSaisonEpisodeLib().equals(""))?View.GONE:View.VISIBLE);
                tvSubtitle.setText(epg.subtitle);
                Chaine c = Database.getChannelFromId(epg.channelid);
                if (c != null) {
                    tvChaine.setText(c.getLibelleAvecNumero());
                    iv.setImageBitmap(c.bmpLogo);
                    // The logo is hidden when the channel has no bitmap.
                    if (c.bmpLogo==null) iv.setVisibility(View.GONE);
                } else {
                    // For an unknown channel the name view is hidden.
                    tvChaine.setVisibility(View.GONE);
                }

                // nbZaps of -1 hides the rating. Otherwise five stars are rebuilt and the first
                // nbZaps are filled; for example 3 gives three full and two empty stars, and any
                // value above 5 fills all five.
                if (epg.nbZaps==-1) {
                    llStars.setVisibility(View.GONE);
                } else {
                    llStars.setVisibility(View.VISIBLE);
                    llStars.removeAllViews();
                    for (int i = 0; i < 5; i++) {
                        ImageView imageView=new ImageView(MainActivity.activity);
                        if (i<epg.nbZaps) {
                            imageView.setImageResource(R.drawable.starzap);
                        } else {
                            imageView.setImageResource(R.drawable.starzap_vide);
                        }
                        // 12 dp is converted to pixels for the current density; the margins set
                        // below are raw pixels.
                        int dp12 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, MainActivity.activity.getResources().getDisplayMetrics());

                        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(dp12, dp12);
                        ((LinearLayout.LayoutParams) layoutParams).setMargins(1,2, 1,2);

                        imageView.setLayoutParams(layoutParams);
                        llStars.addView(imageView);
                    }
                }

                if (epg.subtitle.equals("")) {
                    tvSubtitle.setVisibility(View.GONE);
                } else {
                    tvSubtitle.setVisibility(View.VISIBLE);
                }
                SimpleDateFormat sdfHour = new SimpleDateFormat("HH:mm", MainActivity.activity.getResources().getConfiguration().locale);
                // Holds the programme start.
                Calendar calDebut = Calendar.getInstance();
                // Times are in seconds, held in long, so a start around 1,700,000,000 s times 1000
                // does not overflow.
                calDebut.setTimeInMillis(epg.start*1000L);
                // c1 is reused to format the start and end times; for a start at 20:50 and an end
                // at 22:35 the line reads "20:50 → 22:35".
                Calendar c1 = Calendar.getInstance();
                c1.setTimeInMillis(epg.start*1000L);
                String sHeure1 = sdfHour.format(c1.getTime());
                c1.setTimeInMillis(epg.end*1000L);
                String sHeure2 = sdfHour.format(c1.getTime());
                c1.setTimeInMillis(epg.start*1000L);
                // The day, its colours and its text colour all come from the start time, so an
                // event that crosses midnight is labelled with its start day.
                tvHoraire.setText(Database.capitalize(sdfJour.format(calDebut.getTime()).toString()));
                tvHoraire2.setText(Database.capitalize(sHeure1 + " → " +sHeure2));
                llHoraire.setBackgroundColor(Database.getDayBackgroundColor(calDebut.getTime()));
                tvHoraire.setTextColor(Database.getDayTextColor(calDebut.getTime()));
                tvHoraire2.setTextColor(Database.getDayTextColor(calDebut.getTime()));
                // Seconds are divided by 60 with integer division, so a duration of 5430 s shows
                // "90 min".
                tvDuree.setText((epg.duration/60)+" min");
                tvTitre.setTypeface(tvTitre.getTypeface(), Typeface.BOLD);

                tvSubtitle.setTypeface(tvSubtitle.getTypeface(), Typeface.ITALIC);

                // Both buttons are hidden first and shown again only when the recording allows
                // that action.
                btnDelete.setVisibility(View.GONE);
                btnStop.setVisibility(View.GONE);
                if (rec!=null) Database.log("ETAT="+rec.status);
                if (rec!=null) {
                    btnStop.setVisibility((rec.isArretable())?View.VISIBLE:View.GONE);
                    btnDelete.setVisibility((rec.isSupprimable())?View.VISIBLE:View.GONE);
                    Database.log((rec.isSupprimable())?"SUPPRIMABLE":"NOT SUPPRIMABLE");

                    // The size row appears only for a positive data size.
                    if (rec.dataSize>0) {
                        String sPoids=Database.formaterPoid(rec.dataSize);
                        tvSize.setText(sPoids);
                        llSize.setVisibility(View.VISIBLE);
                    } else {
                        llSize.setVisibility(View.GONE);
                    }

                    tvOwner.setText(rec.creator);
                    llOwner.setVisibility(View.VISIBLE);
                } else {
                    llSize.setVisibility(View.GONE);
                    llOwner.setVisibility(View.GONE);
                }
                // && binds tighter than ||, so record is offered when there is no recording at
                // all, or when the recording is not running, is deletable and is not scheduled.
                boolean bRec = (rec==null || !rec.isRunning() && rec.isSupprimable() && !bScheduled);
                btnRecord.setVisibility((bRec)?View.VISIBLE:View.GONE);
                // Times are in seconds. Play is shown only while the event is airing, with both
                // ends inclusive: an event from 1000 to 2000 shows Play at now 1000 and at now
                // 2000, but not at 2001.
                long now = Calendar.getInstance().getTimeInMillis()/1000;
                if (epg.start<=now && epg.end>=now) {
                    btnPlay.setVisibility(View.VISIBLE);
                } else {
                    btnPlay.setVisibility(View.GONE);
                    btnPlayTv.setVisibility(View.GONE);
                }
            }
        }

    }


    @Override
    public void onClick(View v) {
        // Finds the predecessor by scanning tabEPG for an event whose nextEventId is the current
        // id. The loop doesn't break, and it compares against epg as it changes. Exceptions are
        // ignored.
        if (v.getId() == R.id.btnEpgPrevious) {
            try {
                for (int i = 0; i < Database.tabEPG.size(); i++) {
                    EpgElem e = Database.tabEPG.get(i);
                    if (e.nextEventId == epg.id) {
                        epg = e;
                        epgid = e.id;
                        refresh();
                    }
                }
            } catch (Exception e) {
            }
            return;
        } else if (v.getId() == R.id.btnEpgNext) {
            try {
                // A null result, for example at the end of the chain, leaves the current event in
                // place.
                EpgElem epgSuivant = Database.getEpgElemFromId(epg.nextEventId);
                if (epgSuivant != null) {
                    epg = epgSuivant;
                    epgid = epgSuivant.id;
                    refresh();
                }
            } catch (Exception e) {
            }
            return;
        } else if (v.getId() == R.id.imageButtonImdb) {
            try {
                // The title is URL-encoded into the search query, so "Le Mans 66" becomes
                // q=Le%20Mans%2066.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.imdb.com/find?q="+Uri.encode(epg.title)));
                MainActivity.activity.startActivity(intent);
            } catch (Exception e) {
                Database.err(e);
            }
            return;
        } else if (v.getId() == R.id.imageViewProperties || v.getId() == R.id.textViewPropChaine) {

            try {
                TvController.controller.visualiserInfosChaine(epg.channelid);
            } catch (Exception e) {
            }
        }

        // Opens the full-size image, passing the event id under the "epg" extra. NEW_TASK is set
        // because the start goes through MainActivity.activity and not through this fragment.
        if (v.getId() == R.id.imageViewIllu) {

            if (epg!=null) {
                try {
                    Intent i = new Intent(MainActivity.activity, PhotoActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("epg", epgid);


                    MainActivity.activity.startActivity(i);
                    MainActivity.activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } catch (Exception e) {
                    Database.err(e);
                }
            }
        } else if (v.getId() == R.id.imageButtonPropPlayTv) {
            if (epg!=null) {
                Database.vibrate();
                try {
                    TvController.controller.visualiserRecordingSurTV(epg.channelid,"1");
                } catch (Exception e) {
                }
            }

        } else if (v.getId() == R.id.imageButtonPropPlay) {
            if (epg!=null) {
                Database.vibrate();
                try {
                    TvController.controller.visualiserChaine(epg.channelid);
                } catch (Exception e) {
                }
            }
        } else {
            // Stop, record and autorec each need MainActivity.verifierPaid(). Each one disables
            // the buttons before sending its request, and TvController failures are ignored.
            MainActivity.declencherPub();
            if (v.getId() == R.id.imageButtonPropStop) {
                if (MainActivity.verifierPaid()) {
                    enableButtons(false);
                    Database.vibrate();
                    try {
                        if (rec!=null)
                            TvController.controller.arreterRecord(rec.id);
                    } catch (Exception e) {
                    }
                }
            }

            if (v.getId() == R.id.imageButtonPropRecord) {
                if (MainActivity.verifierPaid()) {
                    enableButtons(false);
                    Database.vibrate();
                    try {
                        // The selected spinner item supplies the DVR configuration uuid. If
                        // nothing is selected, the exception is swallowed and the buttons stay
                        // disabled.
                        DVRConfig dvrconfig=(DVRConfig)spinnerDVRConfig.getSelectedItem();
                        if (epg!=null) TvController.controller.enregistrerEpg(epg.id,dvrconfig.uuid);
                    } catch (Exception e) {
                    }
                }
            }
            if (v.getId() == R.id.imageButtonPropAutorec) {
                if (MainActivity.verifierPaid()) {
                    enableButtons(false);
                    try {
                        DVRConfig dvrconfig=(DVRConfig)spinnerDVRConfig.getSelectedItem();
                        // Same request as record, with the extra true flag passed to
                        // enregistrerEpg.
                        if (epg!=null) TvController.controller.enregistrerEpg(epg.id, dvrconfig.uuid,true);
                    } catch (Exception e) {
                    }
                }
            }
            if (v.getId() == R.id.imageButtonPropDelete) {
                // A short click only shows a hint; the deletion itself happens on a long click.
                Toast.makeText(getActivity(), getString(R.string.delete_long_click), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        MainActivity.declencherPub();

        if (v.getId() == R.id.imageButtonPropAutorec) {
            if (MainActivity.verifierPaid()) {
                try {
                    DVRConfig dvrconfig=(DVRConfig)spinnerDVRConfig.getSelectedItem();
                    // Prefills a rule from the current event's title and channel, then shows it in
                    // DialogFragmentAutorec for editing. This method itself only shows that
                    // dialog.
                    Autorec a=new Autorec();
                    a.daysofweek=127;
                    a.title=epg.title;
                    a.name=epg.title;
                    a.channel=epg.channelid;
                    a.comment="Created with Zapette";
                    a.enabled=1;
                    a.removal=6;
                    a.pri=6;

                    DialogFragmentAutorec dialogFragmentAutorec = new DialogFragmentAutorec();
                    dialogFragmentAutorec.setAutorec(a);;

                    dialogFragmentAutorec.show(MainActivity.activity.getSupportFragmentManager(), "missiles");
                } catch (Exception e) {
                }
            }
            return true;
        }


        if (v.getId() == R.id.imageButtonPropDelete) {
            // Cancels the linked recording through TvController. When there is no recording it
            // still returns true and does nothing.
            if (rec != null) {
                enableButtons(false);
                Database.vibrate();
                try {
                    Database.log("Suppression longclick rec!=null");
                    TvController.controller.annulerRecord(rec.id);

                } catch (Exception e) {
                }
            }
            return true;
        }


        // With the play-on-TV button hidden, this long click is the path to
        // visualiserRecordingSurTV for the event's channel.
        if (v.getId() == R.id.imageButtonPropPlay) {
            if (epg != null) {
                Database.vibrate();

                try {
                    TvController.controller.visualiserRecordingSurTV(epg.channelid,"1");
                } catch (Exception e) {
                }

            }
            return true;
        }

        if (v.getId() == R.id.btnEpgPrevious) {
            Database.vibrate();
            try {
                // Last earlier airing of the same title on the same channel
                EpgElem previousEpgA = null;
                // Walks tabEPG in list order and keeps the last event on the same channel with the
                // same title seen before the current one. With entries A(x), B(y), C(x) followed
                // by the current D(x), the loop picks C. The result is the nearest earlier airing
                // only if tabEPG is in time order.
                for (int i = 0; i < Database.tabEPG.size(); i++) {
                    EpgElem epgElem = Database.tabEPG.get(i);
                    if (epgElem.channelid == epg.channelid) {
                        if (epgElem.title.equals(epg.title)) {
                            if (epgElem.id == epg.id) {
                                break;
                            }
                            previousEpgA = epgElem;
                        }
                    }
                }
                if (previousEpgA != null) {
                    epg = previousEpgA;
                    epgid = previousEpgA.id;
                    refresh();
                }
            } catch (Exception e) {
            }
            return true;
        }
        if (v.getId() == R.id.btnEpgNext) {
            Database.vibrate();
            try {
                // Follow the next-event chain until the same title airs again
                EpgElem epgNextA = null;
                EpgElem epgElem = epg;
                boolean bFlagLast = false;
                // Follows nextEventId from the current event until an event with the same title
                // appears. With "News" → "Film" → "News", it lands on the second hop. The loop
                // stops after checking an event whose nextEventId is 0 or negative. A failed
                // lookup throws, the exception is caught, and the current event stays.
                while(!bFlagLast) {
                    epgElem=Database.getEpgElemFromId(epgElem.nextEventId);
                    if (epgElem.title.equals(epg.title)) {
                        epgNextA=epgElem;
                        break;
                    }
                    if (epgElem.nextEventId<=0) bFlagLast=true;
                }
                if (epgNextA != null) {
                    epg = epgNextA;
                    epgid = epgNextA.id;
                    refresh();
                }
            } catch (Exception e) {
            }
            return true;
        }


        return false;
    }
}
