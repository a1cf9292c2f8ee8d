/*
 * Shows a non-cancelable progress dialog during the first sync with a server, with running counts
 * of autorecs, timerecs, channels, recordings and EPG entries held in Database. Sync code reaches
 * it through the static dialogFragmentInitialSync, which the constructor sets. refresh() posts the
 * current counts to the UI thread and does nothing until onCreateDialog has found the views.
 * setInitialSyncComplete() marks the EPG load as finished, reveals the button, updates the label
 * and dismisses the dialog.
 */
package com.ag44.zapette2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class DialogInitialSync extends DialogFragment implements View.OnClickListener {

	private TextView tvInitLoadLabel = null;
	private TextView tvInitSyncAutorec = null;
	private TextView tvInitSyncTimerec = null;
	private TextView tvInitSyncChaine = null;
	private TextView tvInitSyncRec = null;
	private TextView tvInitSyncEpg = null;
	private TextView tvInitSyncAd = null;

	private ImageView ivAnim = null;
	private Button btnAd = null;

	/**
	 * Set by setInitialSyncComplete and read by setEtatBoutonOK; onStart clears it, so a
	 * completion signalled before the dialog starts is cleared.
	 */
	private boolean bEPGLoadFinished = false;

	public static DialogInitialSync	dialogFragmentInitialSync = null;

	public DialogInitialSync()
	{
		super();
		dialogFragmentInitialSync = this;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		bEPGLoadFinished = false;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);

		LayoutInflater inflater = this.getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_initial_sync, null);

		
		
		tvInitLoadLabel = view.findViewById(R.id.tvInitLoadLabel);
		tvInitSyncAutorec = view.findViewById(R.id.tvInitSyncAutorec);
		tvInitSyncTimerec = view.findViewById(R.id.tvInitSyncTimerec);
		tvInitSyncChaine = view.findViewById(R.id.tvInitSyncChaine);
		tvInitSyncRec = view.findViewById(R.id.tvInitSyncRec);
		tvInitSyncEpg = view.findViewById(R.id.tvInitSyncEpg);
		ivAnim = view.findViewById(R.id.ivAnim);
		btnAd = view.findViewById(R.id.btnAd);

		// Appends the server's getLibelle() to the label, in parentheses, when a current server is
		// set.
		if( Database.currentServer != null )
		{
			TextView tv = view.findViewById(R.id.tvInitLoadLabel);
			tv.setText( tv.getText().toString() + " (" + Database.currentServer.getLibelle() + ")");
		}


		// The button stays hidden and disabled until setEtatBoutonOK finds the EPG load finished;
		// clicking it dismisses the dialog.
		btnAd.setVisibility(View.GONE);
		btnAd.setEnabled(false);
		btnAd.setOnClickListener(this);

		// Glide shows the loader drawable in ivAnim and caches its source data on disk.
		Glide
			.with(getContext())
			.load(R.drawable.loader_rond_64)
			.diskCacheStrategy(DiskCacheStrategy.DATA )
			.into(ivAnim);


		builder.setView(view);
		// Cancel is blocked at three levels: builder, dialog and fragment. DialogFragment applies
		// its own cancelable flag to its dialog, so the last call is needed for back presses not
		// to close it.
		builder.setCancelable(false);

		AlertDialog adl = builder.create();
		adl.setCanceledOnTouchOutside(false);
		adl.setCancelable(false);
		
		DialogInitialSync.this.setCancelable(false);
		
		return adl;
	}
	
	/**
	 * Reveals the button in green only once the EPG load is finished; the null check covers calls
	 * made before onCreateDialog.
	 */
	private void setEtatBoutonOK()
	{
		if( bEPGLoadFinished && btnAd!=null)
		{
			btnAd.setEnabled(true);
			btnAd.setVisibility(View.VISIBLE);
			btnAd.setBackgroundColor(Color.rgb(0,160,0));
			btnAd.setTextColor(Color.WHITE);
			btnAd.invalidate();
		}
	}

	public void setAdLoadComplete( boolean bOK )
	{
		// The layout has no view for the ad status, so tvInitSyncAd stays null.
		if( tvInitSyncAd!=null)
			tvInitSyncAd.setText( bOK ? "OK" : "ERR");
		setEtatBoutonOK();
	}

	public void setInitialSyncComplete()
	{
		// The flag is set on the calling thread, while the view changes are posted to the UI
		// thread, the only thread allowed to touch views.
		bEPGLoadFinished = true;

		MainActivity.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try
				{
					setEtatBoutonOK();

					if( tvInitLoadLabel!=null)
						tvInitLoadLabel.setText(MainActivity.activity.getString(R.string.init_message_done));
					// Dismisses the instance held in the static field, so the label and button
					// change just before the dialog closes.
					if( dialogFragmentInitialSync != null )
						dialogFragmentInitialSync.dismiss();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}


	public static void refresh()
	{
		MainActivity.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Updates are skipped until onCreateDialog has found the views. The recordings
				// count adds finished and upcoming entries, so 3 finished and 2 upcoming show 5.
				if( dialogFragmentInitialSync != null && dialogFragmentInitialSync.tvInitSyncAutorec != null)
				{
					try
					{
						dialogFragmentInitialSync.tvInitSyncAutorec.setText(Database.tabAutorec.size() + "");
						dialogFragmentInitialSync.tvInitSyncChaine.setText(Database.tabChainesFull.size() + "");
						dialogFragmentInitialSync.tvInitSyncEpg.setText(Database.tabEPG.size() + "");
						dialogFragmentInitialSync.tvInitSyncTimerec.setText(Database.tabTimeSchedule.size() + "");
						dialogFragmentInitialSync.tvInitSyncRec.setText((Database.tabEnregistrementsFinished.size()+Database.tabUpcoming.size()) + "");
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	public void onClick(View view) {
		this.dismiss();
	}
}
