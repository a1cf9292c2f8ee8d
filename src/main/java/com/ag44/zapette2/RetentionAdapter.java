/*
 * Adapter that lists the fixed retention choices for recordings, each shown as a single text line
 * built by RetentionItem. The list is filled once in the constructor, in increasing order of days,
 * and removalToIndex maps a stored day count back to its position for selection.
 */
package com.ag44.zapette2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class RetentionAdapter extends BaseAdapter {

    public ArrayList<RetentionItem> tabRetentions = new ArrayList<RetentionItem>();

    // Constructeur
    public RetentionAdapter() {
        // Sixteen fixed day counts; 0 stands for the DVR configuration's own setting, and the two
        // largest values are the special "maintained space" and "forever" choices.
        tabRetentions.clear();
        tabRetentions.add(new RetentionItem(0));
        tabRetentions.add(new RetentionItem(1));
        tabRetentions.add(new RetentionItem(3));
        tabRetentions.add(new RetentionItem(5));
        tabRetentions.add(new RetentionItem(7));
        tabRetentions.add(new RetentionItem(14));
        tabRetentions.add(new RetentionItem(21));
        tabRetentions.add(new RetentionItem(31));
        tabRetentions.add(new RetentionItem(62));
        tabRetentions.add(new RetentionItem(92));
        tabRetentions.add(new RetentionItem(183));
        tabRetentions.add(new RetentionItem(366));
        tabRetentions.add(new RetentionItem(731));
        tabRetentions.add(new RetentionItem(1096));
        tabRetentions.add(new RetentionItem(Integer.MAX_VALUE - 1));
        tabRetentions.add(new RetentionItem(Integer.MAX_VALUE));
    }

    /**
     * Linear search for an exact match, for example 14 gives index 5; a count not in the list
     * gives 0, the DVR configuration entry.
     */
    public int removalToIndex(int nJours) {
        for (int n = 0; n < tabRetentions.size(); n++) {
            if (tabRetentions.get(n).getNbJours() == nJours) return n;
        }
        return 0;
    }

    @Override
    public int getCount() {
        return tabRetentions.size();
    }

    @Override
    public Object getItem(int position) {
        return tabRetentions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The dropdown uses the same single-line row as the closed view.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycles convertView when given one; the row layout's icon is always hidden and the text
        // is rebuilt from the day count each time.
        LayoutInflater inflater = MainActivity.activity.getLayoutInflater();
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ligne_addrec_chaine, null);
        }

        final TextView maTextView = (TextView) convertView.findViewById(R.id.textViewChaine);
        ImageView imgIco = (ImageView) convertView.findViewById(R.id.imageViewAddrecChaine);
        imgIco.setVisibility(View.GONE);

        maTextView.setText("");
        maTextView.setText(tabRetentions.get(position).getLib());
        return convertView;
    }
}
