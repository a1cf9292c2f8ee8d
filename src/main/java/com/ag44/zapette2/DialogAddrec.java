/*
 * Schedules a manual recording from a channel spinner, a date, start and end times and a title.
 * The chosen values live in the int fields y to mfin; each picker callback updates them and calls
 * appliquerDates to refresh the button labels. The OK listener is attached after the dialog is
 * shown so that failed checks keep it open. On success the values are formatted, parsed back into
 * dates, the end is moved to the next day if it falls before the start, and an addDvrEntry HTSP
 * message is sent through HtspRequestTask.
 */
package com.ag44.zapette2;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import ie.macinnes.htsp.HtspMessage;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DialogAddrec extends DialogFragment implements View.OnClickListener, DatePickerDialog.OnDateSetListener
{
	/**
	 * These hold the date and times being edited; m is zero-based as in Calendar (January is 0),
	 * and hours run 0 to 23.
	 */
	int y, m, d, hdeb, mdeb, hfin, mfin;

	Button btnDate=null;
	Button btnDeb=null;
	Button btnFin=null;

	ChainesAdapter chainesAdapter=null;
	Spinner spichannel=null;
	EditText editTitre=null;	
	
	/**
	 * Pads to two digits, so 7 becomes "07"; it builds both the labels and the strings parsed on
	 * OK.
	 */
	DecimalFormat df=new DecimalFormat("00");

	/**
	 * Rebuilds the three button labels from the fields, and must run after each change because the
	 * buttons never read the fields themselves.
	 */
	private void appliquerDates()
	{
		SimpleDateFormat formatDateFull;
		Calendar cal;

		formatDateFull=new SimpleDateFormat("EEEE dd/MM/yyyy",getResources().getConfiguration().locale);

		cal=Calendar.getInstance();
		cal.set(Calendar.YEAR, y);
		cal.set(Calendar.MONTH, m);
		cal.set(Calendar.DAY_OF_MONTH, d);
		String strDate=formatDateFull.format(cal.getTime());

		btnDate.setText(Database.capitalize(strDate));

		btnDeb.setText(df.format(hdeb)+":"+df.format(mdeb));
		btnFin.setText(df.format(hfin)+":"+df.format(mfin));
	}
	
	@NonNull @Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder=new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT);
		// Get the layout inflater
		LayoutInflater inflater=getActivity().getLayoutInflater();
		
		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View v=inflater.inflate(R.layout.dialog_add_recording,null);

		spichannel=v.findViewById(R.id.spinnerAddrecChaine);
		editTitre=v.findViewById(R.id.editTextTitre);
		
		chainesAdapter=new ChainesAdapter(true,getString(R.string.channels_select));
		spichannel.setAdapter(chainesAdapter);
	
		Calendar cal=Calendar.getInstance();

		// The defaults are today, starting now and ending two hours later with the same minute.
		// Past 22:00 the end hour wraps, so 23:30 gives 01:30 while the date stays today; the OK
		// handler later moves such an end to the next day.
		y=cal.get(Calendar.YEAR);
		m=cal.get(Calendar.MONTH);
		d=cal.get(Calendar.DAY_OF_MONTH);

		hdeb=cal.get(Calendar.HOUR_OF_DAY);
		mdeb=cal.get(Calendar.MINUTE);
		
		cal.add(Calendar.HOUR,2);
		hfin=cal.get(Calendar.HOUR_OF_DAY);
		mfin=cal.get(Calendar.MINUTE);

		btnDate=v.findViewById(R.id.buttonDate);
		btnDeb=v.findViewById(R.id.buttonTimeDeb);
		btnFin=v.findViewById(R.id.buttonTimeFin);

		btnDate.setOnClickListener(this);
		btnDeb.setOnClickListener(this);
		btnFin.setOnClickListener(this);
		
		appliquerDates();
		
		builder.setView(v)
		// Add action buttons
		.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				// Left empty because the real handler replaces it on the shown button.
				public void onClick(DialogInterface dialog,int which)
				{
				}
			})
			.setNegativeButton(getString(R.string.dlg_cancel),new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog,int which) 
				{
					DialogAddrec.this.getDialog().cancel();
				}
			});      
		
		final AlertDialog dlg=builder.create();
		
		// The positive button exists only once the dialog is shown. Replacing its click listener
		// stops the default dismissal, so the dialog stays open when a check fails or the request
		// is sent.
		dlg.show();
		
        Button b=dlg.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener()
        {
			@Override
            public void onClick(View view)
            {
            	if(!MainActivity.verifierPaid()) return;
                		
        		Chaine chaine=(Chaine)spichannel.getSelectedItem();
        		
        		if(chaine==null)
        		{
        			Database.vibrate();
        			Toast.makeText(getActivity(),"Erreur: Vous devez chosir une chaîne",Toast.LENGTH_SHORT).show();
        			return;
        		}

        		if(editTitre.getText().toString().equals(""))
        		{
        			Database.vibrate();
        			Toast.makeText(getActivity(),"Erreur: Vous devez saisir un titre",Toast.LENGTH_SHORT).show();
        			return;
        		}

        		Addrec a=new Addrec();
        		// Calendar months are zero-based, hence m+1: m=0 and d=5 give "01/05/" followed by
        		// the year, matching the MM/dd/yyyy pattern parsed below.
        		a.date=df.format(m+1)+"/"+df.format(d)+"/"+df.format(y);
        		a.starttime=df.format(hdeb)+":"+df.format(mdeb);
        		a.stoptime=df.format(hfin)+":"+df.format(mfin);
        		a.title=editTitre.getText().toString();

        		// The pattern uses the default locale. A parse failure leaves the date null and
        		// only prints the error, so the later steps then fail inside their own catch
        		// blocks.
        		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        		Date dDateDeb=null;
        		try {dDateDeb=sdf.parse(a.date+" "+a.starttime);} catch(Exception ex) {ex.printStackTrace();}
        		Date dDateFin=null;
        		try {dDateFin=sdf.parse(a.date+" "+a.stoptime);} catch(Exception ex) {ex.printStackTrace();}
        		
        		try
        		{
					// An end before the start means the slot crosses midnight: start 23:30 with
					// end 01:30 becomes 01:30 on the following day.
					if(dDateFin.before(dDateDeb))
					{
						Calendar calFin=Calendar.getInstance();
						calFin.setTime(dDateFin);
						calFin.add(Calendar.DAY_OF_MONTH,1);
						dDateFin=calFin.getTime();
					}
        		}
        		catch(Exception ex) {ex.printStackTrace();}

        		try
    			{
        			HtspMessage obj=new HtspMessage();
    				obj.put("method","addDvrEntry");
    				obj.put("channelId",chaine.chid);
    				// Millisecond times are divided by 1000 and sent as strings of epoch seconds.
    				obj.put("start",""+dDateDeb.getTime()/1000);
    				obj.put("stop",""+dDateFin.getTime()/1000);
    				obj.put("title",a.title);

    				// The reply is awaited, up to 10 s, off the UI thread; what it leads to runs
    				// back on the UI thread.
    				new HtspRequestTask(DialogAddrec.this).execute(obj);
		        }
		        catch(Exception ex) {ex.printStackTrace();}
            }
        });		
	
		return dlg;
	}
	
	@Override
	public void onClick(View v)
	{
		// Every click on one of the three buttons calls declencherPub before opening the matching
		// picker.
		MainActivity.declencherPub();
		if(v.getId()==R.id.buttonDate)
		{
			// Each picker opens on the current field values; its callback writes the choice back
			// and refreshes the labels. The time pickers use the 24-hour format.
			DatePickerDialog dlg=new DatePickerDialog(v.getContext(),this,
					y,m,d);
			dlg.show();
		}
		if(v.getId()==R.id.buttonTimeDeb)
		{
			TimePickerDialog dlg=new TimePickerDialog(v.getContext(),
				new TimePickerDialog.OnTimeSetListener()
				{
					@Override
					public void onTimeSet(TimePicker view,int hourOfDay,int minute)
					{
						hdeb=hourOfDay;
						mdeb=minute;
						appliquerDates();
					}
				},hdeb,mdeb,true);
			dlg.show();
		}
		if(v.getId()==R.id.buttonTimeFin)
		{
			TimePickerDialog dlg=new TimePickerDialog(v.getContext(),
				new TimePickerDialog.OnTimeSetListener()
				{
					@Override
					public void onTimeSet(TimePicker view,int hourOfDay,int minute)
					{
						hfin=hourOfDay;
						mfin=minute;
						appliquerDates();
					}
				},hfin,mfin,true);
			dlg.show();
		}
	}

	@Override
	public void onDateSet(DatePicker view,int year,int monthOfYear,
			int dayOfMonth) 
	{
		// monthOfYear is zero-based like Calendar.MONTH, so it is stored unchanged.
		y=year;
		m=monthOfYear;
		d=dayOfMonth;
		appliquerDates();
	}
	
}
