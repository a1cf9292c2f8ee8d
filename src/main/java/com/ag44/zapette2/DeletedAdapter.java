/*
 * Feeds a list view with the records in the shared static list Database.tabEnregistrementsDeleted,
 * one row per record. Count, item and id are read from that list on each call, so changes to it
 * show once the list is redrawn. getView fills a recycled or freshly inflated ligne_recording row
 * with the title, plot, times, day label, status and the channel logo or name found in
 * Database.tabChainesFull.
 */
package com.ag44.zapette2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DeletedAdapter extends BaseAdapter {

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public int getCount()
	{
		return Database.tabEnregistrementsDeleted.size();
	}
	
	@Override
	public Object getItem(int position) 
	{
		// A position at or past the end yields null instead of an exception, and getView then
		// returns the row unfilled.
		if(position>=getCount()) return null;
		return Database.tabEnregistrementsDeleted.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// The id is the record's own id, not its position, and 0 past the end or for a null entry.
		if(position>=getCount()) return 0;

		Enregistrement c=(Enregistrement)getItem(position);
		if(c!=null) return c.id;
		return 0;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// Both formatters follow the locale of the parent's resources and are rebuilt on every
		// call.
		SimpleDateFormat sdjj=new SimpleDateFormat("EEE dd/MM",parent.getResources().getConfiguration().locale);
		SimpleDateFormat sdhmm=new SimpleDateFormat("HH:mm",parent.getResources().getConfiguration().locale);
		Enregistrement r=(Enregistrement)getItem(position);

		// A recycled row still holds the previous record's state, which is why each colour, text
		// and visibility below is set again every time.
		if(convertView==null)
		{
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.ligne_recording, null); 
		}

		if(r==null) return convertView;
		
		TextView textViewChaineLine2=(TextView)convertView.findViewById(R.id.textViewProgChaine2);
		TextView textViewTitre=(TextView)convertView.findViewById(R.id.textViewTitre);
		TextView textViewErrors=(TextView)convertView.findViewById(R.id.textViewErrors);
		TextView textViewHeure=(TextView)convertView.findViewById(R.id.textViewHeure);
		ImageView imageViewLogo=(ImageView)convertView.findViewById(R.id.imageViewLogo);
		ImageView imageViewRecord=(ImageView)convertView.findViewById(R.id.imageRecord);
		TextView textViewTitre2=(TextView)convertView.findViewById(R.id.textViewTitre2);
		TextView textViewJour=(TextView)convertView.findViewById(R.id.textViewHeure2);
		TextView textViewSousTitre=(TextView)convertView.findViewById(R.id.textViewSubtitle);
		RelativeLayout rlChaineTv=(RelativeLayout)convertView.findViewById(R.id.rlTvChaine);
		RelativeLayout rlChaineImg=(RelativeLayout)convertView.findViewById(R.id.rlLogoChaine);
		LinearLayout llPoids=(LinearLayout)convertView.findViewById(R.id.llPoids);
		llPoids.setVisibility(View.GONE);
		
		textViewTitre.setTextColor(Color.BLACK);
		textViewHeure.setTextColor(Color.BLACK);
		textViewTitre2.setTextColor(Color.DKGRAY);
		textViewSousTitre.setTextColor(Color.DKGRAY);
		textViewJour.setTextColor(Color.BLACK);

		String plot=r.subtitle;
		// The episode goes first and is joined to the subtitle by CRLF only when both are set: "Ep
		// 3" with "Pilot" gives "Ep 3\r\nPilot", and with an empty subtitle just "Ep 3". An empty
		// result hides the view.
		if(!r.episode.equals("")) plot=r.episode+(plot.equals("")?"":"\r\n")+plot;
		
		textViewSousTitre.setText(plot);
		textViewSousTitre.setVisibility(plot.equals("")?View.GONE:View.VISIBLE);
		
		textViewTitre.setText(r.title);
		textViewHeure.setText("");

		// start and stop are long seconds, so the product with 1000 is done in long arithmetic,
		// which does not overflow past about 2.1 million seconds as int arithmetic would.
		Date dEpgStart=new Date(r.start*1000);
		Date dEpgStop=new Date(r.stop*1000);
		
		Database.formaterPoid(0.0);
		if(r.dataSize>0) Database.formaterPoid(r.dataSize);
		
		textViewHeure.setText(sdhmm.format(dEpgStart)+" \u2192 "+sdhmm.format(dEpgStop));
		textViewErrors.setText(r.getStatusLibelle());
		textViewJour.setText(Database.capitalize(sdjj.format(dEpgStart)));

		textViewJour.setTextColor(Database.getDayTextColor(dEpgStart));
		textViewJour.setBackgroundColor(Database.getDayBackgroundColor(dEpgStart));
		
		// The row defaults to a text tile showing "?", which stays when the channel is 0 or below
		// or matches no channel.
		textViewChaineLine2.setVisibility(View.VISIBLE);
		textViewChaineLine2.setText("?");
		imageViewLogo.setImageBitmap(null);
		rlChaineImg.setVisibility(View.GONE);
		rlChaineTv.setVisibility(View.VISIBLE);

		// This is a linear scan by channel id with no break, so if several channels share the id
		// the last one decides. A logo bitmap replaces the text tile, otherwise the channel name
		// fills it.
		if(r.channel>0) for(int i=0;i<Database.tabChainesFull.size();i++)
		{
			Chaine c=Database.tabChainesFull.get(i);
			if(c.chid==r.channel)
			{
				if(c.bmpLogo!=null)
				{
					imageViewLogo.setImageBitmap(c.bmpLogo);
					rlChaineImg.setVisibility(View.VISIBLE);
					rlChaineTv.setVisibility(View.GONE);
				}
				else
				{
					imageViewLogo.setImageBitmap(null);
					textViewChaineLine2.setText(c.channelName);
					rlChaineImg.setVisibility(View.GONE);
					rlChaineTv.setVisibility(View.VISIBLE);
				}
			} 
		}
		
		imageViewRecord.setVisibility(View.GONE);
		imageViewRecord.setVisibility(View.VISIBLE);
		imageViewRecord.setImageResource(r.getStatusIcone());
		
		return convertView;
	}
	
}
