package com.ag44.zapette2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.Purchase;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The store screen without a store, the not-paid dialog, the Zapette account and family, all refused. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseFamilyTest
{
    /** The buy screen, opened from the main menu. */
    static BuyActivity buy() throws Exception
    {
        MainActivity main = AppRun.start();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_buy));
        Intent i = AppRun.started(main);
        assertEquals(BuyActivity.class.getName(), i.getComponent().getClassName());
        BuyActivity b = Robolectric.buildActivity(BuyActivity.class, i).setup().get();
        AppRun.idle();
        return b;
    }

    /** The buy screen of a subscriber: test code only hands the app a purchased subscription. */
    static BuyActivity buyAsSubscriber() throws Exception
    {
        AppRun.start();
        MainActivity.abonnement = new Purchase("{\"orderId\":\"GPA.1111\",\"productId\":\"zapette_abonnement\",\"purchaseTime\":1700000000000,"
                + "\"purchaseState\":0,\"purchaseToken\":\"t\",\"autoRenewing\":true}", "sig");
        BuyActivity b = buy();
        AppRun.waitFor(() -> AppRun.zapette.actions().contains("family_register"), 10000);
        // The app's tasks share one serial queue: once this one has run, the register task is done.
        new AsyncTask<Void, Void, Void>() { protected Void doInBackground(Void... v) { return null; } }.execute().get(10, TimeUnit.SECONDS);
        AppRun.idle();
        return b;
    }

    @After
    public void noSubscription()
    {
        MainActivity.abonnement = null;
    }

    static String text(BuyActivity b, int id)
    {
        return ((TextView) b.findViewById(id)).getText().toString();
    }

    static int icon(ImageView iv)
    {
        return shadowOf(iv.getDrawable()).getCreatedFromResId();
    }

    /** Waits for the message dialog showing text. */
    static AlertDialog message(String text) throws Exception
    {
        return AppRun.waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d.isShowing() && d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).equals(text))
                    return (AlertDialog) d;
            return null;
        }, 10000);
    }

    static int count(String action)
    {
        int n = 0;
        for (String a : AppRun.zapette.actions())
            if (a.equals(action)) n++;
        return n;
    }

    @Test
    public void buyScreenWithoutStoreOffersNothingAndShowsUnpaid() throws Exception
    {
        BuyActivity b = buy();
        assertFalse(AppRun.main.bStoreStatus);
        assertEquals(0, b.listviewDonation.getAdapter().getCount());
        assertEquals(View.GONE, b.llSubStat.getVisibility());
        assertEquals(View.GONE, b.llFamilyRegister.getVisibility());
        assertEquals(View.GONE, b.listviewFamily.getVisibility());
        assertEquals(View.VISIBLE, b.llFamilyJoin.getVisibility());
        assertEquals(R.drawable.recordings_error, icon(b.ivRegCode));
    }

    @Test
    public void notPaidDialogListsNothingAndLeadsToTheBuyScreen() throws Exception
    {
        MainActivity main = AppRun.start();
        assertFalse(MainActivity.verifierPaid());
        AppRun.idle();
        DialogFragment f = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("notpaid");
        assertTrue(f.getDialog().isShowing());
        View v = f.getView();
        assertEquals(0, ((ListView) v.findViewById(R.id.listViewDonation)).getAdapter().getCount());
        assertFalse(v.findViewById(R.id.btn_jetons).isEnabled());
        v.findViewById(R.id.btnMoreInfo).performClick();
        assertEquals(BuyActivity.class.getName(), AppRun.started(main).getComponent().getClassName());
        f.dismiss();
        AppRun.idle();
    }

    @Test
    public void createAccountOpensTheSiteForTheOrder() throws Exception
    {
        BuyActivity b = buy();
        Database.setSetting(Database.ZAP_SETTING_ORDERID, "GPA.12 34");
        try
        {
            b.btnRegCreateAccount.performClick();
            Intent i = AppRun.started(b);
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals("https://billing.example/billing_create_account/GPA.12+34/", i.getDataString());
        }
        finally
        {
            Database.setSetting(Database.ZAP_SETTING_ORDERID, "");
        }
    }

    @Test
    public void accountCheckRefusedShowsErrorIcon() throws Exception
    {
        BuyActivity b = buy();
        int before = count("billing_verify");
        b.editLogin.setText(" me@example.org ");
        b.editPassword.setText("pw");
        b.btnRegCode.performClick();
        assertEquals(R.drawable.recordings_error, icon(b.ivRegCode));
        assertEquals(before + 1, count("billing_verify"));
        assertEquals("me@example.org", Database.getSettingString(Database.ZAP_SETTING_LOGIN));
        assertEquals("pw", Database.getSettingString(Database.ZAP_SETTING_PASSWORD));
        assertFalse(MainActivity.getPaid());
        // No e-mail: saved as typed, and no check is asked for.
        b.editLogin.setText("");
        b.btnRegCode.performClick();
        assertEquals(before + 1, count("billing_verify"));
        assertEquals("", Database.getSettingString(Database.ZAP_SETTING_LOGIN));
    }

    @Test
    public void subscriberFamilyRegisterRefusedGivesNoCode() throws Exception
    {
        BuyActivity b = buyAsSubscriber();
        assertEquals(View.VISIBLE, b.llSubStat.getVisibility());
        assertTrue(text(b, R.id.tvSubscriptionStatus), text(b, R.id.tvSubscriptionStatus).matches("Purchased on \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d \\(autorenew\\)"));
        assertEquals(View.GONE, b.llFamilyJoin.getVisibility());
        assertEquals("", b.tvCodeFamily.getText().toString());
        assertEquals("Share with up to 0 family members. Code valid for 0 minutes:", text(b, R.id.tvTxtTypeCode));
        assertEquals(0, b.listviewFamily.getAdapter().getCount());
    }

    @Test
    public void subscriberRemovesAMemberRefusedKeepsTheList() throws Exception
    {
        BuyActivity b = buyAsSubscriber();
        BuyActivity.tabFamilies.add(new Family(1, "GPA.1111", "dev-2", "Mamie")); // a member, as a register reply would list
        b.adapterFamily.notifyDataSetChanged();
        b.listviewFamily.getOnItemLongClickListener().onItemLongClick(b.listviewFamily, null, 0, 0);
        message("Remove Mamie from the family?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> AppRun.zapette.actions().contains("family_delete"), 10000);
        new AsyncTask<Void, Void, Void>() { protected Void doInBackground(Void... v) { return null; } }.execute().get(10, TimeUnit.SECONDS);
        AppRun.idle(); // the delete task is done
        assertEquals(1, b.listviewFamily.getAdapter().getCount());
        assertEquals("Mamie", BuyActivity.tabFamilies.get(0).nickname);
        BuyActivity.tabFamilies.clear();
    }

    @Test
    public void joinFamilyRefusedShowsTheServerError() throws Exception
    {
        BuyActivity b = buy();
        b.btnFamilyJoin.performClick();
        message("Enter the family code").dismiss();
        b.editFamilyJoin.setText("ABC123");
        b.btnFamilyJoin.performClick();
        message("Enter a nickname").dismiss();
        assertFalse(AppRun.zapette.actions().contains("family_join"));
        b.editFamilyNickname.setText("Moi");
        b.btnFamilyJoin.performClick();
        AlertDialog d = message("family_join refused by the stand-in server");
        assertNotNull(d);
        assertFalse(Database.getSettingBoolean(Database.ZAP_SETTING_FAMILY_REGISTERED));
        d.dismiss();
    }

    @Test
    public void leaveFamilyRefusedStillClearsMembership() throws Exception
    {
        AppRun.start();
        Database.setSetting(Database.ZAP_SETTING_FAMILY_REGISTERED, true); // this device had joined a family
        BuyActivity b = buy();
        assertEquals(View.VISIBLE, b.llFamilyQuit.getVisibility());
        assertEquals(View.GONE, b.llFamilyJoin.getVisibility());
        b.btnQuitFamily.performClick();
        message("Leave the family?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog d = message("family_quit refused by the stand-in server");
        assertFalse(Database.getSettingBoolean(Database.ZAP_SETTING_FAMILY_REGISTERED));
        d.dismiss();
    }
}
