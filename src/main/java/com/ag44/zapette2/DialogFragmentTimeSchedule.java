/*
 * Edits one time-based recording schedule and sends it to the server as an HTSP addTimerecEntry or
 * updateTimerecEntry request. setTimeSchedule must run before the dialog is created, because
 * onCreateDialog reads timerec to seed the retention spinner, the DVR config spinner and the seven
 * day checkboxes, then calls refresh() to fill the other widgets. refresh() can run again later:
 * it reloads the entry by id, but it rewrites the widgets only while bModified is false.
 * setModified sets that flag once bListenersActivated is true. The OK button validates the input,
 * builds the request from the widgets and closes the dialog only on a successful reply; deleting
 * takes a long click.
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

/**
 * Serves as the click, long-click, spinner and time-picker listener for its own widgets; onClick
 * tells the sources apart by view id, and onTimeSet by timePickerUsed.
 */
public class DialogFragmentTimeSchedule extends DialogFragment implements AdapterView.OnItemSelectedListener, View.OnClickListener, View.OnLongClickListener, TimePickerDialog.OnTimeSetListener {

	/**
	 * Set once the user edits a widget; while true, refresh() leaves the widgets alone so a reload
	 * does not wipe pending edits. It is cleared at the end of onCreateDialog.
	 */
	boolean			bModified = false;
	TimeSchedule		timerec = new TimeSchedule();
	/**
	 * Id of the entry being edited; empty means a new entry, which refresh() does not reload from
	 * Database and for which OK sends addTimerecEntry.
	 */
	String			timerecid = "";

	LinearLayout		llModification = null;
	LinearLayout		llDVR = null;
	
	ChainesAdapter		chainesAdapter = null;
	PrioriteAdapter		prioAdapter = null;
	RetentionAdapter	retentionAdapter = null;
	DVRConfigAdapter	dvrConfigAdapter = null;

	Spinner				spichannel = null;
	Spinner				spiprio = null;
	Spinner				spiRetention = null;
	Spinner				spinnerDVRConfig = null;

	ImageButton		btnDelete = null;
	ToggleButton				toggleEnabled = null;
	EditText			tvtitre = null;
	Button				btnHoraireStart = null;
	Button				btnHoraireStop = null;
	/**
	 * View id of the time button that opened the picker, so onTimeSet knows whether to write start
	 * or stop; it is 0 until one is clicked.
	 */
	int					timePickerUsed = 0;
	TextView			tvDesc = null;

	/**
	 * The seven day checkboxes in display order: index i shows isDayInAutorec((i+1)%7), so index 6
	 * maps to day 0, and on OK it sets bit 2^i of daysofweek.
	 */
	ArrayList<CheckBox> tabSwitch = new ArrayList<CheckBox>();
	/**
	 * False while refresh() sets widgets from code, so the listeners those changes trigger are not
	 * counted as user edits.
	 */
	boolean bListenersActivated = false;

	/**
	 * Points to the most recently constructed instance, which the constructor sets and
	 * onDestroy clears.
	 */
	public static DialogFragmentTimeSchedule	dialogFragmentProperties = null;

	public DialogFragmentTimeSchedule()
	{
		super();
		dialogFragmentProperties = this;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A dismissed dialog is not kept alive, nor refreshed, through the static reference.
		if( dialogFragmentProperties == this )
			dialogFragmentProperties = null;
	}

	/**
	 * Keeping the id lets refresh() fetch the current copy from Database instead of reusing this
	 * object.
	 */
	public void setTimeSchedule(TimeSchedule timeSchedule)
	{
		timerec = timeSchedule;
		timerecid = timeSchedule.id;
	}

	/**
	 * Sets the flag directly without checking bListenersActivated, which is what lets
	 * onCreateDialog clear it.
	 */
	private void setModified(boolean bMod)
	{
		Database.log("Autorec modified => FALSE");
		bModified = bMod;
	}

	private void setModified()
	{
		setModified("");
	}

	/**
	 * Listener entry point: it marks the dialog modified only when bListenersActivated is true;
	 * the origin string only labels the log line.
	 */
	private void setModified(String origine)
	{
		Database.log("Autorec modified => " + origine + (bListenersActivated ? " " : " IGNORED"));
		if (bListenersActivated)
		{
			bModified = true;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Database.log("DialogFragmentTimeSchedule onCreateDialog");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
		LayoutInflater inflater = this.getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_timeschedule, null);

		spichannel = (Spinner)view.findViewById(R.id.spinnerAddrecChaine);
		spiprio = (Spinner)view.findViewById(R.id.spinnerPriorite);
		tvtitre = view.findViewById(R.id.editTextPropTitre);
		tvDesc = view.findViewById(R.id.textViewAutorecDesc);
		toggleEnabled = view.findViewById(R.id.toggleButtonAutorecEnabled);
		btnHoraireStart = view.findViewById(R.id.buttonPropHoraireStart);
		btnHoraireStop = view.findViewById(R.id.buttonPropHoraireStop);
		btnDelete = view.findViewById(R.id.imageButtonAutorecDelete);

		chainesAdapter = new ChainesAdapter(true, getString(R.string.channels_select));
		spichannel.setAdapter(chainesAdapter);

		prioAdapter = new PrioriteAdapter();
		spiprio.setAdapter(prioAdapter);

		spiRetention = view.findViewById(R.id.spinnerRetention);
		retentionAdapter = new RetentionAdapter();
		spiRetention.setAdapter(retentionAdapter);
		// removalToIndex maps the stored retention value to a spinner position; the OK button maps
		// it back with getNbJours.
		spiRetention.setSelection(retentionAdapter.removalToIndex(timerec.removal),false);

		spinnerDVRConfig = view.findViewById(R.id.spinnerDVRConfig);
		dvrConfigAdapter = new DVRConfigAdapter();
		spinnerDVRConfig.setAdapter(dvrConfigAdapter);

		toggleEnabled.setTextOn(MainActivity.activity.getString(R.string.autorec_enabled));
		toggleEnabled.setTextOff(MainActivity.activity.getString(R.string.autorec_disabled));
		for (int i=0; i<dvrConfigAdapter.getCount(); i++)
		{
			DVRConfig cfg = (DVRConfig)dvrConfigAdapter.getItem(i);
			// If no config uuid matches timerec.configName, the spinner keeps its default
			// selection.
			if ( cfg.uuid.equals(timerec.configName))
			{
				spinnerDVRConfig.setSelection(i,false);
				break;
			}
		}

		llDVR = view.findViewById(R.id.llDVR);
		// With exactly one DVR config there is nothing to choose, so the row is hidden; the
		// spinner still supplies that config's uuid on OK.
		llDVR.setVisibility( (Database.tabDVRConfigs.size()==1) ? View.GONE : View.VISIBLE);
		llModification = view.findViewById(R.id.llModification);

		LinearLayout llDays = view.findViewById(R.id.linearLayoutAutorecDays);
		LinearLayout llDaysLabels = view.findViewById(R.id.llDaysLabels);
		LinearLayout llDaysCheck = view.findViewById(R.id.llDaysCheck);

		// Builds one day column for each cpt from 2 to 8. Each column gets a checkbox and a label
		// on colour tabCols[(cpt-1)%7], and the box starts checked from isDayInAutorec((cpt-1)%7),
		// which runs over days 1 to 6 and then 0.
		int cpt=2;
		while (cpt<9)
		{
			// j = cpt%7 gives 2, 3, 4, 5, 6, 0, 1 in turn, used as the Calendar DAY_OF_WEEK whose
			// localized long name labels the column.
			int j=cpt%7;
			AppCompatCheckBox cb = new AppCompatCheckBox( getActivity() );

            tabSwitch.add(cb);
            cb.setBackgroundColor(Database.tabCols[(cpt-1)%7]);
            CompoundButtonCompat.setButtonTintList(cb, ColorStateList.valueOf( Color.WHITE ));
            cb.setHighlightColor(Color.argb(255, 255, 255, 255));
            cb.setChecked( timerec.isDayInAutorec((cpt-1)%7));
            cb.setText("");

            String strDay = "";
		    Calendar cal = Calendar.getInstance();
		    cal.setFirstDayOfWeek(Calendar.MONDAY);
            cal.set(Calendar.DAY_OF_WEEK, j);
            strDay = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, MainActivity.activity.getResources().getConfiguration().locale);

            // A weight of 1/7 on each column makes the seven columns share the row width equally.
            LinearLayout.LayoutParams paramCb = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,1/7f);
            cb.setLayoutParams(paramCb);
            cb.setGravity(Gravity.CENTER_HORIZONTAL);

            LinearLayout ll = new LinearLayout(getActivity());
            LinearLayout.LayoutParams paramll = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1/7f);
            ll.setLayoutParams(paramll);
            ll.setBackgroundColor(Database.tabCols[(cpt-1)%7]);
            ll.addView(cb, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ll.setGravity(Gravity.CENTER_HORIZONTAL);

            llDaysCheck.addView(ll);

            TextView tvj = new TextView(getActivity());
            tvj.setGravity(Gravity.CENTER_HORIZONTAL);
            // The label is the first three characters of the locale's long day name, capitalized.
            tvj.setText( Database.capitalize(strDay.substring(0, 3)));
            LinearLayout.LayoutParams paramc = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1/7f);
            tvj.setLayoutParams(paramc);
            tvj.setTextColor(Color.WHITE);
            tvj.setBackgroundColor(Database.tabCols[(cpt-1)%7]);
            tvj.setTypeface(null, Typeface.BOLD);
            tvj.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 16);

            llDaysLabels.setGravity(Gravity.CENTER_HORIZONTAL);
            llDaysLabels.addView(tvj);

			cpt++;
		}


		builder.setView(view)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			// Replaced after show() by a button listener that keeps the dialog open on error
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		;

		builder.setNegativeButton(getString(R.string.dlg_cancel), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				DialogFragmentTimeSchedule.this.getDialog().cancel();
			}
		}
				)
				;
		final AlertDialog dialog= builder.create();
		// The dialog is shown here because getButton returns the positive button only once the
		// dialog's views exist. Setting a View.OnClickListener on that button replaces the
		// builder's handling, which would otherwise dismiss the dialog on every press.
		dialog.show();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// When verifierPaid() is false, nothing is sent and the dialog stays open.
				if( MainActivity.verifierPaid() )
				{
					Chaine chaine = (Chaine)spichannel.getSelectedItem();
					if( chaine == null )
					{
						Database.vibrate();
						Toast.makeText(DialogFragmentTimeSchedule.this.getActivity(), "Erreur: Vous devez chosir une cha\u00eene", Toast.LENGTH_SHORT).show();
						return;
					}
					else if( tvtitre.getText().toString().equals(""))
					{
						Database.vibrate();
						Toast.makeText(DialogFragmentTimeSchedule.this.getActivity(), "Erreur: Vous devez saisir un titre",Toast.LENGTH_SHORT).show();
						return;
					}

					// Builds a 1-based comma list of the checked positions: checking the first and
					// third boxes gives 1,3 once the trailing comma is dropped; with none checked
					// it stays empty.
					String days = "";
					int cpt=1;
					while (cpt<=7)
					{
						if( tabSwitch.get(cpt-1).isChecked())
							days = days + cpt + ",";
						cpt++;
					}
					if( days.endsWith(","))
						days = days.substring(0, days.length()-1);

					TimeSchedule timeSchedule = new TimeSchedule();
					if( chaine != null )
						timeSchedule.channel = chaine.chid;
					timeSchedule.weekdays = days;
					timeSchedule.enabled = toggleEnabled.isChecked() ? 1 : 0;
					timeSchedule.title = tvtitre.getText().toString();
					// The priority spinner position is used as the priority value itself, matching
					// refresh(), which selects the position timerec.pri.
					timeSchedule.pri = spiprio.getSelectedItemPosition();

					DVRConfig cfg = (DVRConfig)spinnerDVRConfig.getSelectedItem();
					if( cfg != null)
						timeSchedule.configName = cfg.uuid;
					else
						timeSchedule.configName = "";

					timeSchedule.removal = ((RetentionItem)spiRetention.getSelectedItem()).getNbJours();


					// Bitmask of the checked days, Monday = bit 0
					timeSchedule.daysofweek=0;
					// Checking the first and third boxes sets bits 1 and 4, so daysofweek is 5;
					// checking all seven gives 127.
					int bit=1;
					for( int j=1; j<=7; j++)
					{
						if( tabSwitch.get(j-1).isChecked())
						{
							timeSchedule.daysofweek |= bit;
						}
						bit *= 2;
					}

					try
					{
						HtspMessage msgFinal = new HtspMessage();
						// An empty id sends an add request; otherwise an update request carries
						// the existing id.
						if( timerec.id.equals(""))
						{
							msgFinal.put("method", "addTimerecEntry");
						}
						else
						{
							msgFinal.put("method", "updateTimerecEntry");
							msgFinal.put("id", timerec.id);
						}
						msgFinal.put("daysOfWeek",timeSchedule.daysofweek);
						msgFinal.put("removal",timeSchedule.removal);
						msgFinal.put("channelId", timeSchedule.channel);
						msgFinal.put("enabled", timeSchedule.enabled);
						msgFinal.put("title", timeSchedule.title);
						msgFinal.put("configName", timeSchedule.configName);
						msgFinal.put("name", "");


						// Times are read back from the button text, which refresh() and onTimeSet
						// write. When both come back as 0, they are sent as -1.
						int iStart = timeSchedule.getHeureSaisieForHtsp(btnHoraireStart.getText().toString());
						int iStop = timeSchedule.getHeureSaisieForHtsp(btnHoraireStop.getText().toString());
						if( iStart == 0 && iStop == 0)
						{
							msgFinal.put("start", "-1");
							msgFinal.put("stop", "-1");
						}
						else
						{
							msgFinal.put("start", iStart+"");
							msgFinal.put("stop", iStop+"");
						}


						msgFinal.put("priority", timeSchedule.pri);

						// A background task waits for the reply until the 10000 timeout runs out,
						// then the UI thread handles it. The dialog closes only on success == 1;
						// any other reply, or an exception, leaves it open.
						new HtspRequestTask(DialogFragmentTimeSchedule.this) {
							@Override
							protected void onReply(HtspMessage reponse) {
								Database.log(reponse.toString());
								if( reponse.containsKey("success") && reponse.getInteger("success") == 1 )
								{
									dismiss();
								}
								if( reponse.containsKey("error") ) 
								{
									Database.err("Erreur Enregistrement timeschedule: " + reponse.getString("error"));
								}
							}
						}.execute(msgFinal);
					}
					catch( Exception e)
					{
						e.printStackTrace();
					}
				}

			}
		});


		// Fills the widgets before any listener is attached, so the values it sets cannot mark the
		// dialog modified.
		refresh();

		btnDelete.setOnClickListener(this);
		btnDelete.setOnLongClickListener(this);
		btnHoraireStart.setOnClickListener(this);
		btnHoraireStop.setOnClickListener(this);

		// The day checkboxes report through onClick, which marks the dialog modified for any view
		// other than the delete and time buttons.
		for( int j=1; j<=7; j++)
		{
			tabSwitch.get(j-1).setOnClickListener(this);
		}

		spichannel.setOnItemSelectedListener(this);
		spiprio.setOnItemSelectedListener(this);
		spiRetention.setOnItemSelectedListener(this);
		// All three callbacks fire for any text change, but refresh() clears bListenersActivated
		// around its own setText, so only typing counts as an edit.
		tvtitre.addTextChangedListener(new TextWatcher(){
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				setModified("tvtitre onTextChanged");
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				setModified("tvtitre beforeTextChanged");
			}
			public void afterTextChanged(Editable s) {
				setModified("tvtitre afterTextChanged");
			}
		});



		toggleEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setModified("toggleEnabled onCheckedChanged");
			}
		});
		
		// Clears any flag set while the widgets were being seeded, so a later refresh() can still
		// update them.
		setModified(false);
		return dialog;
	}

	/**
	 * For an existing entry, reloads it from Database by id and dismisses the dialog if it no
	 * longer resolves. Widgets are rewritten only while bModified is false, with
	 * bListenersActivated off during the writes.
	 */
	public void refresh()
	{
		Database.log("Timerec refresh()");
		if( !timerecid.equals("") )
		{
			timerec = Database.getTimeScheduleFromId(timerecid);
			if (timerec == null)
			{
				dismiss();
				return;
			}
		}
		if( !bModified )
		{
			String datestart = "";
			String datestop = "";
			String desc = "";

			bListenersActivated = false;

			// Selects the first adapter row whose channel id matches; null rows are skipped, and
			// with no match the current selection stays.
			for( int j=0; j<chainesAdapter.getCount(); j++)
			{
				Chaine cha = (Chaine)chainesAdapter.getItem(j);
				if( cha != null && cha.chid == timerec.channel )
				{
					spichannel.setSelection(j,false);
					break;
				}
			}

			spiprio.setSelection(timerec.pri,false);
			spiRetention.setSelection(retentionAdapter.removalToIndex(timerec.removal), false);
			toggleEnabled.setChecked(timerec.enabled == 1);

			// This row is shown only for an entry that already has an id.
			if( timerec.id.equals(""))
			{
				llModification.setVisibility(View.GONE);
			}
			else
			{
				llModification.setVisibility(View.VISIBLE);
			}

			datestart = timerec.formatStart();
			datestop = timerec.formatStop();
			desc = MainActivity.activity.getString(R.string.autorec_created_by) + " \"" + timerec.creator + "\"";

			for( int cpt=2; cpt<9; cpt++)
			{
				tabSwitch.get(cpt-2).setChecked( timerec.isDayInAutorec((cpt-1)%7));
			}

			// Calling setText only when the title differs avoids firing the text watcher for an
			// unchanged title.
			if( !timerec.title.equals( tvtitre.getText().toString() ) )
				tvtitre.setText(timerec.title);

			// An empty formatted time is shown as ?.
			if( datestart.equals(""))
				datestart = "?";
			if( datestop.equals(""))
				datestop = "?";
			btnHoraireStart.setText(datestart);
			btnHoraireStop.setText(datestop);
			tvDesc.setText(desc);

			bListenersActivated = true;
		}
	}



	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// The picker gives minutes since midnight; for example, 9:30 gives 570, which
		// formatDateApprox formats. The result goes both to the button and to timerec.
		if( timePickerUsed == R.id.buttonPropHoraireStart )
		{
			String dateApprox = timerec.formatDateApprox(hourOfDay*60+minute);
			btnHoraireStart.setText(dateApprox);
			timerec.start	= dateApprox;
		}
		if( timePickerUsed == R.id.buttonPropHoraireStop )
		{
			String dateApprox = timerec.formatDateApprox(hourOfDay*60+minute);
			btnHoraireStop.setText(dateApprox);
			timerec.stop = dateApprox;
		}
	}

	@Override
	public void onClick(View view) {
		MainActivity.declencherPub();
		if( view.getId() == R.id.imageButtonAutorecDelete )
		{
			// A short click on delete only tells the user that a long click is needed.
			Toast.makeText(getActivity(), MainActivity.activity.getString(R.string.delete_long_click), Toast.LENGTH_SHORT).show();
		}
		else if( view.getId() == R.id.buttonPropHoraireStart )
		{
			// Opening the picker already counts as an edit, even if the user then cancels it.
			setModified();
			timePickerUsed = R.id.buttonPropHoraireStart;
			int hour=0,minute=0;
			try
			{
				// timerec.start is read as minutes since midnight: 570 opens the picker at 9:30,
				// and a value that does not parse leaves it at 0:00.
				int min = Integer.parseInt(timerec.start);
				hour = min/60;
				minute = min - hour*60;
			}
			catch(Exception e){}

			TimePickerDialog tpd = new TimePickerDialog(view.getContext(), this, hour,minute,true);
			tpd.setTitle(MainActivity.activity.getString(R.string.approximative_time));
			tpd.show();
		}
		else if( view.getId() == R.id.buttonPropHoraireStop )
		{
			setModified();
			timePickerUsed = R.id.buttonPropHoraireStop;
			int hour=0,minute=0;
			try
			{
				// Same minutes-since-midnight reading as for the start time, applied to
				// timerec.stop.
				int min = Integer.parseInt(timerec.stop);
				hour = min/60;
				minute = min - hour*60;
			}
			catch(Exception e){}
			TimePickerDialog tpd = new TimePickerDialog(view.getContext(), this, hour,minute,true);
			tpd.setTitle(MainActivity.activity.getString(R.string.approximative_time));
			tpd.show();
		}
		else
		{
			setModified();
		}
	}

	@Override
	public boolean onLongClick(View view) {
		MainActivity.declencherPub();

		if( view.getId() == R.id.imageButtonAutorecDelete &&
				MainActivity.verifierPaid()	)
		{
			// The dialog is not dismissed here; refresh() closes it once the entry no longer
			// resolves by id. Returning true consumes the long click, while false leaves it
			// unconsumed.
			timerec.bSupprimer = true;
			TvController.controller.supprimerTimeSchedule( timerec.id );
			Database.vibrate();
			return true;
		}
		return false;
	}


	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Spinner selections count as edits only while bListenersActivated is true.
		setModified();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		setModified();
	}
}
