/*
 * Supplies rows for the navigation drawer: each row shows an icon chosen by position and a title
 * taken from `values`. The three-argument constructor replaces the built-in titles with string
 * resources, indexed by `MainActivity`'s position constants.
 */
package com.ag44.zapette2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

class MenuAdapter extends ArrayAdapter<String> {

    /**
     * Titles are indexed by menu position; only the three-argument constructor replaces them with
     * localised strings.
     */
    String[] values={"En ce moment","Enregistrements","Grille des programmes","KODI Player"};
    public MenuAdapter(Context context, int resource) {
        super(context, resource);
    }

    /**
     * The row count comes from `values`, not from the ArrayAdapter's own items, so the list has 4
     * rows.
     */
    public int getCount(){
        return this.values.length;
    }

    public MenuAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
        // Each POSITION constant must lie in 0–3 to index this four-entry array.
        values[MainActivity.POSITION_ENCEMOMENT]=getContext().getString(R.string.title_section_encemoment);
        values[MainActivity.POSITION_ENREGISTREMENTS]=getContext().getString(R.string.title_section_enregistrements);
        values[MainActivity.POSITION_GRILLE]=getContext().getString(R.string.title_section_grille);
        values[MainActivity.POSITION_KODIPLAYER]=getContext().getString(R.string.title_section_player);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;

        // Recycled rows are reused, and only new ones are inflated.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.fragment_navigation_drawer_item, null);
        }
        TextView textView = (TextView) rowView.findViewById(R.id.textViewMenu);
        ImageView iv = (ImageView) rowView.findViewById(R.id.imageViewMenu);

        // If no position matches, `d` stays null and the ImageView is cleared, so a recycled row
        // keeps no stale icon.
        Drawable d=null;
        if (position==MainActivity.POSITION_KODIPLAYER) d=getContext().getResources().getDrawable(R.drawable.menu_kodi);
        if (position==MainActivity.POSITION_ENCEMOMENT) d=getContext().getResources().getDrawable(R.drawable.menu_en_ce_moment);
        if (position==MainActivity.POSITION_ENREGISTREMENTS) d=getContext().getResources().getDrawable(R.drawable.menu_enregistrements);
        if (position==MainActivity.POSITION_GRILLE) d=getContext().getResources().getDrawable(R.drawable.menu_grille);
        if (position==4) d=getContext().getResources().getDrawable(R.drawable.menu_options);
        if (position==5) d=getContext().getResources().getDrawable(R.drawable.menu_quitter);
        iv.setImageDrawable(d);
        textView.setText(values[position]);

        return rowView;
    }
}
