/*
 * Shows Database.tabSources in the player's source spinner, with one layout for the closed spinner
 * and another for the dropdown. The count and each item are read live from that shared list on
 * every call.
 */
package com.ag44.zapette2;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

public class PlayerSpinnerAdapter extends BaseAdapter
{
	FrameLayout fl = null;
	
	@Override
	public int getCount()
	{
		return Database.tabSources.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Returns null for positions outside the list rather than throwing, which both view
		// methods depend on.
		if ( position >= 0 && position < Database.tabSources.size() )
			return Database.tabSources.get(position);
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		// Every row reports id 0, so ids cannot tell sources apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		PlayerSource item = (PlayerSource) getItem(position);
	    if(convertView == null)
        {
            // Inflates through MainActivity.activity, not the parent's context as getDropDownView
            // does.
            LayoutInflater inflater = (LayoutInflater) MainActivity.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.ligne_player_spinner, null);
        }
	    // A null item returns the row without updating its text, so a recycled row keeps its old
	    // label.
	    if ( item == null )
	    	return convertView;
	    TextView tv = (TextView) convertView.findViewById(R.id.textViewPlayerFile);
	    
	    tv.setText(item.label);
		return convertView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		Database.log("PlayerSpinnerAdapter - getDropDownView "+position);
		
		PlayerSource item = (PlayerSource) getItem(position);
		LayoutInflater inflater = (((Activity) parent.getContext()).getLayoutInflater());
	    if(convertView == null)
            convertView = inflater.inflate(R.layout.ligne_source, null);
	    // A null item (a position past a shrunk list) leaves the row as it is, as in getView.
	    if ( item == null )
	    	return convertView;
	    TextView tv = (TextView) convertView.findViewById(R.id.tvSource);
	    tv.setText(item.label);
		return convertView;
	}

}
