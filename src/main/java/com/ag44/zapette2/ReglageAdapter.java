/*
 * Supplies the three fixed rows of the settings list, each with a title, an optional description
 * and an icon chosen by position. getView takes its inflater and strings from
 * ReglageActivity.activity, so it depends on that activity having set its static field before the
 * list is drawn.
 */
package com.ag44.zapette2;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Adapteur pour la partie réglage
 * @see ReglageActivity
 */

public class ReglageAdapter extends BaseAdapter {


	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public int getCount() {
		// Fixed at three to match the positions handled in getView and in
		// ReglageActivity.onItemClick.
		return 3;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent);
	}

	@Override
	public Object getItem(int position) {
		// Rows carry no data object; ReglageActivity works from the clicked position alone.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(position);
	}

	@SuppressLint("SetTextI18n")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		LayoutInflater inflater = ReglageActivity.activity.getLayoutInflater();
		// A recycled row is reused as it is; only a missing one is inflated from ligne_reglage.
		View row = convertView;
    	if (row == null)
			row = inflater.inflate(R.layout.ligne_reglage, null, true);

		TextView titre = row
				.findViewById(R.id.tvTitre);
    	TextView desc = row
				.findViewById(R.id.tvDesc);
    	ImageView img = row
				.findViewById(R.id.ivReglage);

		String strTitre = position == 0 ? ReglageActivity.activity.getString(R.string.pref_header_general) : "";
    	strTitre = (position == 1) ? ReglageActivity.activity.getString(R.string.pref_header_tvheadend) : strTitre;
    	strTitre = (position == 2) ? ReglageActivity.activity.getString(R.string.pref_header_kodi) : strTitre;

		// Position 0 gets an empty description, so its description view is hidden further down.
		String strDesc = (position == 0) ? "" : "";
		strDesc = (position == 1) ? ReglageActivity.activity.getString(R.string.pref_header_tvheadend_summary) : strDesc;
		strDesc = (position == 2) ? ReglageActivity.activity.getString(R.string.pref_header_kodi_summary) : strDesc;

		img.setImageResource((position == 2) ? R.drawable.pref_kodi
				: (position == 1) ? R.drawable.pref_tvheadend : R.drawable.pref_general);
		
		titre.setText(strTitre);
		desc.setText(strDesc);
		// Reset to visible first because a recycled row may come from position 0, where the
		// description was set to GONE.
		desc.setVisibility(View.VISIBLE);
		if (strDesc.equals(""))
		desc.setVisibility(View.GONE);
	
		return row;
	}


	public boolean bWithAll = false;
	public String lib = "TOUTES LES CHA\u00ceNES";
	
	public ReglageAdapter(){

	}
}
