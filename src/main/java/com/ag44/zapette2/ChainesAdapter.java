/*
 * Feeds channel lists and spinners from Database.tabChainesFull, optionally with an extra first
 * entry that stands for all channels. getItem returns null for that entry, and getView shows it
 * with the lib label and a generic channel icon. Real channels show their name and logo bitmap
 * instead.
 */
package com.ag44.zapette2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ChainesAdapter extends BaseAdapter{
	public boolean bWithAll=false;
	public String lib="";
	public ChainesAdapter()
	{
		lib=MainActivity.activity.getString(R.string.all_channels);
	}
	/**
	 * lib is first loaded from resources and then replaced by _lib, so the label passed in wins.
	 */
	public ChainesAdapter(boolean _bwithall, String _lib)
	{
		lib=MainActivity.activity.getString(R.string.all_channels);
		bWithAll=_bwithall;
		lib=_lib;
	}
	public ChainesAdapter(boolean _bwithall)
	{
		lib=MainActivity.activity.getString(R.string.all_channels);
		bWithAll=_bwithall;
	}
	
	public int getCount() {
		return Database.tabChainesFull.size()+(bWithAll?1:0);
	}

	
	/**
	 * For example, with bWithAll and 3 channels the count is 4, and position 2 maps to channel
	 * index 1.
	 */
	public Object getItem(int position) {
		// With bWithAll, position 0 is the "all channels" entry
		if(bWithAll)
			return position==0?null:Database.tabChainesFull.get(position-1);
		else
			return Database.tabChainesFull.get(position);
	}

	
	public long getItemId(int position) {
		return position;
	}

	
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater=MainActivity.activity.getLayoutInflater();
		if(convertView==null)
		{
			convertView=inflater.inflate(R.layout.ligne_addrec_chaine, null);
		}
		TextView tvChaine = (TextView)convertView.findViewById(R.id.textViewChaine);
		ImageView iv = (ImageView)convertView.findViewById(R.id.imageViewAddrecChaine);
		tvChaine.setText("?");

		Chaine c = (Chaine)getItem(position);
		if(c!=null) {
			tvChaine.setText(c.channelName);
			if(c.bmpLogo!=null) {
				iv.setVisibility(View.VISIBLE);
				iv.setImageBitmap(c.bmpLogo);
			}
			else
			{
				// A channel without a loaded logo gets its image cleared, because the row may be a
				// recycled one.
				iv.setImageBitmap(null);
			}
		}
		else {
			tvChaine.setText(lib);
			iv.setImageResource(R.drawable.chaine);
		}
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
