/*
 * Builds a dialog with one switch per channel tag, listed in Database.tabChannelTags order and
 * preset from Database.isTagOn, plus one switch that picks OR or AND logic for combining tags. On
 * OK the tag ids of the checked switches are joined into a string and stored with the logic
 * choice. After that, the channel data, the EPG display, the programme view and the Now and
 * Tonight adapters are refreshed. The OK handler matches switches to tags by index, so tabSwitch
 * and tabChannelTags must stay in the same order and size.
 */
package com.ag44.zapette2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

public class DialogFragmentChannelTags extends DialogFragment {
    /**
     * Filled in tabChannelTags order while the dialog is built; the OK handler reads entry i as
     * the switch for tag i.
     */
    ArrayList<Switch> tabSwitch=new ArrayList<>();
    Switch switchTags=null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String myIds=Database.TagsGetMyTags();
        String []myids=myIds.split(",");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                AlertDialog.THEME_HOLO_LIGHT);
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view=inflater.inflate(R.layout.dialog_channel_tags, null);
        TextView tvAide=view.findViewById(R.id.textView5);

        switchTags=(Switch)view.findViewById(R.id.switchTags);
        switchTags.setTextOn(getString(R.string.tags_logic_or));
        switchTags.setTextOff(getString(R.string.tags_logic_and));
        switchTags.setTextOn("");
        switchTags.setTextOff("");
        // Checked means OR: the OK handler stores "OR" when this switch is on and "AND" otherwise.
        switchTags.setChecked(Database.isTagLogicOR());

        LinearLayout llTags=(LinearLayout)view.findViewById(R.id.llTags);

        for (int i=0;i<Database.tabChannelTags.size();i++)
        {
            TVHTag tag=Database.tabChannelTags.get(i);

            CheckBox cb=new CheckBox(getActivity());

            Switch sw=new Switch(getActivity());
            tabSwitch.add(sw);
            sw.setTextOn(getString(R.string.autorec_day_enabled));
            sw.setTextOff(getString(R.string.autorec_day_disabled));
            sw.setText("  "+Database.capitalize(tag.tagName));
            // Each switch starts in the tag's current stored state, so pressing OK without changes
            // stores the same selection again.
            sw.setChecked(Database.isTagOn(tag.tagId));
            sw.setGravity(Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL);

            sw.setTextColor(Color.WHITE);
            sw.setTypeface(Typeface.DEFAULT_BOLD);



            // Rows alternate colours so adjacent tags are easy to tell apart: even indexes use
            // rgb(35,78,98) and odd indexes rgb(12,49,66), so index 0 is the lighter one and index
            // 1 the darker.
            int bgcolor1=35;
            int bgcolor2=78;
            int bgcolor3=98;

            if (i%2!=0)
            {
                bgcolor1=12;
                bgcolor2=49;
                bgcolor3=66;

            }
            sw.setBackgroundColor(Color.rgb(bgcolor1, bgcolor2, bgcolor3));
            sw.setPadding(20,10,20,10);


            llTags.addView(sw);

        }

        builder.setView(view)
        // Action du bouton OK
                .setPositiveButton(R.string.dlg_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                String mytags="";

                                // Each checked tag adds its id followed by a comma, so tags 3 and
                                // 7 give "3,7," with a trailing comma; with nothing checked the
                                // stored string is empty.
                                for (int i=0;i<Database.tabChannelTags.size();i++) {
                                    if (tabSwitch.get(i).isChecked())
                                    {
                                        mytags+=""+Database.tabChannelTags.get(i).tagId+",";
                                    }
                                }


                                Database.TagsSetMyTags(mytags);
                                Database.TagsSetMyTagsLogic((switchTags.isChecked()?"OR":"AND"));

                                Database.log("TAGS SETTING="+mytags);

                                // Once the new tag settings are stored, the channel data and every
                                // screen showing it are updated. The view and adapter references
                                // are static fields that are null when their screen has not been
                                // created, hence the null checks before each refresh.
                                Database.db.traiterChaines();
                                Database.db.RemplirEncemoment(); // the Now and Tonight lists follow the new channels
                                ThreadDownloadEPG.threadDLEPG.MAJGUI();
                                if (ProgrammesView.programmesView!=null)
                                {
                                    ProgrammesView.programmesView.refresh();
                                }

                                if (MainActivity.m_adapterNow!=null)
                                {
                                    MainActivity.m_adapterNow.notifyDataSetChanged();
                                }
                                if (MainActivity.m_adapterSoiree!=null)
                                {
                                    MainActivity.m_adapterSoiree.notifyDataSetChanged();
                                }

                                Database.db.traiterChaines();
                            }
                        })

                // Action du bouton Annuler
                .setNegativeButton(R.string.dlg_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancel only closes the dialog, so switch changes made in it are
                                // not stored.
                                getDialog().cancel();
                            }
                        });
        return builder.create();
    }
}
