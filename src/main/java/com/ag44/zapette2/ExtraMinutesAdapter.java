/*
 * Supplies a spinner with a fixed list of minute values for extending a recording, each shown
 * through ExtraMinutesItem.getLib so 0 reads "Def" and others read "N m". minutesToIndex maps a
 * stored minute count back to a spinner position, and the drop-down rows reuse the same view as
 * the closed spinner.
 */
package com.ag44.zapette2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adaptateur pour le spinner de sélection des minutes d'extension d'enregistrement
 */

public class ExtraMinutesAdapter extends BaseAdapter {
    /**
     * Fifteen entries in ascending order; an entry's index here is both its spinner position and
     * its item id.
     */
    public ArrayList<ExtraMinutesItem> tabMinutes = new ArrayList<ExtraMinutesItem>();

    public ExtraMinutesAdapter() {
        tabMinutes.clear();
        tabMinutes.add(new ExtraMinutesItem(0));
        tabMinutes.add(new ExtraMinutesItem(1));
        tabMinutes.add(new ExtraMinutesItem(3));
        tabMinutes.add(new ExtraMinutesItem(5));
        tabMinutes.add(new ExtraMinutesItem(7));
        tabMinutes.add(new ExtraMinutesItem(8));
        tabMinutes.add(new ExtraMinutesItem(9));
        tabMinutes.add(new ExtraMinutesItem(10));
        tabMinutes.add(new ExtraMinutesItem(15));
        tabMinutes.add(new ExtraMinutesItem(20));
        tabMinutes.add(new ExtraMinutesItem(25));
        tabMinutes.add(new ExtraMinutesItem(30));
        tabMinutes.add(new ExtraMinutesItem(40));
        tabMinutes.add(new ExtraMinutesItem(50));
        tabMinutes.add(new ExtraMinutesItem(60));
    }

    /**
     * Linear search for an exact match: 15 returns index 8, while a value not in the list, such as
     * 12, falls back to index 0, the "Def" entry.
     */
    public int minutesToIndex(int nbMinutes) {
        for(int i = 0; i < tabMinutes.size(); i++) {
            if(tabMinutes.get(i).getnbMinutes() == nbMinutes)
                return i;
        }
        return 0;
    }

    @Override
    public int getCount() {
        return tabMinutes.size();
    }

    @Override
    public Object getItem(int position) {
        return tabMinutes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The open list and the closed spinner share one row layout.
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        LayoutInflater inflater = MainActivity.activity.getLayoutInflater();
        if (convertView == null)
            convertView = inflater.inflate(R.layout.ligne_addrec_chaine, null);

        TextView tv              = (TextView)convertView.findViewById(R.id.textViewChaine);
        ImageView iv             = (ImageView)convertView.findViewById(R.id.imageViewAddrecChaine);

        // A recycled row may come from elsewhere, so the image is hidden and the text reset on
        // every bind.
        iv.setVisibility(View.GONE);
        tv.setText("");
        tv.setText(tabMinutes.get(position).getLib());

        return convertView;
    }


}
