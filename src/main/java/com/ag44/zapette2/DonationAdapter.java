/*
 * Supplies one list row per product in MainActivity.tabSkuDetails, showing its description, a
 * price and an icon that marks whether it was bought. A product counts as bought when its id
 * equals the first product of any purchase in MainActivity.activity.listepurchases. The price is
 * read from the kind of offer that matches the product type. Both shared lists are read on every
 * call, so they must be filled before rows are requested.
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

import java.util.List;

public class DonationAdapter extends BaseAdapter {

    @Override
    public int getCount() {
        return MainActivity.tabSkuDetails.size();
    }

    @Override
    public Object getItem(int position) {
        return MainActivity.tabSkuDetails.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater;
        // The cast relies on tabSkuDetails holding only ProductDetails.
        ProductDetails p = (ProductDetails) getItem(position);
        boolean bAchete = false;

        // Only the first product of each purchase is compared. An exception anywhere in the scan
        // leaves the icon at its not-bought state.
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

        // A recycled row is reused, and every visible field below is set again for the current
        // product.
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

        // For a subscription, the first phase of the first offer gives the price. A null offer
        // list keeps "?".
        if (p.getProductType().equals("subs")) {
            List<ProductDetails.SubscriptionOfferDetails> listeoffres = p.getSubscriptionOfferDetails();
            if (listeoffres != null)
                strPrice = listeoffres.get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
        }
        // A one-time product takes its single offer's price. A type other than "subs" or "inapp",
        // or a missing offer, leaves "?".
        if (p.getProductType().equals("inapp")) {
            ProductDetails.OneTimePurchaseOfferDetails offre = p.getOneTimePurchaseOfferDetails();
            if (offre != null) {
                strPrice = offre.getFormattedPrice();
            }
        }

        textDonPrice.setText(strPrice);

        return convertView;
    }



}
