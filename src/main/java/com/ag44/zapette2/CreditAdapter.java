/*
 * List adapter that renders preference header rows into the ligne_reglage layout, each with a
 * title, an optional summary and an icon chosen by position. It holds a listeCredits list, but the
 * rows are built from string resources, and getItem returns null for every row.
 */
package com.ag44.zapette2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CreditAdapter extends BaseAdapter {

	List<Credit> listeCredits = new ArrayList<Credit>();

	
	public int getCount() {
		// Only one row is reported, so only position 0 is drawn: the general header with no
		// summary. Positions 1 and 2 would map to the tvheadend and kodi headers.
		return 1;
	}

	
	public Object getItem(int position) {
		return null;
	}

	
	public long getItemId(int position) {
		return position;
	}

	
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = MainActivity.activity.getLayoutInflater();
		if(convertView==null)
		{
			convertView = inflater.inflate(R.layout.ligne_reglage, null);
		}
		
		TextView tvTitre=(TextView)convertView.findViewById(R.id.tvTitre);
		TextView tvDesc=(TextView)convertView.findViewById(R.id.tvDesc);
		ImageView iv=(ImageView)convertView.findViewById(R.id.ivReglage);
		
		String strTitre="",strDesc="";
		if(position==0)
			strTitre = MainActivity.activity.getString(R.string.pref_header_general);
		if(position==1)strTitre = MainActivity.activity.getString(R.string.pref_header_tvheadend);
		if(position==2)strTitre = MainActivity.activity.getString(R.string.pref_header_kodi);
			
		if(position==1)strDesc = MainActivity.activity.getString(R.string.pref_header_tvheadend_summary);
		if(position==2)strDesc = MainActivity.activity.getString(R.string.pref_header_kodi_summary);
		int idImage = position==2 ? R.drawable.pref_kodi : (position==1?R.drawable.pref_tvheadend:R.drawable.pref_general);
		iv.setImageResource(idImage);
		tvTitre.setText(strTitre);
		tvDesc.setText(strDesc);
		// Visibility is reset first because views are recycled; a row with an empty summary then
		// hides it.
		tvDesc.setVisibility(View.VISIBLE);
		if(strDesc.equals(""))tvDesc.setVisibility(View.GONE);


		return convertView;
	}

	
	public boolean areAllItemsEnabled() {
		return true;
	}

	
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent);
	}

	
	public int getItemViewType(int position) {
		return super.getItemViewType(position);
	}

}
