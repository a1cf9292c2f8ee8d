package com.ag44.zapette2;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import ie.macinnes.htsp.HtspMessage;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DialogFragmentRecordingProperties extends DialogFragment implements AdapterView.OnItemSelectedListener, View.OnClickListener, View.OnLongClickListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener
{
	public static DialogFragmentRecordingProperties dialogFragmentProperties;
	
	Enregistrement recording = null;
	int recordingid = -1;
	int timePickerUsed = 0;		//0=aucun, autres=id bouton 
	boolean bModified = false;	//true si modif horaire/prio/retention
	
	/**
	 * These formats are built from the activity's locale when the fragment is created, so
	 * MainActivity.activity must already be set.
	 */
	SimpleDateFormat sdfDateStart = new SimpleDateFormat("EEE dd/MM/yyyy",MainActivity.activity.getResources().getConfiguration().locale);
	SimpleDateFormat sdfJour = new SimpleDateFormat("EEEE dd/MM",MainActivity.activity.getResources().getConfiguration().locale);
	SimpleDateFormat sdfHeure = new SimpleDateFormat("HH:mm",MainActivity.activity.getResources().getConfiguration().locale);
	SimpleDateFormat sdfh = new SimpleDateFormat("HH",MainActivity.activity.getResources().getConfiguration().locale);
	SimpleDateFormat sdfm = new SimpleDateFormat("mm",MainActivity.activity.getResources().getConfiguration().locale);
	SimpleDateFormat sdfyear = new SimpleDateFormat("yyyy",MainActivity.activity.getResources().getConfiguration().locale);
	SimpleDateFormat sdfmonth = new SimpleDateFormat("M",MainActivity.activity.getResources().getConfiguration().locale);
	SimpleDateFormat sdfday = new SimpleDateFormat("d",MainActivity.activity.getResources().getConfiguration().locale);
	
	ImageButton btnDelete = null;		//Bouton Supprimer
	ImageButton btnPlay = null;			//Bouton visualiser
	ImageButton btnPlayTv = null;		//Bouton visualiser sur TV
	ImageButton btnRecord = null;		//Bouton arrêter rec en cours
	ImageButton btnAutorec = null;		//Bouton autorec
	ImageView ivStatus = null;			//icone statut
	Button btnHoraireStart = null;		//Bouton début horaire
	Button btnHoraireStop = null;		//Bouton fin
	Button btnHoraireDate = null;		//Bouton date
	int m_iDay=0,m_iMonth=0,m_iYear=0;
	int m_iDebH=0,m_iDebM=0,m_iFinH=0,m_iFinM=0;
	TextView tvSubtitle = null;			//Texte sous-titre
	ImageView ivLogo = null;			//Logo chaine
	ImageView ivAutorec = null;			//icone autorec de l'enregistrement
	ImageView ivTimer = null;			//icone timer de l'enregistrement
	TextView tvCategory = null;			//Texte catégorie
	TextView tvSeason = null;			//Saison/Episode
	TextView tvTitre = null;					//Titre enregistrement
	TextView tvDesc = null;				//Description
	TextView tvHoraire = null;			//Texte Horaire
	TextView tvDuree = null;			//Texte durée
	TextView tvSize = null;				//Texte taille
	TextView tvStatus = null;			//Texte statut
	TextView tvChaine = null;			//Texte chaine
	TextView tvOwner = null;			//Texte propriétaire
	LinearLayout llSize = null;			//Layout taille
	LinearLayout llDateEdit = null;		//Layout saisie date
	LinearLayout llPriority = null;		//Layout priorité
	LinearLayout llDVR = null;			//Layout dvr config
	RelativeLayout rlDate = null;		//Layout affichage date
	Spinner spiprio = null;				//Spinner priorité
	Spinner spiRetention = null;		//Spinner retention
	Spinner spinnerDVRConfig = null;	//Spinner DVR config
	int dvrConfigPos = 0;				//Position de départ du spinner dvr config
	PrioriteAdapter prioAdapter = null;				//adapter spinner prio
	RetentionAdapter retentionAdapter = null;		//adapter spinner retention
	DVRConfigAdapter dvrConfigAdapter = null;		//adapter spinner dvr config
	
	public DialogFragmentRecordingProperties()
	{
		// Each new instance replaces the static reference, so it always points to the dialog
		// created last, until that dialog is destroyed.
		dialogFragmentProperties = this;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// A dismissed dialog is not kept alive by the static reference.
		if (dialogFragmentProperties == this) dialogFragmentProperties = null;
	}
		
	public void setEnregistrement(Enregistrement Recording)
	{
		recording = Recording;
		recordingid = recording.id;
	}
	
	//Sauvegarder l'etat
	@Override  
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		// Only the id is saved. onCreateDialog looks the recording up again from it when the
		// dialog is rebuilt; otherwise setEnregistrement must have been called first.
		outState.putInt("recordingid", recordingid);
	}
		
	//////////////////////////////////////////////////////////////////////////////////
	//DIALOG FRAGMENT ONCREATEDIALOG
	//////////////////////////////////////////////////////////////////////////////////
	
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT);
		
		// A dialog rebuilt after a rotation has only the saved id, so the recording is read again.
		if (savedInstanceState != null)
		{
			recordingid = savedInstanceState.getInt("recordingid", recordingid);
			recording = Database.getRecordingFromId(recordingid);
		}
			
		//Charger le layout du dialog
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.dialog_recording_properties, null);
		
		//Début
		ivLogo = (ImageView)v.findViewById(R.id.imageViewProperties);
		ivAutorec = (ImageView)v.findViewById(R.id.ivAutorec);
		ivTimer = (ImageView)v.findViewById(R.id.ivTimer);
		ivStatus = (ImageView)v.findViewById(R.id.ivStatus);
		tvTitre = (TextView)v.findViewById(R.id.textViewPropTitre);
		tvChaine = (TextView)v.findViewById(R.id.textViewPropChaine);
		tvDesc = (TextView)v.findViewById(R.id.textViewPropDesc);
		tvHoraire = (TextView)v.findViewById(R.id.textViewPropHoraire);
		tvStatus = (TextView)v.findViewById(R.id.textViewPropStatus);
		tvSubtitle = (TextView)v.findViewById(R.id.textViewPropSubtitle);
		tvCategory = (TextView)v.findViewById(R.id.textViewPropCategory);
		tvSeason = (TextView)v.findViewById(R.id.textViewPropSeason);
		tvDuree = (TextView)v.findViewById(R.id.textViewPropDuree);
		tvSize = (TextView)v.findViewById(R.id.tvPropSize);
		tvOwner = (TextView)v.findViewById(R.id.tvOwner);
		btnPlay = (ImageButton)v.findViewById(R.id.imageButtonPropPlay);
		btnPlayTv = (ImageButton)v.findViewById(R.id.imageButtonPropPlayTv);
		btnRecord = (ImageButton)v.findViewById(R.id.imageButtonPropRecord);
		btnAutorec = (ImageButton)v.findViewById(R.id.imageButtonPropAutorec);
		btnDelete = (ImageButton)v.findViewById(R.id.imageButtonPropDelete);
		spiprio =  (Spinner) v.findViewById(R.id.spinnerPriorite);
		llSize = (LinearLayout) v.findViewById(R.id.llSize);
		llDateEdit = (LinearLayout) v.findViewById(R.id.llDateEdit);
		llPriority = (LinearLayout) v.findViewById(R.id.llPriority);
		llDVR = (LinearLayout) v.findViewById(R.id.llDVR);
		rlDate = (RelativeLayout) v.findViewById(R.id.RelativeLayoutDate);
		spiRetention = (Spinner) v.findViewById(R.id.spinnerRetention);
		retentionAdapter = new RetentionAdapter();
		spiRetention.setAdapter(retentionAdapter);
		spinnerDVRConfig = (Spinner) v.findViewById(R.id.spinnerDVRConfig);
		dvrConfigAdapter = new DVRConfigAdapter();
		spinnerDVRConfig.setAdapter(dvrConfigAdapter);
		
		//Layout horaire
		btnHoraireStart = (Button) v.findViewById(R.id.buttonPropHoraireStart);
		btnHoraireStop = (Button) v.findViewById(R.id.buttonPropHoraireStop);
		btnHoraireDate = (Button) v.findViewById(R.id.buttonPropHoraireDate);
		btnHoraireStart.setOnClickListener(this);
		btnHoraireStop.setOnClickListener(this);
		btnHoraireDate.setOnClickListener(this);
		
		//Horaires de l'enregistrement
		Calendar start = Calendar.getInstance(); start.setTimeInMillis(recording.start*1000);
		Calendar stop = Calendar.getInstance(); stop.setTimeInMillis(recording.stop*1000);
		btnHoraireDate.setText(sdfDateStart.format(start.getTime()));
		m_iDay = start.get(Calendar.DAY_OF_MONTH);
		// MONTH is zero-based, which is the value DatePickerDialog and Calendar.set expect.
		m_iMonth = start.get(Calendar.MONTH);
		m_iYear = start.get(Calendar.YEAR);
		m_iDebH = start.get(Calendar.HOUR_OF_DAY);
		m_iDebM = start.get(Calendar.MINUTE);
		m_iFinH = stop.get(Calendar.HOUR_OF_DAY);
		m_iFinM = stop.get(Calendar.MINUTE);
		
		prioAdapter = new PrioriteAdapter();
		spiprio.setAdapter(prioAdapter);

		//Click & longclick listeners
		ivLogo.setOnClickListener(this);
		tvChaine.setOnClickListener(this);
		btnPlay.setOnClickListener(this);
		btnPlay.setOnLongClickListener(this);
		btnRecord.setOnClickListener(this);
		btnAutorec.setOnClickListener(this);
		btnDelete.setOnClickListener(this);
		btnDelete.setOnLongClickListener(this);
		// The initial selections are made before the listeners are attached just below, so
		// they are not reported as user edits.
		spiprio.setSelection(recording.pri,false);
		spiRetention.setSelection(retentionAdapter.removalToIndex(recording.retention),false);
		spiprio.setOnItemSelectedListener(this);
		spiRetention.setOnItemSelectedListener(this);
		
		//Si enregistrement en cours, désactiver la config DVR
		if (recording.isRunning()) spinnerDVRConfig.setEnabled(false);
		else spinnerDVRConfig.setEnabled(true);
		
		//Select DVR config
		for (int i=0;i<dvrConfigAdapter.getCount();i++)
			if (((DVRConfig)dvrConfigAdapter.getItem(i)).uuid.equals(recording.config_name))
			{
				spinnerDVRConfig.setSelection(i);
				dvrConfigPos = i;
				break;
			}
		
		// Opening this dialog clears the EPG selection in the programme view.
		ProgrammesView.programmesView.epgSelected = null;
		ProgrammesView.programmesView.refresh();
		
		//Instancier le builder
		builder.setView(v).setPositiveButton("OK", new DialogInterface.OnClickListener() 
		{
           public void onClick(DialogInterface dialog, int id) 
           {
        	// When verifierPaid() is false, OK closes the dialog without saving anything.
        	if (MainActivity.verifierPaid() == false) return;
        	   
        	boolean bUpdate = false;
 			
 			//Check si changement de propriétés (date/horaire/prio/retention/config DVR)
 			if (recording.pri != spiprio.getSelectedItemPosition()) bUpdate = true;
 			Calendar tdeb = Calendar.getInstance();
 			// The stop is built on the same day as the start. The move to the next day is done
 			// only after the change checks.
 			tdeb.set(Calendar.YEAR,m_iYear);  tdeb.set(Calendar.MONTH,m_iMonth);  tdeb.set(Calendar.DAY_OF_MONTH,m_iDay); 
 			tdeb.set(Calendar.HOUR_OF_DAY,m_iDebH);  tdeb.set(Calendar.MINUTE,m_iDebM);
 			tdeb.set(Calendar.SECOND,0); tdeb.set(Calendar.MILLISECOND,0);
 			// tdeb is rebuilt with seconds and milliseconds set to zero, while
 			// recording.start*1000 keeps any seconds, so a start that is not on a whole minute
 			// counts as changed here.
 			if (tdeb.getTimeInMillis() != recording.start*1000) bUpdate=true;
 			Database.log("SAVEREC TDEB="+tdeb.getTimeInMillis()+"  recording.start="+recording.start);
 			Calendar tfin = Calendar.getInstance();
 			tfin.set(Calendar.YEAR,m_iYear);  tfin.set(Calendar.MONTH,m_iMonth);  tfin.set(Calendar.DAY_OF_MONTH,m_iDay); 
 			tfin.set(Calendar.HOUR_OF_DAY,m_iFinH);  tfin.set(Calendar.MINUTE,m_iFinM);
 			tfin.set(Calendar.SECOND,0); tfin.set(Calendar.MILLISECOND,0);
 			if (tfin.getTimeInMillis() != recording.stop*1000) bUpdate=true;
 			Database.log("SAVEREC TFIN="+tfin.getTimeInMillis()+"  recording.end="+recording.stop);
 			// The retention is kept as a number of days and sent to tvheadend as "removal".
 			int retention = ((RetentionItem)spiRetention.getSelectedItem()).getNbJours();
 			if (retention != recording.retention) bUpdate=true;
 			// The DVR config is sent by its uuid, as configName, once the user picked another one.
 			DVRConfig dvrConfig = (DVRConfig)spinnerDVRConfig.getSelectedItem();
 			boolean bConfigChoisie = dvrConfig != null && spinnerDVRConfig.getSelectedItemPosition() != dvrConfigPos;
 			if (bConfigChoisie) bUpdate=true;
 			
 			//Si modifié, appliquer les modifs 
 			if (bUpdate)
 			{
 				//Si début>fin, passer au lendemain (par exemple 23:30-00:50)
	 			if (tfin.before(tdeb))
	 			{
	 				// Start and stop share the date picked for the start, so a stop earlier than
	 				// the start is moved to the next day. For example, 23:30 to 00:50 on the 10th
	 				// becomes a stop at 00:50 on the 11th.
	 				Calendar tfind = Calendar.getInstance(); tfind.setTime(tfin.getTime()); tfind.add(Calendar.DAY_OF_MONTH, 1); 
	 				tfin.setTime(tfind.getTime());
	 			}
 			
				// These are stored back in seconds, the same unit as the start and stop that
				// onCreateDialog reads.
				recording.start = tdeb.getTimeInMillis()/1000;
				recording.stop = tfin.getTimeInMillis()/1000;
				recording.pri = spiprio.getSelectedItemPosition();
				recording.retention = retention;
				if (bConfigChoisie) recording.config_name = dvrConfig.uuid;
				
				//Envoyer les modifs à tvheadend
				try
				{
					HtspMessage htspMessage = new HtspMessage();
					htspMessage.put("method", "updateDvrEntry");
					htspMessage.put("id", recording.id);
					htspMessage.put("start", recording.start);
					htspMessage.put("stop", recording.stop);
					htspMessage.put("priority", recording.pri);
					htspMessage.put("removal", recording.retention);
					if (bConfigChoisie) htspMessage.put("configName", recording.config_name);
					// A failure to send is printed and ignored. In both cases the finally block
					// reloads the recording from Database.
					ThreadDownloadEPG.mSimpleHtspConnection.sendMessage(htspMessage);
				}
				catch (Exception e) {e.printStackTrace();}
				finally {refresh();}
 			}
           }
       })
       .setNegativeButton(R.string.dlg_cancel, new DialogInterface.OnClickListener() 
       {
           public void onClick(DialogInterface dialog, int id) 
           {
               // Cancel discards any picker and spinner edits, since they only live in this
               // fragment's fields.
               getDialog().cancel();
           }
       });
		
       //Afficher les infos sur l'enregistrement
       refresh();
       // refresh() selects the spinner items again, so bModified is cleared after it so that the
       // dialog opens as unedited.
       bModified = false;
       
       //Afficher le dialog
       return builder.create(); 
	}
	
    /////////////////////////////////////////////////////////////////////////////////////////
  	//REFRESH()=Actualiser/Afficher les infos sur l'enregistrement
  	/////////////////////////////////////////////////////////////////////////////////////
    public void refresh()
    {
    	Database.log("PROP refresh() recordingid="+recordingid);
    	
    	// The recording is always reloaded by id, so the field is replaced on every refresh. If
    	// the id is no longer in Database, for example after a delete, the dialog closes.
    	recording = Database.getRecordingFromId(recordingid);
    	if (recording == null)
    	{
    		try
    		{
    			dismiss();
    			return;
    		}catch (Exception e) {Database.err(e); return;}
    	}
    	Chaine chaine = Database.getChannelFromId(recording.channel);
    	
		// A completed recording shows a fixed date. A waiting or running one shows the editable
		// date and times.
		llDateEdit.setVisibility(recording.isCompleted() ? View.GONE : View.VISIBLE);	//Si rec en attente ou en cours, afficher layout edit date
		rlDate.setVisibility(recording.isCompleted() ? View.VISIBLE : View.GONE);		//Si rec terminé, afficher layout date
		// The DVR config row is hidden when exactly one config exists.
		llDVR.setVisibility(Database.tabDVRConfigs.size() == 1 ? View.GONE : View.VISIBLE);	//Affichage DVR ?
		
		// The priority can only be changed while the recording is still waiting.
		if (recording.isCompleted() || recording.isRecording()) spiprio.setEnabled(false);
		else spiprio.setEnabled(true);
		
		ivLogo.setVisibility(View.GONE);
		tvChaine.setVisibility(View.VISIBLE);
		tvChaine.setText("?");
		
		//Chaine
		if (chaine != null) 
		{
			tvChaine.setText(chaine.getLibelleAvecNumero());
			if (chaine.bmpLogo == null) ivLogo.setVisibility(View.GONE);
			else
			{
				ivLogo.setVisibility(View.VISIBLE);
				if (ivLogo != null) ivLogo.setImageBitmap(chaine.bmpLogo);
			}
		}
    	
	  	ivStatus.setImageResource(R.drawable.vide5);
	  	ivStatus.setImageResource(recording.getStatusIcone());
	  	tvStatus.setText(recording.getStatusLibelle());
		
		//Status recording
		if (recording.status.equals("recording") && recording.error.equals(""))
		{
			//Animation recording
			ivStatus.setImageDrawable(null);
			// The animation is drawn as the background, and the image is cleared so it does not
			// cover it. ic_bouton_rec must be an animation list, or the cast below fails.
			ivStatus.setBackgroundResource(R.drawable.ic_bouton_rec);
			ivStatus.setScaleType(ImageView.ScaleType.FIT_CENTER);
			AnimationDrawable anim = (AnimationDrawable)ivStatus.getBackground();
			anim.start();
		}
		//Description
		Database.afficherHtml(tvDesc,recording.getDescription());
		//Titre/sous-titre
		tvTitre.setText(recording.title);
		tvSubtitle.setText(recording.subtitle);
		//Icone autorec
		ivAutorec.setVisibility(recording.autorec.equals("") ? View.GONE : View.VISIBLE);
		ivAutorec.setOnClickListener(this);
		ivTimer.setVisibility(recording.timerec.equals("") ? View.GONE : View.VISIBLE);
		ivTimer.setOnClickListener(this);
		//bouton arrêter rec si rec en cours
		btnRecord.setVisibility(recording.isRunning() ? View.VISIBLE : View.GONE);
		btnAutorec.setVisibility(View.GONE);

		//Bouton supprimer
		btnDelete.setVisibility(recording.isSupprimable() ? View.VISIBLE : View.GONE);

		//Sous-titre
		if (recording.subtitle.equals("")) tvSubtitle.setVisibility(View.GONE);
		else tvSubtitle.setVisibility(View.VISIBLE);

		//Catégorie
		String categ = recording.getCategoriesLib();
		tvCategory.setText(categ);
		tvCategory.setVisibility(categ.equals("") ? View.GONE : View.VISIBLE);
		
		//Saison/episode
		tvSeason.setText(recording.getSaisonEpisodeLib());
		tvSeason.setVisibility(recording.getSaisonEpisodeLib().equals("") ? View.GONE : View.VISIBLE);
		
		//Bouton visualiser
		boolean bVisible = false;
		// Play is offered when data has been written or while the recording is still running.
		if (recording.dataSize > 0) bVisible = true;
		else if (recording.isRecording()) bVisible = true;
		btnPlay.setVisibility(bVisible ? View.VISIBLE : View.GONE);
		btnPlayTv.setVisibility(View.GONE);
		
		// cal is reused for four values, and the last one set is recording.start. So the day label
		// further down shows the scheduled start date, next to the real start and stop times.
		Calendar cal = Calendar.getInstance(); cal.setTimeInMillis(recording.stop_real*1000); 
		String sHeureStopReal = sdfHeure.format(cal.getTime());
		cal.setTimeInMillis(recording.start_real*1000); 
		String sHeureStartReal = sdfHeure.format(cal.getTime());
		cal.setTimeInMillis(recording.stop*1000); 
		String sHeureStop = sdfHeure.format(cal.getTime());
		cal.setTimeInMillis(recording.start*1000); 
		String sHeureStart = sdfHeure.format(cal.getTime());
		if (recording.dataSize > 0)
		{
			String sLib = Database.formaterPoid(recording.dataSize);
			tvSize.setText(sLib);
			llSize.setVisibility(View.VISIBLE);
		}
		else llSize.setVisibility(View.GONE);
		tvHoraire.setText(Database.capitalize(sdfJour.format(cal.getTime())) + "  " + sHeureStartReal + " → " + sHeureStopReal);
		// duration is in seconds and the division drops the remainder, so 5430 shows as "90 min".
		tvDuree.setText((recording.duration/60) + " min");
		tvOwner.setText(recording.creator);
		
		//Infos modifiables
		if (bModified == false)
		{
			btnHoraireStart.setText(sHeureStart);
			btnHoraireStop.setText(sHeureStop);
			spiprio.setSelection(recording.pri,false);
			spiRetention.setSelection(retentionAdapter.removalToIndex(recording.retention),false);
			bModified = false;
		}
		
		//Styles 
		tvTitre.setTypeface(tvTitre.getTypeface(), Typeface.BOLD);
		tvSubtitle.setTypeface(tvSubtitle.getTypeface(), Typeface.ITALIC);
	}
  	  	
    ///////////////////////////////////////////////////////////////////////////////////
    //CLICK EVENTS
    ////////////////////////////////////////////////////////////////////////////////////
    public void onClick(View v) 
    {
    	// These checks are separate ifs, but each view has one id, so at most one branch runs.
    	// Only the play buttons return before the verifierPaid() call below.
    	if (v.getId() == R.id.ivAutorec)
		{
			Autorec autorec = Database.getAutorecFromId(recording.autorec);
			if (autorec == null) return;
			DialogFragmentAutorec dialogFragment = new DialogFragmentAutorec();
			dialogFragment.setAutorec(autorec);  
			dialogFragment.show(MainActivity.activity.getSupportFragmentManager(), "missiles");
		}
    	
    	if (v.getId() == R.id.ivTimer)
		{
			TimeSchedule timeschedule = Database.getTimeScheduleFromId(recording.timerec);
			if (timeschedule == null) return;
			DialogFragmentTimeSchedule dialogFragment = new DialogFragmentTimeSchedule();
			dialogFragment.setTimeSchedule(timeschedule);  
			dialogFragment.show(MainActivity.activity.getSupportFragmentManager(), "missiles");
		}
		// Clic sur l'image ou le textview titre chaine => visualiser infos chaine
    	if (v.getId() == R.id.imageViewProperties || v.getId() == R.id.textViewPropChaine)
    	{
			try 
			{
				TvController.controller.visualiserInfosChaine(recording.channel);
			} 
			catch (Exception e) {}
    	}
    	
    	//Bouton modifier date
    	if (v.getId() == R.id.buttonPropHoraireDate)
		{
			// onDateSet does not read timePickerUsed, so this value only matters for the next
			// onTimeSet.
			timePickerUsed = R.id.buttonPropHoraireStart;
			try
			{
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(recording.start*1000);
				int year = Integer.parseInt(sdfyear.format(cal.getTime()));
				cal.setTimeInMillis(recording.start*1000);
				int month = Integer.parseInt(sdfmonth.format(cal.getTime()))-1;
				cal.setTimeInMillis(recording.start*1000);
				int day = Integer.parseInt(sdfday.format(cal.getTime()));
			}catch (Exception e) {}
			
			// The picker opens on the last chosen date held in the m_i fields, not on
			// recording.start.
			DatePickerDialog dateDialog = new DatePickerDialog(v.getContext(), this, m_iYear, m_iMonth, m_iDay);
			dateDialog.setTitle(getString(R.string.recording_date_start));
			dateDialog.show();
		}
    	
    	//Bouton modifier debut
		if (v.getId() == R.id.buttonPropHoraireStart)
		{
			timePickerUsed = R.id.buttonPropHoraireStart;
			
			TimePickerDialog timeDialog = new TimePickerDialog(v.getContext(), this, m_iDebH, m_iDebM, true);
			timeDialog.setTitle(getString(R.string.approximative_time));
			timeDialog.show();
		}
		//Bouton modifier fin
		if (v.getId() == R.id.buttonPropHoraireStop)
		{
			timePickerUsed = R.id.buttonPropHoraireStop;
			
			TimePickerDialog timeDialog = new TimePickerDialog(v.getContext(), this, m_iFinH, m_iFinM, true);
			timeDialog.setTitle(getString(R.string.approximative_time));
			timeDialog.show();
		}
    	
		//Bouton visualiser enregistrement
		if (v.getId() == R.id.imageButtonPropPlay)
		{
			Database.vibrate();
			TvController.controller.visualiserRecording(recording);
			return;
		}
		
		//Bouton visualiser enregistrement sur TV
		if (v.getId() == R.id.imageButtonPropPlayTv)
		{
			Database.vibrate();
			TvController.controller.visualiserRecordingSurTV(recording.id,"0");
			return;
		}
		
		//Bouton arreter recording (si REC en cours)
		MainActivity.declencherPub();
		if (v.getId() == R.id.imageButtonPropRecord)
		{
			Database.vibrate();
			if (recording.status.equals("recording") && MainActivity.verifierPaid())
				TvController.controller.arreterRecord(recording.id);
		}
		
		//Bouton supp => toast
		if (v.getId() == R.id.imageButtonPropDelete) Toast.makeText(getActivity(), getString(R.string.delete_long_click), Toast.LENGTH_SHORT).show();
    }
    
    ///////////////////////////////////////////////////////////////////////////////////
    //LONGCLICK EVENTS
    ////////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onLongClick(View view) 
	{
		MainActivity.declencherPub();
		
		// Effacer l'enregistrement
		if (view.getId() == R.id.imageButtonPropDelete && MainActivity.verifierPaid()) 
		{
			TvController.controller.annulerRecord(recording.id);
			Database.vibrate();
			// After the cancel, refresh() reloads by id and closes the dialog if the recording is
			// gone.
			refresh();
			return true;
		}
		
		//Visualiser le programme sur la TV
		if (view.getId() == R.id.imageButtonPropPlay) 
		{
			Database.vibrate();
			TvController.controller.visualiserRecordingSurTV(recording.id,"0");
			return true;
		}
		
		//Ne rien faire
		return false;
	}
    
    ///////////////////////////////////////////////////////////////////////////////////
    //TIME PICKER DIALOG EVENTS
  	////////////////////////////////////////////////////////////////////////////////////
      
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
	{
		// timePickerUsed decides which time the result goes to. 0 matches neither branch, so no
		// time is changed.
		if (timePickerUsed == R.id.buttonPropHoraireStart)
		{
			// The "00" pattern pads each part to two digits, so 7 and 5 give "07:05".
			String s = new DecimalFormat("00").format(hourOfDay)+":"+new DecimalFormat("00").format(minute);
			btnHoraireStart.setText(s);
			
			m_iDebH = hourOfDay;
			m_iDebM = minute;
		}
		
		if (timePickerUsed == R.id.buttonPropHoraireStop)
		{
			String s = new DecimalFormat("00").format(hourOfDay)+":"+new DecimalFormat("00").format(minute);
			btnHoraireStop.setText(s);
			
			m_iFinH = hourOfDay;
			m_iFinM = minute;
		}
		
		// bModified is set even when neither branch matched.
		bModified = true;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////
	//DATEPICKERDIALOG()
	////////////////////////////////////////////////////////////////////////////////////////
	public void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
	{
		Calendar calendar = Calendar.getInstance();
	    calendar.set(Calendar.YEAR, year);
	    calendar.set(Calendar.MONTH, month);
	    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

	    btnHoraireDate.setText(sdfDateStart.format(calendar.getTime()));
	 
	    m_iDay = dayOfMonth;
	    m_iMonth = month;
	    m_iYear = year;
	    bModified = true;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////
  	//SPINNER SELECTED
  	/////////////////////////////////////////////////////////////////////////////////////////
  	
  	@Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
  	{
  	  // Only the priority and retention spinners use this listener. The DVR config spinner has no
  	  // listener: OK compares its choice with the saved one itself.
  	  bModified = true;
    }

  	@Override
    public void onNothingSelected(AdapterView<?> parent) 
  	{
  	  bModified = true;
  	}
  	
}
