/*
 * Supplies one list row per product in MainActivity.tabSkuDon, showing the product description,
 * the formatted price of its first subscription pricing phase, and an icon that marks whether the
 * product was bought. A product counts as bought when it is the first product of any purchase in
 * MainActivity.activity.listepurchases. The adapter keeps no state of its own and reads both
 * shared lists on every call, so they must be filled before rows are requested.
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

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

public class DonAdapter extends BaseAdapter {

    @Override
    public int getCount() {
        return MainActivity.tabSkuDon.size();
    }

    @Override
    public Object getItem(int position) {
        return MainActivity.tabSkuDon.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater;
        // getItem returns the raw list element, so this cast relies on tabSkuDon holding only
        // ProductDetails.
        ProductDetails p = (ProductDetails) getItem(position);
        boolean bAchete = false;

        // Only the first product id of each purchase is compared. Any exception raised during the
        // scan leaves the row marked as not bought.
        try {
            if (MainActivity.activity.listepurchases != null) {
                for (int i = 0; i < MainActivity.activity.listepurchases.size(); i++) {
                    Purchase purchase = MainActivity.activity.listepurchases.get(i);
                    if (p.getProductId().equals(purchase.getProducts().get(0))) {
                        bAchete = true;
                    }
                }
            }
        } catch (Exception e) {
        }

        // A recycled row is reused as it is, and the icon, description and price below are all set
        // again so nothing from its previous product remains.
        if (convertView == null) {
            inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.ligne_donation, null);
        }

        if (p == null)
            return convertView;

        TextView textDetail = (TextView) convertView.findViewById(R.id.textViewDetail);
        TextView textDonPrice = (TextView) convertView.findViewById(R.id.TextViewDonationPrice);
        ImageView imageRecord = (ImageView) convertView.findViewById(R.id.imageViewSub);
        LinearLayout llDonation = convertView.findViewById(R.id.llDonation);
        String strPrice = "?";

        if (bAchete)
            imageRecord.setImageResource(R.drawable.tab_rec_finished);
        else
            imageRecord.setImageResource(R.drawable.donation32x32);

        textDetail.setText(p.getDescription());

        // The price always comes from the first pricing phase of the first subscription offer,
        // which replaces the "?" default.
        strPrice = p.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
        textDonPrice.setText(strPrice);

        return convertView;
    }



}
