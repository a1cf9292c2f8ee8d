/*
 * Lists the duplicate-handling codes as rows for a list or drop-down. Each row shows the label
 * DupItem builds from its code. The constructor fixes the display order, so positions and codes
 * differ, and codeToIndex maps a stored code back to its row position.
 */
package com.ag44.zapette2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class DupAdapter extends BaseAdapter {

    public ArrayList<DupItem> tabDups = new ArrayList<DupItem>();

    public DupAdapter() {
        // Display order of the codes. The position is not the code: code 12 sits at index 4. Map
        // codes to positions with codeToIndex.
        int tabValues[] = {0, 1, 2, 3, 12, 4, 5, 14, 6, 7, 8, 9, 13, 10, 11, 15};
        tabDups.clear();

        for (int i = 0; i < tabValues.length; i++) {
            int val = tabValues[i];
            tabDups.add(new DupItem(val));
        }
    }

    /**
     * This is a linear search over the 16 entries; for example, code 14 returns 7. A code that is
     * not in the table returns 0, which is the position of code 0.
     */
    public int codeToIndex(int code) {
        for (int i = 0; i < tabDups.size(); i++) {
            if (tabDups.get(i).getCode() == code) {
                return i;
            }
        }

        return 0;
    }

    @Override
    public int getCount() {
        return tabDups.size();
    }

    @Override
    public Object getItem(int position) {
        return tabDups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The drop-down uses the same row as the closed view.
     */
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Rows are inflated through MainActivity.activity rather than the parent's context, so
        // that activity must be set.
        LayoutInflater inflater = MainActivity.activity.getLayoutInflater();
        DupItem item = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ligne_addrec_chaine, null);
        }

        TextView text = (TextView) convertView.findViewById(R.id.textViewChaine);
        ImageView image = (ImageView) convertView.findViewById(R.id.imageViewAddrecChaine);
        // The layout's image is always hidden for these rows, and only the label is shown.
        image.setVisibility(View.GONE);

        text.setText("");

        item = tabDups.get(position);
        text.setText(item.getLib());

        return convertView;
    }
}
