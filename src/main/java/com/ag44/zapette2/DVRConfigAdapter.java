/*
 * Exposes Database.tabDVRConfigs to a spinner or list, one row per configuration, showing only its
 * name in the shared channel row layout.
 */
package com.ag44.zapette2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class DVRConfigAdapter extends BaseAdapter {

    
    public int getCount() {
        return Database.tabDVRConfigs.size();
    }

    
    public Object getItem(int position) {
        return Database.tabDVRConfigs.get(position);
    }

    
    public long getItemId(int position) {
        return position;
    }

    
    /**
     * Dropdown entries reuse the same row as the closed view.
     */
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater=MainActivity.activity.getLayoutInflater();
        if(convertView==null)
        {
            convertView=inflater.inflate(R.layout.ligne_addrec_chaine, null);
        }
        TextView tvChaine = (TextView)convertView.findViewById(R.id.textViewChaine);
        ImageView iv = (ImageView)convertView.findViewById(R.id.imageViewAddrecChaine);
        // The icon is hidden and the text cleared before filling, so a recycled row never keeps
        // the previous entry's content.
        iv.setVisibility(View.GONE);
        tvChaine.setText("");

        DVRConfig c = (DVRConfig) getItem(position);
        if(c!=null) {
            tvChaine.setText(c.name);
        }
        return convertView;
    }


    }
