/*
 * Shows and edits one automatic-recording rule (an Autorec) in a dialog, then sends the result to
 * the server as an HTSP add or update request. onCreateDialog inflates the layout, fills the
 * spinners and builds the weekday row, then calls refresh to copy the Autorec into the widgets
 * before it attaches the change listeners. Every edit goes through setModified, which sets
 * bModified only while bListenersActivated is true, so changes the code makes itself are not
 * counted as user edits. The OK button reads the widgets into a fresh Autorec and builds the
 * request, while long-clicks delete the rule or clear a start time.
 */
package com.ag44.zapette2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;
import androidx.fragment.app.DialogFragment;

import ie.macinnes.htsp.HtspMessage;

import java.util.ArrayList;
import java.util.Calendar;

public class DialogFragmentAutorec extends DialogFragment implements AdapterView.OnItemSelectedListener, View.OnClickListener, View.OnLongClickListener, TimePickerDialog.OnTimeSetListener
{

    /**
     * Holds the most recently constructed instance; the constructor overwrites it every time, and
     * it is cleared when that instance is destroyed.
     */
    public static DialogFragmentAutorec dialogFragmentProperties;
    /**
     * Set by user edits; while true, refresh leaves the widgets alone so an outside refresh cannot
     * overwrite unsaved input.
     */
    boolean bModified = false;
    Autorec autorec = new Autorec();
    PrioriteAdapter prioAdapter = null;
    RetentionAdapter retentionAdapter = null;
    DupAdapter dupAdapter = null;
    DVRConfigAdapter dvrConfigAdapter = null;
    ExtraMinutesAdapter extraMinutesAdapterStart = null;
    ExtraMinutesAdapter extraMinutesAdapterStop = null;
    EditText textExtraStart = null;
    EditText textExtraStop = null;
    /**
     * These two flags decide whether startExtra and stopExtra are parsed and sent on OK; they only
     * turn true through the text watchers while listeners are active.
     */
    boolean bStartChanged = false;
    boolean bStopChanged = false;
    LinearLayout llDVR = null;

    ImageButton btnDelete = null;
    CheckBox checkBoxFullText = null;
    ToggleButton toggleEnabled = null;
    EditText tvtitre = null;
    EditText tvName = null;
    TextView tvDesc = null;
    Button btnHoraire = null;
    Button btnHoraireWindow = null;
    Spinner spiprio = null;
    Spinner spiRetention = null;
    Spinner spiDup = null;
    Spinner spiExtraMinutesStart = null;
    Spinner spiExtraMinutesStop = null;
    Spinner spinnerDVRConfig = null;
    Spinner spichannel = null;
    ChainesAdapter chainesAdapter = null;
    /**
     * Holds the seven day checkboxes in column order, so index k is the k-th column built in
     * onCreateDialog and bit 2^k of the weekday mask on OK.
     */
    ArrayList<CheckBox> tabSwitch = new ArrayList<CheckBox>();
    /**
     * False while refresh or setup writes into the widgets, so listener callbacks fired by those
     * writes do not set bModified or the extra-changed flags.
     */
    boolean bListenersActivated = false;
    /**
     * Holds the id of the time button that opened the TimePickerDialog, so onTimeSet knows which
     * button and which Autorec field to update.
     */
    int nSelectionDate = 0;

    /**
     * Registers the new instance in the static field, replacing any earlier one.
     */
    public DialogFragmentAutorec()
    {
        dialogFragmentProperties = this;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // A dismissed dialog is not kept alive, nor refreshed, through the static reference.
        if (dialogFragmentProperties == this)
            dialogFragmentProperties = null;
    }

    /**
     * Must be called before the dialog is created, because onCreateDialog and refresh read this
     * Autorec to fill the widgets.
     */
    public void setAutorec(Autorec autorec)
    {
        this.autorec = autorec;
    }

    /**
     * Copies the held Autorec into every widget. It does this only while the user has not edited
     * anything, and it turns the listener gate off for the duration of the writes.
     */
    public void refresh()
    {
        // A rule with an id that Database no longer holds has been removed elsewhere, so the
        // dialog closes instead of showing stale data; a new rule has an empty id and skips this
        // check.
        if(!autorec.id.equals("") && Database.getAutorecFromId(autorec.id)==null)
        {
            dismiss();
            return;
        }

        if(!bModified)
        {
            bListenersActivated = false;
            // Channel positions are offset by one to match the extra leading entry the adapter is
            // built with. If no channel's chid matches, the selection is left unchanged.
            for(int i=0; i<Database.tabChainesFull.size(); i++)
            {
                if(Database.tabChainesFull.get(i).chid==autorec.channel)
                {
                    spichannel.setSelection(i+1, false);
                    break;
                }
            }

            // Priority is used directly as the spinner position, the same mapping the OK handler
            // uses in reverse with getSelectedItemPosition.
            spiprio.setSelection(autorec.pri, false);
            // The adapters turn stored values into positions: a removal value, a dup-detect code,
            // and minute counts for the two extra spinners.
            spiRetention.setSelection(retentionAdapter.removalToIndex(autorec.removal), false);
            spiDup.setSelection(dupAdapter.codeToIndex(autorec.dupDetect), false);

            spiExtraMinutesStart.setSelection(extraMinutesAdapterStart.minutesToIndex(autorec.start_extra), false);
            spiExtraMinutesStop.setSelection(extraMinutesAdapterStop.minutesToIndex(autorec.stop_extra), false);

            // The extra minutes are written as text too, because the OK handler reads the
            // EditTexts, not the spinners.
            textExtraStart.setText(""+autorec.start_extra);
            textExtraStop .setText(""+autorec.stop_extra);

            checkBoxFullText.setChecked(autorec.fulltext);
            toggleEnabled.setChecked(autorec.enabled==1);

            // Text is only reset when it differs, which avoids pointless watcher callbacks and
            // cursor resets in fields the user may be typing in.
            if(!autorec.title.equals(tvtitre.getText().toString()))
                tvtitre.setText(autorec.title);
            if(!autorec.name.equals(tvName.getText().toString()))
                tvName.setText(autorec.name);

            btnHoraire.setText(autorec.formatStart());
            btnHoraireWindow.setText(autorec.formatStop ());

            tvDesc.setText(getString(R.string.autorec_created_by)+" \""+autorec.creator+"\"");

            // Column jj checks day (jj+1) % 7, giving days 1 to 6 and then 0 for the last column.
            // This is the same mapping onCreateDialog uses with (j-1) % 7 for j from 2 to 8.
            for(int jj=0;jj<7;jj++)
            {
                tabSwitch.get(jj).setChecked(autorec.isDayInAutorec((jj+1) % 7));
            }
            // Listeners count as user edits again only after all widget writes above are done.
            bListenersActivated = true;
        }
    }

    /**
     * The order of steps matters: widgets are found and adapters set first, refresh fills them,
     * the flags are cleared, and only then are most listeners attached. Otherwise the initial fill
     * would look like a user edit.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);

        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_autorec, null);

        textExtraStart = (EditText) view.findViewById(R.id.editTextNumberSignedExtraStart);
        textExtraStop = (EditText) view.findViewById(R.id.editTextNumberSignedExtraStop);

        spichannel = (Spinner) view.findViewById(R.id.spinnerAddrecChaine);
        chainesAdapter = new ChainesAdapter(true, getString(R.string.channels_any));
        spichannel.setAdapter(chainesAdapter);

        tvtitre = (EditText) view.findViewById(R.id.editTextPropTitre);
        tvName  = (EditText) view.findViewById(R.id.editTextPropName);
        tvDesc  = (TextView) view.findViewById(R.id.textViewAutorecDesc);
        toggleEnabled = (ToggleButton)view.findViewById(R.id.toggleButtonAutorecEnabled);
        checkBoxFullText = (CheckBox)view.findViewById(R.id.checkBoxFullText);
        btnHoraire = (Button) view.findViewById(R.id.buttonPropHoraire);
        btnHoraireWindow = (Button) view.findViewById(R.id.buttonPropStartWindow);
        llDVR = (LinearLayout) view.findViewById(R.id.llDVR);
        btnDelete = (ImageButton) view.findViewById(R.id.imageButtonAutorecDelete);

        spiprio = (Spinner) view.findViewById(R.id.spinnerPriorite);
        prioAdapter = new PrioriteAdapter();
        spiprio.setAdapter(prioAdapter);

        spiRetention = (Spinner) view.findViewById(R.id.spinnerRetention);
        retentionAdapter = new RetentionAdapter();
        spiRetention.setAdapter(retentionAdapter);

        spiDup = (Spinner) view.findViewById(R.id.spinnerDup);
        dupAdapter = new DupAdapter();
        spiDup.setAdapter(dupAdapter);

        spiExtraMinutesStart = (Spinner) view.findViewById(R.id.spinnerExtraStart);
        spiExtraMinutesStop = (Spinner) view.findViewById(R.id.spinnerExtraStop);
        extraMinutesAdapterStart = new ExtraMinutesAdapter();
        spiExtraMinutesStart.setAdapter(extraMinutesAdapterStart);
        extraMinutesAdapterStop = new ExtraMinutesAdapter();
        spiExtraMinutesStop.setAdapter(extraMinutesAdapterStop);

        spinnerDVRConfig = (Spinner) view.findViewById(R.id.spinnerDVRConfig);
        dvrConfigAdapter = new DVRConfigAdapter();
        spinnerDVRConfig.setAdapter(dvrConfigAdapter);
        // Selects the DVR profile whose uuid equals the rule's config_name; with no match the
        // spinner stays at its first entry.
        for(int i=0; i<dvrConfigAdapter.getCount(); i++)
        {
            if(((DVRConfig)dvrConfigAdapter.getItem(i)).uuid.equals(autorec.config_name))
            {
                spinnerDVRConfig.setSelection(i, false);
                break;
            }
        }
        // The profile chooser is hidden when only one DVR configuration exists, since there is
        // nothing to choose.
        llDVR.setVisibility(Database.tabDVRConfigs.size()==1 ? View.GONE : View.VISIBLE);

        toggleEnabled.setTextOn(getString(R.string.autorec_enabled));
        toggleEnabled.setTextOff(getString(R.string.autorec_disabled));

        LinearLayout linearLayoutAutorecDays = (LinearLayout)view.findViewById(R.id.linearLayoutAutorecDays);
        LinearLayout llDaysLabels = (LinearLayout)view.findViewById(R.id.llDaysLabels);
        LinearLayout llDaysCheck  = (LinearLayout)view.findViewById(R.id.llDaysCheck);
        // Builds seven columns for j from 2 to 8. jj = j % 7 is used as a Calendar DAY_OF_WEEK to
        // get the label, so the first column, j = 2, is Calendar.MONDAY and the last, j = 8, gives
        // 1, which is SUNDAY. Colours and the initial check state use (j-1) % 7.
        for (int j = 2; j < 9; j++)
        {
            int jj = j % 7;
            AppCompatCheckBox checkBox = new AppCompatCheckBox(getActivity());
            tabSwitch.add(checkBox);
            checkBox.setBackgroundColor(Database.tabCols[(j-1) % 7]);
            CompoundButtonCompat.setButtonTintList(checkBox, ColorStateList.valueOf(Color.WHITE));
            checkBox.setHighlightColor(Color.argb(255,255,255,255));
            // Sets the initial state while the listeners are still unattached. refresh sets it
            // again with the same day mapping.
            checkBox.setChecked(autorec.isDayInAutorec((j-1) % 7));
            checkBox.setText("");
            Calendar c;
            c = Calendar.getInstance();
            // The week start is set so that setting DAY_OF_WEEK resolves within a Monday-based
            // week before the localized long name is read.
            c.setFirstDayOfWeek(Calendar.MONDAY);
            c.set(Calendar.DAY_OF_WEEK, jj);
            String nameDay = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, MainActivity.activity.getResources().getConfiguration().locale);
            // seven columns of equal weight
            checkBox.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f / 7));
            checkBox.setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout ll = new LinearLayout(getActivity());
            // A zero width with weight 1/7 splits the row into seven equal columns. Each checkbox
            // sits centred inside its coloured wrapper.
            ll.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f / 7));
            ll.setBackgroundColor(Database.tabCols[(j-1) % 7]);
            ll.addView(checkBox, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ll.setGravity(Gravity.CENTER_HORIZONTAL);
            llDaysCheck.addView(ll);

            TextView tv = new TextView(getActivity());
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            // The first three characters of the localized day name, capitalised, label each
            // column. This assumes every day name has at least three characters.
            tv.setText((Database.capitalize(nameDay.substring(0,3))));
            tv.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f / 7));
            tv.setTextColor(Color.WHITE);
            tv.setBackgroundColor(Database.tabCols[(j-1) % 7]);
            tv.setTypeface(null, Typeface.BOLD);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

            llDaysLabels.setGravity(Gravity.CENTER_HORIZONTAL);
            llDaysLabels.addView(tv);
        }
        builder.setView(view)
                // Add action buttons
                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    // Left empty on purpose: the real handler is attached to the button after
                    // show(), below.
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                })
                .setNegativeButton(getString(R.string.dlg_cancel), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Cancelling the underlying dialog closes it without sending anything.
                        DialogFragmentAutorec.this.getDialog().cancel();
                    }
                });
        AlertDialog dialog = builder.create();
        // show() must run before getButton, because the AlertDialog creates its buttons only when
        // shown. Replacing the button's listener this way stops the automatic dismiss that a
        // builder button would cause.
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // binding ! ne provoque la fermeture que si tout est ok
                if(!MainActivity.verifierPaid())
                    return;

                // Builds a comma list of the 1-based positions of the checked columns. Example:
                // with the first and third columns checked, the string becomes "1,3," and the
                // trailing comma is removed to give "1,3".
                String daysOfWeek = "";
                for(int jj=1;jj<=7;jj++)
                {
                    if(tabSwitch.get(jj - 1).isChecked())
                        daysOfWeek += jj+",";
                }
                if(daysOfWeek.endsWith(","))
                    daysOfWeek = daysOfWeek.substring(0, daysOfWeek.length() - 1);

                // A fresh Autorec collects the values from the widgets. The fragment's own autorec
                // is only read below, for its id, to choose between add and update.
                Autorec autorec = new Autorec();
                autorec.weekdays = daysOfWeek;
                // The same checks as a bit mask, where column k sets bit 2^(k-1). With the first
                // and third checked, 1 | 4 = 5, and that integer is what the request sends as
                // daysOfWeek.
                int weekdaysInt = 0;
                int bit = 1;
                for(int jj=1;jj<=7;jj++)
                {
                    if(tabSwitch.get(jj - 1).isChecked())
                        weekdaysInt = weekdaysInt | bit;
                    bit*=2;
                }
                autorec.daysofweek = weekdaysInt;

                autorec.enabled      = toggleEnabled.isChecked() ? 1 : 0;
                autorec.fulltext     = checkBoxFullText.isChecked();
                autorec.title        = tvtitre.getText().toString();
                autorec.name         = tvName.getText().toString();

                // The extras are parsed only when the user typed in them. If parsing fails, for
                // example on empty text, the new Autorec keeps its default value, but startExtra
                // is still sent below as long as the flag is set.
                if(bStartChanged)
                {
                    try
                    {
                        autorec.start_extra  = Integer.parseInt(textExtraStart.getText().toString());
                    }
                    catch(Exception ex)
                    {
                    }
                }

                if(bStopChanged)
                {
                    try
                    {
                        autorec.stop_extra = Integer.parseInt(textExtraStop.getText().toString());
                    }
                    catch(Exception ex)
                    {
                    }
                }

                autorec.pri          = spiprio.getSelectedItemPosition();
                autorec.config_name  = ((DVRConfig)spinnerDVRConfig.getSelectedItem()).uuid;

                RetentionItem removalItem = (RetentionItem)spiRetention.getSelectedItem();
                DupItem dupItem = (DupItem)spiDup.getSelectedItem();
                autorec.removal      = removalItem.getNbJours();
                autorec.dupDetect    = dupItem.getCode();

                // A null selected item is sent as channel -1.
                Chaine chaine = (Chaine)spichannel.getSelectedItem();
                autorec.channel = (chaine==null ? -1 : chaine.chid);

                try
                {
                    HtspMessage updateAutorecEntry = new HtspMessage();
                    // An empty id means the rule has never been saved, so the request creates one
                    // with a fixed comment; otherwise it updates the rule by id.
                    if (DialogFragmentAutorec.this.autorec.id.equals(""))
                    {
                        updateAutorecEntry.put("method",  "addAutorecEntry");
                        updateAutorecEntry.put("comment", "Created with Zapette");
                    }
                    else
                    {
                        updateAutorecEntry.put("method",  "updateAutorecEntry");
                        updateAutorecEntry.put("id",      DialogFragmentAutorec.this.autorec.id);
                    }
                    updateAutorecEntry.put("title",         autorec.title);
                    updateAutorecEntry.put("name",          autorec.name);
                    updateAutorecEntry.put("daysOfWeek",    autorec.daysofweek);
                    updateAutorecEntry.put("removal",       autorec.removal);
                    updateAutorecEntry.put("dupDetect",     autorec.dupDetect);
                    updateAutorecEntry.put("channelId",     autorec.channel);
                    updateAutorecEntry.put("fulltext",      autorec.fulltext ? 1 : 0);
                    updateAutorecEntry.put("enabled",       autorec.enabled);
                    if(bStartChanged)
                        updateAutorecEntry.put("startExtra",    autorec.start_extra);
                    if(bStopChanged)
                        updateAutorecEntry.put("stopExtra",     autorec.stop_extra);

                    // The times are read back from the button labels, which onTimeSet and the
                    // long-click handlers keep in step with the fragment's autorec. When both
                    // parse to 0, both fields are sent as the string "-1"; otherwise both go as
                    // decimal strings.
                    int start        = autorec.getHeureSaisieForHtsp(btnHoraire.getText().toString());
                    int startWindow =  autorec.getHeureSaisieForHtsp(btnHoraireWindow.getText().toString());
                    if(start==0 && startWindow==0)
                    {
                        updateAutorecEntry.put("start",         "-1");
                        updateAutorecEntry.put("startWindow",   "-1");
                    }
                    else
                    {
                        updateAutorecEntry.put("start", "" + start);
                        updateAutorecEntry.put("startWindow", "" + startWindow);
                    }
                    updateAutorecEntry.put("priority",      autorec.pri);
                    updateAutorecEntry.put("configName",    autorec.config_name);

                    // Waits up to 10000 ms for the reply, off the UI thread; what follows the
                    // reply runs back on the UI thread.
                    new HtspRequestTask(DialogFragmentAutorec.this).execute(updateAutorecEntry);
                }
                catch (Exception e)
                {
                    // Any failure while building or sending the request is only printed, and the
                    // dialog stays open.
                    e.printStackTrace();
                }
            }
        });

        // Each of the three callbacks marks the start extra as changed, but only while listeners
        // are active, so the setText in refresh does not count.
        TextWatcher twStart = new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if(bListenersActivated)
                    bStartChanged = true;
                setModified("start onTextChanged");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                if(bListenersActivated)
                    bStartChanged = true;
                setModified("start beforeTextChanged");
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if(bListenersActivated)
                    bStartChanged = true;
                setModified("start afterTextChanged");
            }
        };

        TextWatcher twStop = new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if(bListenersActivated)
                    bStopChanged = true;
                setModified("stop onTextChanged");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                if(bListenersActivated)
                    bStopChanged = true;
                setModified("stop beforeTextChanged");
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if(bListenersActivated)
                    bStopChanged = true;
                setModified("stop afterTextChanged");
            }
        };

        // The extra watchers are attached before refresh, which is why they need the
        // bListenersActivated gate, unlike the watchers attached after refresh.
        textExtraStart.addTextChangedListener(twStart);
        textExtraStop.addTextChangedListener(twStop);

        refresh();

        // Clears anything set during setup, so the dialog opens as unmodified.
        bModified = false;
        bStopChanged = false;
        bStartChanged = false;
        btnDelete.setOnClickListener(this);
        btnDelete.setOnLongClickListener(this);
        btnHoraire.setOnClickListener(this);
        btnHoraire.setOnLongClickListener(this);
        btnHoraireWindow.setOnClickListener(this);
        btnHoraireWindow.setOnLongClickListener(this);
        spiprio.setOnItemSelectedListener(this);
        spiRetention.setOnItemSelectedListener(this);
        spichannel.setOnItemSelectedListener(this);
        spiDup.setOnItemSelectedListener(this);
        spinnerDVRConfig.setOnItemSelectedListener(this);
        // One watcher serves both the title and name fields and only marks the dialog as modified.
        TextWatcher tw = new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                setModified("tvtitre/tvname onTextChanged");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                setModified("tvtitre/tvname beforeTextChanged");
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                setModified("tvtitre/tvname afterTextChanged");
            }
        };
        tvtitre.addTextChangedListener(tw);
        tvName.addTextChangedListener(tw);
        checkBoxFullText.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                setModified("checkBoxFullText onCheckedChanged");
            }
        });
        toggleEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                setModified("toggleEnabled onCheckedChanged");
            }
        });

        // The day checkboxes use the fragment's onClick, which ends in setModified.
        for(int i=1;i<=7;i++)
            tabSwitch.get(i-1).setOnClickListener(this);
        // Sets the flag directly, bypassing the listener gate that setModified(String) applies.
        setModified(false);
        return dialog;
    }

    /**
     * The chosen time is turned into minutes since midnight before formatting; for example, 21:30
     * gives 21 * 60 + 30 = 1290. Any id other than the start button's is treated as the
     * start-window button.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute)
    {
        if(nSelectionDate==btnHoraire.getId())
        {
            String dateApprox = autorec.formatDateApprox(hourOfDay * 60 + minute);
            btnHoraire.setText(dateApprox);
            // The formatted value is kept in the fragment's autorec, so the next click on the
            // button opens the picker at that time.
            autorec.start = dateApprox;
        }
        else
        {
            String dateApprox = autorec.formatDateApprox(hourOfDay * 60 + minute);
            btnHoraireWindow.setText(dateApprox);
            autorec.start_window = dateApprox;
        }
    }

    /**
     * A spinner selection counts as an edit only when listeners are active, because
     * setModified(String) checks the gate.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        setModified();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
        setModified();
    }

    /**
     * Unlike the other overloads, this one writes the flag with no gate, so it can reset bModified
     * to false.
     */
    private void setModified(boolean bModified)
    {
        Database.log("Autorec modified => FALSE");
        this.bModified = bModified;
    }

    private void setModified()
    {
        setModified("");
    }

    /**
     * The log line marks calls made while listeners are inactive as ignored, matching the
     * condition below.
     */
    private void setModified(String commentaire)
    {
        Database.log("Autorec modified => "+commentaire+(bListenersActivated ? " ":" IGNORED"));
        if(bListenersActivated)
            bModified = true;
    }

    @Override
    public void onClick(View v)
    {
        MainActivity.declencherPub();

        if(v.getId()==R.id.imageButtonAutorecDelete)
        {
            // A short click on delete only shows a hint. The deletion itself is done by the long
            // click.
            Toast.makeText(getActivity(), getString(R.string.delete_long_click), Toast.LENGTH_SHORT).show();
            return;
        }

        if(v.getId()==R.id.buttonPropHoraire)
        {
            setModified();
            nSelectionDate = v.getId();

            // The stored value is read as minutes since midnight, so "1290" opens the picker at
            // 21:30. "Any", or text that does not parse, opens it at 00:00.
            int hour=0, minute=0;
            if(!autorec.start.equals("Any"))
            {
                try
                {
                    minute = Integer.parseInt(autorec.start);
                    hour = minute / 60;
                    minute -= hour * 60;
                }
                catch(Exception ex)
                {
                }
            }
            // The last argument selects a 24-hour picker. The fragment is the listener, so
            // onTimeSet gets the result.
            TimePickerDialog dialog = new TimePickerDialog(v.getContext(), this, hour, minute, true);
            dialog.setTitle(getString(R.string.approximative_time));
            dialog.show();
            return;
        }

        // Does the same as the start button, but reads from and titles the picker for the start
        // window.
        if(v.getId()==R.id.buttonPropStartWindow)
        {
            setModified();
            nSelectionDate = v.getId();

            int hour=0, minute=0;
            if(!autorec.start_window.equals("Any"))
            {
                try
                {
                    minute = Integer.parseInt(autorec.start_window);
                    hour = minute / 60;
                    minute -= (hour * 60);
                }
                catch(Exception ex)
                {
                }
            }
            TimePickerDialog dialog = new TimePickerDialog(v.getContext(), this, hour, minute, true);
            dialog.setTitle(getString(R.string.approximative_time_window));
            dialog.show();
            return;
        }
        setModified();
    }

    /**
     * Returning true uses up the long press, so no click follows; false lets the platform handle
     * other views.
     */
    @Override
    public boolean onLongClick(View v)
    {
        MainActivity.declencherPub();

        if(v.getId()==R.id.imageButtonAutorecDelete)
        {
            // Marks the rule as deleted and asks the controller to remove it by id. The dialog
            // stays open here, though refresh dismisses it once the id is gone from Database.
            autorec.bSupprimer = true;
            TvController.controller.supprimerAutorec(autorec.id);
            Database.vibrate();
            return true;
        }

        if(v.getId()==R.id.buttonPropStartWindow)
        {
            setModified();
            Database.vibrate();
            // Clears the time to "Any" and shows "?" on the button. On OK, the request reads the
            // time from that button label.
            autorec.start_window = "Any";
            btnHoraireWindow.setText("?");
            return true;
        }

        if(v.getId()==R.id.buttonPropHoraire)
        {
            setModified();
            Database.vibrate();
            autorec.start = "Any";
            btnHoraire.setText("?");
            return true;
        }

        return false;
    }
}
