package com.ag44.zapette2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixed rows: getCount returns 1, so only index 0, the general header, is drawn, and getItem
 * always returns null.
 */
public class CreditAdapter extends BaseAdapter {

	List<Credit> listeCredits = new ArrayList<Credit>();

	
	public int getCount() {
		return 1;
	}

	
	public Object getItem(int index) {
		return null;
	}

	
	public long getItemId(int arg0) {
		return arg0;
	}

	
	public View getView(int index, View view, ViewGroup parent) {
		LayoutInflater inflater = MainActivity.activity.getLayoutInflater();
		if(view==null)
		{
			view = inflater.inflate(R.layout.ligne_reglage, null);
		}
		
		TextView tvTitre=(TextView)view.findViewById(R.id.tvTitre);
		TextView tvDesc=(TextView)view.findViewById(R.id.tvDesc);
		ImageView iv=(ImageView)view.findViewById(R.id.ivReglage);
		
		String lib1="",lib2="";
		// Index 0 has a title but no summary, so its description line is hidden. Indexes 1 and 2
		// select the tvheadend and kodi texts and icons.
		if(index==0)
			lib1 = MainActivity.activity.getString(R.string.pref_header_general);
		if(index==1)lib1 = MainActivity.activity.getString(R.string.pref_header_tvheadend);
		if(index==2)lib1 = MainActivity.activity.getString(R.string.pref_header_kodi);
			
		if(index==1)lib2 = MainActivity.activity.getString(R.string.pref_header_tvheadend_summary);
		if(index==2)lib2 = MainActivity.activity.getString(R.string.pref_header_kodi_summary);
		int imginx = index==2 ? R.drawable.pref_kodi : (index==1?R.drawable.pref_tvheadend:R.drawable.pref_general);
		iv.setImageResource(imginx);
		tvTitre.setText(lib1);
		tvDesc.setText(lib2);
		// Made visible again before the check because a recycled view may have been hidden.
		tvDesc.setVisibility(View.VISIBLE);
		if(lib2.equals(""))tvDesc.setVisibility(View.GONE);


		return view;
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
