/*
 * Supplies seven fixed, localized priority labels to a spinner, with the same row layout for the
 * closed view and the dropdown. A label's position in tabPriorites is its index, from important
 * down to default.
 */
package com.ag44.zapette2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class PrioriteAdapter extends BaseAdapter
{
    public ArrayList<String> tabPriorites = new ArrayList<String>();
    
    public PrioriteAdapter()
    {
        // The order of these adds sets which label each position shows; reordering them changes
        // the meaning of every selected index.
        tabPriorites.clear();
        tabPriorites.add(MainActivity.activity.getString(R.string.priority_important));
        tabPriorites.add(MainActivity.activity.getString(R.string.priority_high));
        tabPriorites.add(MainActivity.activity.getString(R.string.priority_normal));
        tabPriorites.add(MainActivity.activity.getString(R.string.priority_low));
        tabPriorites.add(MainActivity.activity.getString(R.string.priority_uimportant));
        tabPriorites.add(MainActivity.activity.getString(R.string.priority_notset));
        tabPriorites.add(MainActivity.activity.getString(R.string.priority_default));
        
        
    }
    
    @Override
    public int getCount()
    {
        return tabPriorites.size();
    }

    @Override
    public Object getItem(int position)
    {
        return tabPriorites.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is the position, matching the list order above.
        return position;
    }
    
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
    	// Reusing getView makes the open dropdown rows look like the closed spinner.
    	return getView(position, convertView, parent);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater layoutInflator = MainActivity.activity.getLayoutInflater();
        if(convertView==null)
            convertView = layoutInflator.inflate(R.layout.ligne_addrec_chaine, null);
        TextView tv1 = (TextView)convertView.findViewById(R.id.textViewChaine);
        ImageView img = (ImageView) convertView.findViewById(R.id.imageViewAddrecChaine);
       
        // The shared row layout's image is hidden here.
        img.setVisibility(View.GONE);
        tv1.setText("");
        // getView shows the position number for an out-of-range position, while getItem would
        // throw for one.
        tv1.setText(position < tabPriorites.size() ? tabPriorites.get(position) : ""+position);
        return convertView;
    }

    
}
