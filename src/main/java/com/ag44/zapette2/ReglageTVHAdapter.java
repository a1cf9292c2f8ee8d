/*
 * Presents each entry of Database.tabServeurs as a row showing its label, IP and HTSP port, and
 * marks the entry equal to Database.currentServer as current. Items are read from that list on
 * every call, so the adapter keeps no copy of its own and follows additions and deletions after
 * notifyDataSetChanged.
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
 * Adapteur pour la partie réglage des serveurs TVH de la liste
 * @see ReglageTVHActivity
 */
public class ReglageTVHAdapter extends BaseAdapter {

	@Override
	public int getCount() {
		return Database.tabServeurs.size();
	}

	@Override
	public Object getItem(int position) {
		return Database.tabServeurs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent);
	}

	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(position);
	}

	@SuppressLint("SetTextI18n")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// The inflater and the current-marker string come from MainActivity.activity, which must
		// be set when rows are built.
		LayoutInflater inflater = MainActivity.activity.getLayoutInflater();
		View row = convertView;
    	if (row == null)
			row = inflater.inflate(R.layout.ligne_reglage_tvh, null, true);

		ServeurTVH ser = (ServeurTVH)getItem(position);
		TextView titre = row
				.findViewById(R.id.tvTitre);
    	TextView desc = row
				.findViewById(R.id.tvDesc);
    	ImageView img = row
				.findViewById(R.id.ivReglage);

		// The suffix is added only when a current server exists and equals this row's server; for
		// example, a current server labelled A shows as A followed by the reglages_current string
		// in parentheses.
		String strActive = (Database.currentServer != null) && Database.currentServer.equals(ser) ? " (" + MainActivity.activity.getString(R.string.reglages_current) + ")" : "";
		titre.setText(ser.getLibelle() + strActive);
		desc.setText(ser.getIP() + ":" + ser.getPortHtsp());
		
		return row;
	}


	public String lib = "";

	public ReglageTVHAdapter(){


	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

}
