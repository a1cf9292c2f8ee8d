/*
 * Fills a list with a fixed number of rows, nbmax, each drawn by position from
 * BuyActivity.tabFamilies. Rows past the end of that list still appear, showing only their 1-based
 * number, while filled rows show devsibling, "n - nickname" and the id.
 */
package com.ag44.zapette2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Pour le listview des abonnements donateurs
 */
public class FamilyAdapter extends BaseAdapter {
    /**
     * Row count is set at construction and does not follow the current size of
     * BuyActivity.tabFamilies.
     */
    int nbmax = 0;

    public FamilyAdapter(int nbmax) {
        super();
        this.nbmax = nbmax;
    }

    @Override
    public int getCount() {
        return nbmax;
    }

    @Override
    public Object getItem(int position) {
        // Positions past the end return null instead of throwing, which getView turns into a
        // numbered empty slot.
        if(position >= BuyActivity.tabFamilies.size())
            return null;
        return BuyActivity.tabFamilies.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Pour remplir une ligne de la ListView, grâce à ligne_family.xml
        Family f = (Family)getItem(position);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.ligne_family, null);
        }

        TextView tvSibling           = (TextView)convertView.findViewById(R.id.tvSibling);
        TextView tvNickname          = (TextView)convertView.findViewById(R.id.tvNickname);
        TextView tvDonationPrice     = (TextView)convertView.findViewById(R.id.TextViewDonationPrice);
        ImageView ivLogolb           = (ImageView)convertView.findViewById(R.id.ivLogo);
        LinearLayout llDonation      = (LinearLayout)convertView.findViewById(R.id.llDonation);

        // Every field is reset first because a recycled row may still show another family's
        // values.
        tvSibling.setText("");
        tvNickname.setText("");
        // An empty slot shows just its 1-based number, e.g. the third row shows "3".
        tvNickname.setText(""+(position+1));
        tvDonationPrice.setText("");
        // The price view is hidden here and not made visible again in this method, so the id
        // written below stays invisible.
        tvDonationPrice.setVisibility(View.GONE);

        ivLogolb.setVisibility(View.VISIBLE);

        if(f == null)
            return convertView;

        ivLogolb.setVisibility(View.VISIBLE);
        tvSibling.setText(f.devsibling);
        // Filled rows show the number and the nickname, e.g. "3 - " followed by the nickname.
        tvNickname.setText((position+1)+" - "+f.nickname);
        tvDonationPrice.setText(""+f.id);

        return convertView;
    }
}
