/*
 * Builds list rows for the recordings in Database.tabUpcoming and reuses a recycled row when one
 * is supplied. Each row shows the priority, the title with an error suffix, start and stop hours,
 * a day label, the size or subtitle, season and episode, and the channel logo or name. It also
 * shows icons for the rule that created the recording and for its status. The channel is found by
 * scanning Database.tabChainesFull on every getView call.
 */
package com.ag44.zapette2;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UpcomingAdapter  extends BaseAdapter {

	@Override
	public int getCount() {
		return Database.tabUpcoming.size();
	}

	@Override
	public Object getItem(int position) {
		if (position>=getCount()) return null;
		return Database.tabUpcoming.get(position);
	}

	@Override
	public long getItemId(int position) {
		if (position>=getCount()) return 0;
		// Unlike the schedule adapter, the row id is the recording's own id, and 0 for a position
		// past the end.
		Enregistrement p=(Enregistrement) getItem(position);
		if (p!=null)
			return p.id;
		return 0;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		String  formatdate = "EEE dd/MM";
		// Both date formatters use the device locale, so the short day name in "EEE dd/MM" follows
		// the user's language.
		SimpleDateFormat sdfhour = new SimpleDateFormat("HH:mm", parent.getResources().getConfiguration().locale);
		final Enregistrement p = (Enregistrement) getItem(position);

		View v = convertView;
		TextView textViewProgch2, textViewProgname, tvSize, textViewJour, tvStart, tvSaison;
		ImageView logo, recordimg,autorecimg;
		RelativeLayout rltvChaine, rlnologo;
		PriorityView viewprio;

		if (v == null) {
			LayoutInflater vi;
			vi = LayoutInflater.from(parent.getContext());


			v = vi.inflate(R.layout.ligne_recording_upcoming, null);

		}

		if (p != null) {
			Shader shader;
			Paint paint= new Paint();
			shader=new LinearGradient(0, 0, v.getWidth(), v.getHeight(), Color.LTGRAY, Color.WHITE, Shader.TileMode.MIRROR);
			paint.setShader(shader);

			Configuration config = parent.getContext().getResources().getConfiguration();
			SimpleDateFormat sdf;
			sdf = new SimpleDateFormat(formatdate, config.locale);

			textViewProgch2 = (TextView) v.findViewById(R.id.textViewProgChaine2);
			textViewProgname = (TextView) v.findViewById(R.id.textViewTitre);

			tvStart = (TextView) v.findViewById(R.id.textViewHeure);

			logo = (ImageView) v.findViewById(R.id.imageViewLogo);
			recordimg=(ImageView) v.findViewById(R.id.imageRecord);
			autorecimg=(ImageView) v.findViewById(R.id.imageAutorec);


			tvSize=(TextView) v.findViewById(R.id.textViewTitre2);
			tvSaison=(TextView) v.findViewById(R.id.textViewSeason);
			textViewJour=(TextView) v.findViewById(R.id.textViewHeure2);


			rltvChaine = (RelativeLayout) v.findViewById(R.id.rlTvChaine);
			rlnologo = (RelativeLayout) v.findViewById(R.id.rlLogoChaine);
			viewprio = (PriorityView) v.findViewById(R.id.viewPrio);

			
			int prio=p.calculerPriorite();
			viewprio.setPriority(prio);

			
			textViewProgname.setTextColor(Color.BLACK);
			tvStart.setTextColor(Color.BLACK);
			tvSize.setTextColor(Color.BLACK);
			textViewJour.setTextColor(Color.BLACK);


			// The size or subtitle line is shown in dark gray, overriding the black set just
			// before.
			tvSize.setTextColor(Color.DKGRAY);


				if (!p.autorec.equals("")) {
					autorecimg.setImageResource(R.drawable.label_rec_autorec);
				}
				// This check runs after the autorec check, so a recording with both an autorec and
				// a timer reference shows the timer label. The icon is hidden only when both
				// references are empty.
				if (!p.timerec.equals("")) {
					autorecimg.setImageResource(R.drawable.label_rec_timer);
				}
				autorecimg.setVisibility((p.autorec.equals("")&&(p.timerec.equals("")))?View.GONE:View.VISIBLE);

				String error="";

				if (!p.status.equals("")) {
				// Only the two error states add a translated suffix in brackets after the title.
				if  (p.status.equals("completedError")||p.status.equals("recordingError")) {
					error = " [" + Database.translate(p.status)+ "]";
				}
			}

			textViewProgname.setText(p.title + error);

			tvStart.setText("");
			// Start and stop are in seconds; the long constant makes the multiplication long
			// before the Date is built, so large values do not overflow int arithmetic.
			Date debut = new Date(p.start * 1000L);
			Date fin=new Date(p.stop* 1000L);


			long poid = p.dataSize;
			String poids = "";
			if (poid > 0) {
				poids = Database.formaterPoid(poid);
			}


			tvStart.setText(sdfhour.format(debut)+"→"+sdfhour.format(fin));


			// A known size (dataSize above 0) takes this line. Otherwise the subtitle is shown
			// after two spaces, and the line is hidden when the subtitle is empty too.
			if (poids.equals("")) {
				tvSize.setText("  "+p.subtitle);
				tvSize.setVisibility((p.subtitle.equals("")?View.GONE:View.VISIBLE));
			} else {

				tvSize.setVisibility(View.VISIBLE);
				tvSize.setText(poids);
			}


			if (p.getSaisonEpisodeLib().equals(""))
			{
				tvSaison.setVisibility(View.GONE);
			}
			else
			{
				tvSaison.setVisibility(View.VISIBLE);
				tvSaison.setText(p.getSaisonEpisodeLib());
			}

			textViewJour.setText(Database.capitalize(sdf.format(debut)));
			// The day label's text and background colours come from Database for that date.
			textViewJour.setTextColor(Database.getDayTextColor(debut));
			textViewJour.setBackgroundColor(Database.getDayBackgroundColor(debut));

			logo.setImageResource(R.drawable.vide100);

			int channel= p.channel;
			if (channel > 0) {

				// As in the schedule rows, the scan does not stop at a match. A logo bitmap shows
				// the logo block; otherwise the channel name replaces it.
				for (int i = 0; i < Database.tabChainesFull.size(); i++) {
					Chaine ch = Database.tabChainesFull.get(i);
					if (ch.chid == channel) {
						if (ch.bmpLogo != null) {
							logo.setImageBitmap(ch.bmpLogo);
							rlnologo.setVisibility(View.VISIBLE);
							rltvChaine.setVisibility(View.GONE);
						} else {

							logo.setImageBitmap(null);
							textViewProgch2.setText(ch.channelName);

							rlnologo.setVisibility(View.GONE);
							rltvChaine.setVisibility(View.VISIBLE);
						}


					}
				}

			}
			recordimg.setVisibility(View.GONE);
			String status = p.status;
			// Any non-empty status shows the status icon; the checks below choose its image for
			// completed, scheduled, recording and the two error states.
			if (!status.equals("")) {
				recordimg.setVisibility(View.VISIBLE);
			}

			if (status.equals("completed"))
				recordimg.setImageResource(R.drawable.recordings_finished);
			if (status.equals("scheduled"))
				recordimg.setImageResource(R.drawable.hourglass);
			if (status.equals("recording"))
				recordimg.setImageResource(R.drawable.recording);
			if (status.equals("recordingError")|| status.equals("completedError"))
				recordimg.setImageResource(R.drawable.recordings_error);


		}

		return v;

	}
}
