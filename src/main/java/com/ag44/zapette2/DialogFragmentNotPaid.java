/*
 * Shows a dialog with no title that the user can cancel, listing purchasable products through
 * DonationAdapter. Tapping a product starts the Play Billing purchase flow on MainActivity's
 * billing client, and a separate button opens BuyActivity. The static field points to the last
 * created instance. The tokens button starts disabled, with this fragment registered as its click
 * listener.
 */
package com.ag44.zapette2;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.google.common.collect.ImmutableList;

    public class DialogFragmentNotPaid extends DialogFragment implements View.OnClickListener , AdapterView.OnItemClickListener{
    /**
     * Set by the constructor, so it always refers to the most recently created instance.
     */
    public static DialogFragmentNotPaid dialogFragmentNotPaid;
    public DialogFragmentNotPaid()
    {
        dialogFragmentNotPaid=this;
    }

    ListView listviewDonation=null;
    DonationAdapter adapterDonation=null;

    Button btnJetons=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Dialog without a title bar
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must be called before the window content is set, which is why it runs
        // here, before the fragment's view is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        return dialog;
    }

    /** The system calls this to get the DialogFragment's layout, regardless
     of whether it's being displayed as a dialog or an embedded fragment. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view=inflater.inflate(R.layout.dialog_notpaid, null);

        listviewDonation=(ListView)view.findViewById(R.id.listViewDonation);
        btnJetons=(Button)view.findViewById(R.id.btn_jetons);
        // Disabled from the start; setEnabled(false) is the only state change made to it here.
        btnJetons.setEnabled(false);
        btnJetons.setOnClickListener(this);

        adapterDonation=new DonationAdapter();
        listviewDonation.setAdapter(adapterDonation);
        listviewDonation.setOnItemClickListener(this);

        adapterDonation.notifyDataSetChanged();

        Button btnMoreInfo=(Button)view.findViewById(R.id.btnMoreInfo);

        btnMoreInfo.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        Intent intent=new Intent(getContext(),BuyActivity.class);
                        // BuyActivity is started with request code 0.
                        startActivityForResult(intent,0);
                    }
                }
        );

        return view;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {


        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        try {
            // Adapter items are the ProductDetails of MainActivity.tabSkuDetails; a subscription
            // also needs the offer token of its first offer. A missing billing client throws, and
            // the exception is only printed.
            ProductDetails item=(ProductDetails)adapterDonation.getItem(position);
            BillingFlowParams.ProductDetailsParams.Builder params=BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(item);
            // "subs" is the Play Billing product type for subscriptions; other product types are
            // launched without an offer token.
            if (item.getProductType().equals("subs"))
                params.setOfferToken(item.getSubscriptionOfferDetails().get(0).getOfferToken());
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(ImmutableList.of(params.build()))
                    .build();

            // launchBillingFlow only reports whether the purchase screen could be started; its
            // response code is only logged here, and the purchase outcome comes later through the
            // billing client's purchase listener.
            BillingResult br=MainActivity.activity.mBillingClient.launchBillingFlow(MainActivity.activity, billingFlowParams);

            Database.log("billing RESPONSE="+br.getResponseCode());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
