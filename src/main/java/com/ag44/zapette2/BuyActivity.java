/*
 * Shows the purchase screen: a list of store products to buy, the current subscription status, a
 * login and password check, and family membership controls. onCreate binds the views, fills the
 * fields from Database settings, and picks which sections are visible from the registered-family
 * setting and MainActivity.abonnement. The two inner adapters read shared state:
 * MainActivity.activity's store products and the static tabFamilies list. After that state
 * changes, they must be refreshed with notifyDataSetChanged or setNbMaxFamilies. Clicks start the
 * billing flow or the server tasks, and dialogs are built on the static buyActivity that onCreate
 * sets.
 */
package com.ag44.zapette2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.common.collect.ImmutableList;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

public class BuyActivity extends AppCompatActivity  implements AdapterView.OnItemClickListener ,View.OnClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Set to the current instance in onCreate so that dialogs and other code can reach this
     * screen; it stays null until the first onCreate.
     */
    public static BuyActivity buyActivity=null;

    ListView listviewDonation = null;
    ListView listviewFamily = null;
    DonationAdapter adapterDonation = null;
    FamilyAdapter adapterFamily = null;

    TextView tvSubscriptionStatus = null;
    LinearLayout llSubStat = null;
    ImageView ivSubscriptionStatus = null;
    ImageView ivRegCode = null;
    TextView tvCodeFamily = null;

    LinearLayout llFamilyRegister = null;
    LinearLayout llFamilyJoin = null;
    LinearLayout llFamilyQuit = null;
    EditText editFamilyJoin = null;
    EditText editLogin = null;
    EditText editPassword = null;
    EditText editFamilyNickname = null;
    Button btnFamilyJoin = null;
    Button btnQuitFamily = null;
    Button btnRegCode = null;
    Button btnRegCreateAccount = null;
    ImageButton btnRegViewPassword = null;

    /**
     * Family members shown in listviewFamily. The list is static, so FamilyAdapter draws whatever
     * it holds at the moment the list redraws.
     */
    public static ArrayList<Family>tabFamilies = new ArrayList<Family>();

    ///////////////////////////////////////////////////////////////////////////////////////
    public void setNbMaxFamilies(int nbmax, int current)
    {
        ((TextView)findViewById(R.id.tvTxtTypeCode)).setText(String.format(getResources().getString(R.string.family_txt_type_code), nbmax, current));
        // The row count never drops below the number of known members. For example, 3 members with
        // nbmax 2 give 3 rows, and 1 member with nbmax 4 gives 4 rows, three of them placeholders.
        adapterFamily.nbmax = Math.max(tabFamilies.size(), nbmax);
        adapterFamily.notifyDataSetChanged();
    }
    ///////////////////////////////////////////////////////////////////////////////////////
    class DonationAdapter extends BaseAdapter
    {

        /**
         * Gives zero rows while bStoreStatus is false, and otherwise one row per loaded store
         * product.
         */
        @Override
        public int getCount() {
            int count=0;
            if(MainActivity.activity.bStoreStatus) count = MainActivity.activity.lstStoreProducts.size();
            return count;
        }

        @Override
        public Object getItem(int position) {
            Object me = null;
            if(MainActivity.activity.bStoreStatus)
            {
                // Returns null when the product list is empty; otherwise the position must fall
                // inside the list.
                if(MainActivity.activity.lstStoreProducts.size() >= 1)me = MainActivity.activity.lstStoreProducts.get(position);
            }
            return me;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater=MainActivity.activity.getLayoutInflater();
            if(convertView==null)
            {
                convertView=inflater.inflate(R.layout.ligne_pref, null);
            }
            TextView tvTitle = convertView.findViewById(R.id.tvTitre);
            TextView tvDesc = convertView.findViewById(R.id.tvDesc);
            ImageView ivTxt = convertView.findViewById(R.id.ivReglage);

            String title="";
            String desc="";
            int img=R.drawable.pref_donation;

            MainActivity activity = MainActivity.activity;
            // Below API 17 the row keeps an empty title and description.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (!activity.bStoreStatus) {
                    title = "Store is NOT available";
                    desc = "Try later or send us a mail";
                    img = R.drawable.pref_donation;
                } else {
                    ProductDetails d =null;
                    // With a single product, that product fills the row whatever the position is.
                    if(MainActivity.activity.lstStoreProducts.size()==1)
                    {
                        d = MainActivity.activity.lstStoreProducts.get(0);
                    }
                    else
                        d = (ProductDetails) getItem(position);
                    if(d!=null) {
                        title= d.getName();
                        // For a subscription, the description is followed by the formatted prices
                        // of the first two pricing phases of its first offer. A one-time product
                        // shows its description and single price, and any other type keeps an
                        // empty description.
                        if(d.getProductType().equals("subs"))
                        {
                            List<ProductDetails.PricingPhase> phases = d.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList();
                            desc = d.getDescription() + ". " + phases.get(0).getFormattedPrice() + ", " + phases.get(1).getFormattedPrice();
                            img = R.drawable.abonnement;
                        }
                        else if(d.getProductType().equals("inapp"))
                        {
                            String price = d.getOneTimePurchaseOfferDetails().getFormattedPrice();
                            desc = d.getDescription()+". "+price;
                            img = R.drawable.kodi;
                        }
                    }
                }
            }

            tvTitle.setText(title);
            tvDesc.setText(desc);
            // The row image is always this drawable, so the type-based choice made above does not
            // reach the view.
            img = R.drawable.tettegrosse;
            ivTxt.setImageResource(img);

            return convertView;
        }
    }
    ///////////////////////////////////////////////////////////////////////////////////////
    class FamilyAdapter extends BaseAdapter
    {
        /**
         * Minimum number of rows to draw; rows past the end of tabFamilies render as "..."
         * placeholders.
         */
        public int nbmax=0;

        public FamilyAdapter(int nbmax)
        {
            this.nbmax = nbmax;
        }

        @Override
        public int getCount() {
            return Math.max(tabFamilies.size(), nbmax);
        }

        @Override
        public Object getItem(int position) {
            // Placeholder positions return null, and both getView and onItemLongClick treat null
            // as an empty slot.
            if(position>=tabFamilies.size())return null;
            return tabFamilies.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater=MainActivity.activity.getLayoutInflater();
            if(convertView==null)
            {
                convertView=inflater.inflate(R.layout.ligne_pref, null);
            }
            TextView tvTitle = convertView.findViewById(R.id.tvTitre);
            TextView tvDesc = convertView.findViewById(R.id.tvDesc);
            ImageView ivTxt = convertView.findViewById(R.id.ivReglage);

            String title="";
            String desc="";

            MainActivity activity = MainActivity.activity;
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Without a store connection, every row shows "NO INFO." instead of member data.
                if (!activity.bStoreStatus) {
                    title = "NO INFO.";
                    desc = "";
                } else {
                    Family safamille = (Family) getItem(position);
                    if(safamille!=null) {
                        title= safamille.nickname;
                        desc = "";
                    }
                    else
                    {
                        title = "...";
                        desc = "";
                    }
                }
            }

            tvTitle.setText(title);
            tvDesc.setText(desc);
            ivTxt.setImageResource(R.drawable.skeleton);

            return convertView;
        }
    }
    ///////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored before any dialog can be built, because afficherMessage and the click handlers
        // use it as the dialog context.
        buyActivity = this;
        setContentView(R.layout.activity_buy);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Pads the root layout by the system bar and cutout insets, then consumes them so child
        // views do not apply them again.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layoutDonation), (v, windowInsets) -> {Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()); v.setPadding(insets.left, insets.top, insets.right, insets.bottom); return WindowInsetsCompat.CONSUMED;});

        listviewDonation = (ListView)findViewById(R.id.listViewDonation);
        listviewFamily = (ListView)findViewById(R.id.listViewFamily);
        tvCodeFamily = (TextView)findViewById(R.id.tvCodeFamily);
        tvSubscriptionStatus = (TextView)findViewById(R.id.tvSubscriptionStatus);
        llSubStat = (LinearLayout)findViewById(R.id.llSubStat);
        ivSubscriptionStatus = (ImageView)findViewById(R.id.ivSubscriptionStatus);
        ivRegCode = (ImageView)findViewById(R.id.imageViewRegCode);
        // The first check mark follows MainActivity.getPaid(); btnRegCode later replaces it with
        // the result of the verification.
        ivRegCode.setImageResource(MainActivity.getPaid()?R.drawable.recordings_finished:R.drawable.recordings_error);
        llFamilyJoin = (LinearLayout)findViewById(R.id.llFamilyJoin);
        llFamilyRegister = (LinearLayout)findViewById(R.id.llFamilyRegister);
        llFamilyQuit = (LinearLayout)findViewById(R.id.llFamilyQuit);
        editFamilyJoin = (EditText)findViewById(R.id.editFamilyJoin);
        editLogin = (EditText)findViewById(R.id.editLogin);
        // Login and password are prefilled from saved settings. The password starts masked, and
        // btnRegViewPassword toggles it.
        editLogin.setText(Database.getSettingString(Database.ZAP_SETTING_LOGIN));
        editPassword = (EditText)findViewById(R.id.editPassword);
        editPassword.setText(Database.getSettingString(Database.ZAP_SETTING_PASSWORD));
        editPassword.setTransformationMethod(new PasswordTransformationMethod());

        btnRegViewPassword = (ImageButton)findViewById(R.id.btnRegViewPassword);
        btnRegViewPassword.setOnClickListener(this);
        btnRegCreateAccount = (Button)findViewById(R.id.btnRegCreateAccount);
        btnRegCreateAccount.setOnClickListener(this);
        btnRegCode = (Button)findViewById(R.id.btnRegCode);
        btnRegCode.setOnClickListener(this);
        editFamilyNickname = (EditText)findViewById(R.id.editFamilyNickname);
        btnFamilyJoin = (Button)findViewById(R.id.btnFamilyJoin);
        btnFamilyJoin.setOnClickListener(this);
        btnQuitFamily = (Button)findViewById(R.id.btnQuitFamily);
        btnQuitFamily.setOnClickListener(this);

        adapterDonation = new DonationAdapter();
        listviewDonation.setAdapter(adapterDonation);
        listviewDonation.setOnItemClickListener(this);
        listviewDonation.setMinimumHeight(300);
        // Starts with no minimum row count; setNbMaxFamilies raises it once the maximum is known.
        adapterFamily = new FamilyAdapter(0);
        listviewFamily.setAdapter(adapterFamily);
        listviewFamily.setOnItemLongClickListener(this);
        adapterDonation.notifyDataSetChanged();
        adapterFamily.notifyDataSetChanged();
        ((TextView)findViewById(R.id.tvTxtTypeCode)).setText(String.format(getResources().getString(R.string.family_txt_type_code), 0, 0));

        TextView tvDonation2 = (TextView) findViewById(R.id.tvDonation2);
        tvDonation2.setText(Html.fromHtml(getString(R.string.about_donation2)));

        // A registered device sees only the quit section, and any other device sees the join
        // section. A purchased subscription, handled below, hides the join section again.
        if(Database.getSettingBoolean(Database.ZAP_SETTING_FAMILY_REGISTERED)) {
            llFamilyQuit.setVisibility(View.VISIBLE);
            llFamilyJoin.setVisibility(View.GONE);
        }
        else
        {
            llFamilyQuit.setVisibility(View.GONE);
            llFamilyJoin.setVisibility(View.VISIBLE);
        }

        // With a subscription record, the status icon follows its purchase state, and the product
        // list gives way to the status panel only when the state is purchased. Without a record,
        // the status, registration and family sections are hidden.
        if(MainActivity.abonnement!=null) {
            if (MainActivity.abonnement.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                ivSubscriptionStatus.setImageResource(R.drawable.tab_rec_finished);
                tvDonation2.setVisibility(View.GONE);
                llFamilyJoin.setVisibility(View.GONE);
                // Started only when the subscription state is purchased.
                new ZapetteSrvTask().execute();

            }
            if (MainActivity.abonnement.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                ivSubscriptionStatus.setImageResource(R.drawable.tab_rec_upcoming);
            }
            if (MainActivity.abonnement.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                ivSubscriptionStatus.setImageResource(R.drawable.tab_rec_deleted);
            }
            if (MainActivity.abonnement.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                listviewDonation.setVisibility(View.GONE);
                llSubStat.setVisibility(View.VISIBLE);
            } else {
                listviewDonation.setVisibility(View.VISIBLE);
                llSubStat.setVisibility(View.GONE);
            }

            // The purchase time is in epoch milliseconds and is formatted in the device's default
            // time zone as year-month-day hours:minutes. " (autorenew)" is appended when the
            // purchase renews automatically.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(MainActivity.abonnement.getPurchaseTime());
            tvSubscriptionStatus.setText( getString(R.string.abonnement_purchased_on)+" "+formatter.format(calendar.getTime())+(MainActivity.abonnement.isAutoRenewing()?" (autorenew)":"") );
        }
        else
        {
            llSubStat.setVisibility(View.GONE);
            llFamilyRegister.setVisibility(View.GONE);
            listviewFamily.setVisibility(View.GONE);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar up arrow closes this screen instead of navigating to a parent.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override

    public void onItemClick(AdapterView<?> listview, View view, int position, long id) {


        try {

            ProductDetails item = null;
            // Only clicks on the donation list resolve a product, and the product type decides how
            // the billing parameters are built.
            if(listview.getId()==R.id.listViewDonation) item = (ProductDetails) adapterDonation.getItem(position);


            ImmutableList productDetailsParamsList =null;


            Database.log("billing", view.toString());
            Database.log("billing", item.getProductType());

            // A subscription needs an offer token, taken here from its first offer; a one-time
            // product is sent without one.
            if (item.getProductType().equals("subs")) {
                String offerToken = item.getSubscriptionOfferDetails().get(0).getOfferToken();
                productDetailsParamsList = ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(item).setOfferToken(offerToken).build());
            }
            else if (item.getProductType().equals("inapp"))
            {
                productDetailsParamsList = ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(item).build());
            }


            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();

            // Opens the store purchase sheet over this activity. Only the launch response code is
            // logged here, and any exception in the steps above is printed and swallowed.
            BillingResult billingResult = MainActivity.activity.mBillingClient.launchBillingFlow(this, billingFlowParams);


            // Log the result
            int responseCode = billingResult.getResponseCode();
            Database.log("billing", "RES="+responseCode);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // Several buttons share this handler, and each branch tests one view id.
        if(view.getId()==R.id.btnRegViewPassword)
        {
            // A null transformation means the password is shown in clear, so this toggles between
            // masked and clear text.
            if(editPassword.getTransformationMethod()==null)
            {
                editPassword.setTransformationMethod(new PasswordTransformationMethod());
            }
            else
            {
                editPassword.setTransformationMethod(null);
            }
        }
        if(view.getId()==R.id.btnRegCreateAccount)
        {
            // Opens the account creation page in a browser, with the stored order id URL-encoded
            // as a path segment.
            String url="https://billing.example/billing_create_account/"+ URLEncoder.encode(Database.getSettingString(Database.ZAP_SETTING_ORDERID))+"/";

            Intent intent = new Intent (Intent.ACTION_VIEW ).setData (Uri.parse (url));

            startActivity (intent);

        }
        if(view.getId()==R.id.btnRegCode)
        {
            // Login and password are trimmed and saved before the check. They are therefore kept
            // even when the email is blank and no check runs.
            String email = editLogin.getText().toString().trim();
            Database.setSetting(Database.ZAP_SETTING_LOGIN, email);
            String passwor = editPassword.getText().toString().trim();
            Database.setSetting(Database.ZAP_SETTING_PASSWORD, passwor);

            if(!email.equals(""))
            {
                Database.log("billing", "VERIFICATION VIA BILLING ZAPETTE");

                ivRegCode.setImageResource(R.drawable.hourglass);

                ZapetteSrvVerifyTask task = new ZapetteSrvVerifyTask();
                try {
                    // get() blocks the UI thread until the task finishes, so bAuthorized has its
                    // final value when it is read below. Any failure is ignored, and the flag
                    // keeps whatever value the task left.
                    task.execute().get();
                } catch (Exception e) {

                }

                Database.log("FAMILY", "OKAYYYYYYYYYY2 " + task.bAuthorized);
                ivRegCode.setImageResource(task.bAuthorized?R.drawable.recordings_finished:R.drawable.recordings_error);
                Database.log("FAMILY", "FINISHED !!! " + task.jsono);
            }
        }
        if(view.getId()==R.id.btnFamilyJoin)
        {
            ZapetteSrvJoinTask task = new ZapetteSrvJoinTask();
            String code = editFamilyJoin.getText().toString().trim();
            String nickname = editFamilyNickname.getText().toString().trim();
            String error="";
            // The code is checked first, so when both fields are empty only the code error is
            // shown. The join task runs only when both are filled.
            if(code.equals(""))error=getString(R.string.family_error_code);
            else if(nickname.equals(""))error=getString(R.string.family_error_nickname);
            if(!error.equals(""))
            {
                afficherMessage(error, R.drawable.recordings_error);
            }
            else {
                task.execute(code, nickname);
            }
        }
        if(view.getId()==R.id.btnQuitFamily)
        {

            // Leaving needs confirmation: only OK starts the quit task with this device's id, and
            // Cancel does nothing.
            AlertDialog.Builder dlg1 = new AlertDialog.Builder(buyActivity);
            dlg1.setIcon(R.drawable.recordings_stopped);
            dlg1.setTitle(getString(R.string.family));
            dlg1.setMessage(R.string.family_dlg_leave_sure);
            dlg1.setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {

                    try
                    {
                        ZapetteSrvQuitTask task = new ZapetteSrvQuitTask();
                        task.execute(MainActivity.activity.device_unique_id);

                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }

                }
            });
            dlg1.setNegativeButton(getString(R.string.dlg_cancel), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {

                }
            });
            dlg1.create().show();
        }
    }

    /**
     * Across these overloads, an icon of -1 means no icon, and a null callback means OK just
     * closes the dialog.
     */
    public void afficherMessage(String msg)
    {
        afficherMessage(msg, -1, null);
    }
    public void afficherMessage(String msg, int icon)
    {
        afficherMessage(msg, icon, null);
    }
    public void afficherMessage(String msg, int icon, Callable<Void> ok)
    {
        AlertDialog.Builder dlg1 = new AlertDialog.Builder(buyActivity);
        if(icon!=-1)dlg1.setIcon(icon);
        dlg1.setTitle(getString(R.string.family));
        dlg1.setMessage(msg);
        dlg1.setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                // The callback runs when OK is pressed; any exception it throws is printed and not
                // propagated.
                if(ok!=null)
                {
                    try {
                        ok.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        dlg1.create().show();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> listview, View view, int position, long id) {
        // Long presses on other lists return false so the default handling can continue.
        if(listview.getId()==R.id.listViewFamily) {
            Family item = (Family) adapterFamily.getItem(position);
            // Placeholder rows have no member, so the press is consumed without showing a dialog.
            if(item==null) return true;
            String msg = String.format(getString(R.string.family_dlg_delete_sure), item.nickname);
            AlertDialog.Builder dlg1 = new AlertDialog.Builder(buyActivity);
            dlg1.setIcon(R.drawable.recordings_error);
            dlg1.setTitle(getString(R.string.family));
            dlg1.setMessage(msg);
            dlg1.setNegativeButton(getString(R.string.dlg_cancel), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {

                }
            });
            dlg1.setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {

                    try
                    {
                        // The member shown in the question, even if the list changed meanwhile.
                        Family family = item;
                        ZapetteSrvDeleteTask task = new ZapetteSrvDeleteTask();
                        // The member's devsibling value is what the delete task receives.
                        task.execute(family.devsibling);

                    }
                    catch(Exception e)
                    {
                        Database.err(e);
                    }

                }
            });

            dlg1.create().show();

            return true;
        }
        return false;
    }
}
