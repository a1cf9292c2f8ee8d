/*
 * Shows one channel, chosen by the int argument "channelid": its logo, name, number, one label per
 * tag, and a list of its service uuids. The view button asks TvController to show the channel, and
 * a long press vibrates and calls visualiserRecordingSurTV with "1". Tapping a service row passes
 * that uuid to visualiserService. Each service row also names every channel in
 * Database.tabChainesFull that has a service sharing the uuid's prefix up to its last slash.
 * Errors while loading the channel dismiss the dialog.
 */
package com.ag44.zapette2;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

public class DialogFragmentInfoChaine extends DialogFragment implements View.OnClickListener, View.OnLongClickListener , AdapterView.OnItemClickListener{
    /**
     * Set by the constructor, so it always points to the most recently created instance; refresh
     * can then be reached through it.
     */
    public static DialogFragmentInfoChaine dialog;
    public DialogFragmentInfoChaine()
    {
        dialog=this;
    }
    Chaine chaine=null;

    ServiceAdapter adapter=null;
    ListView lvServices=null;

    TextView tvTags=null;
    LinearLayout llTags=null;

    /**
     * Reloads the channel from the arguments and gives the list a new adapter. It needs lvServices
     * from onCreateView; if that is still null, or the arguments are missing, the exception is
     * caught and the dialog is dismissed.
     */
    public void refresh()
    {
        try {
            Bundle bun = getArguments();
            int channelid = bun.getInt("channelid");

            chaine= Database.getChannelFromId(channelid);

            adapter=new ServiceAdapter(chaine);
            lvServices.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
        catch (Exception e)
        {
            dismiss();
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // getDialog() returns null when the fragment is not shown as a dialog, and requestFeature
        // throws once the window content exists; in either case the exception is ignored and the
        // layout is still inflated.
        try {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        catch (Exception e)
        {

        }


        View view=inflater.inflate(R.layout.dialog_info_chaine, null);

        ImageButton btnView=(ImageButton)view.findViewById(R.id.btnView);
        ImageView ivLogo=(ImageView)view.findViewById(R.id.ivLogo);
        TextView tvChaine=(TextView)view.findViewById(R.id.tvChannelName);
        TextView tvChaineNumber=(TextView)view.findViewById(R.id.tvChannelNum);


        lvServices=(ListView)view.findViewById(R.id.lvServices);
        lvServices.setOnItemClickListener(this);
        tvTags=(TextView)view.findViewById(R.id.tvTags);
        llTags=(LinearLayout)view.findViewById(R.id.llTags);


        // An exception here, such as from missing arguments or a channel that cannot be used, is
        // logged through Database.err and dismisses the dialog; the inflated view is still
        // returned.
        try {
            Bundle bun = getArguments();
            int channelid = bun.getInt("channelid");

            chaine = Database.getChannelFromId(channelid);

            adapter=new ServiceAdapter(chaine);
            lvServices.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            ivLogo.setImageBitmap(chaine.bmpLogo);
            tvChaine.setText(chaine.channelName);
            tvChaineNumber.setText("#"+chaine.channelNumber);


            btnView.setOnClickListener(this);
            btnView.setOnLongClickListener(this);

            // One label per channel tag
            for (int i=0;i<chaine.tabTags.size();i++) {

                // Tag ids come from the channel; when Database has no tag with that id, the label
                // shows the numeric id instead of a name.
                int tagId=chaine.tabTags.get(i);

                TVHTag tag=Database.getTagFromId(tagId);

                TextView bouton = new TextView(getContext());
                bouton.setTextColor(Color.WHITE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // A 2-pixel right margin keeps neighbouring tag labels apart in the horizontal
                // row.
                params.setMargins(0, 0, 2, 0);

                if (tag!=null)
                    bouton.setText(tag.tagName);
                else
                    bouton.setText(String.valueOf(tagId));
                bouton.setBackgroundResource(R.drawable.bg_tag);
                llTags.addView(bouton, params);
            }



            String sameMux="";
            if (!sameMux.equals(""))
            {
                sameMux=sameMux.substring(0,sameMux.length()-2);
                sameMux=getString(R.string.channel_info_same_mx)+" : "+sameMux;
            }
        } catch (Exception e) {
            Database.err(e);
            dismiss();
        }

        return view;
    }

    @Override
    public void onClick(View v) {

        // Only the view button is registered for clicks, so it is the only case handled.
        switch (v.getId()) {
            case R.id.btnView:
                TvController.controller.visualiserChaine(chaine.chid);
                break;

        }
    }

    @Override
    public boolean onLongClick(View v)
    {
        Database.vibrate();
        TvController.controller.visualiserRecordingSurTV(chaine.chid,"1");

        // Returning true consumes the long press, so the normal click does not also fire.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // ServiceAdapter items are the service uuid strings, so the tapped row's uuid goes
        // straight to the controller.
        String serviceUUID = (String)adapter.getItem(position);
        TvController.controller.visualiserService(serviceUUID);
    }

    /**
     * Adapter over the channel's tabServices list; each item is a uuid string. getCount returns 0
     * when the channel or its service list is null, so the list stays empty rather than failing.
     */
    class ServiceAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            if ((chaine==null))
                return 0;
            else
            if (chaine.tabServices==null)
                return 0;
            else
                return chaine.tabServices.size();
        }

        @Override
        public Object getItem(int position) {
            return chaine.tabServices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public ArrayList<Chaine> tabChaines=new ArrayList<Chaine>();

        public Chaine chaine;


        public ServiceAdapter( Chaine chaine)
        {
            this.chaine=chaine;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String uuid=chaine.tabServices.get(position);
            View line = convertView;

            if (convertView == null)
            {
                LayoutInflater li = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                line = li.inflate(R.layout.ligne_chaines, null);   //assign a new, empty xml file to this variable for now
            }
            if ((chaine==null))
                return line;    //no channel: return the row as it is

            TextView tvChaine=(TextView)line.findViewById(R.id.tvChaine);
            TextView tvMultiplex=(TextView)line.findViewById(R.id.tvMultiplexe);
            tvChaine.setTextColor(Color.BLACK);

            tvChaine.setText(uuid);
            String sameMux="";
            Chaine c=null;


            // The prefix is everything up to and including the last slash, so "x/y/z" gives
            // "x/y/". A uuid with no slash gives lastIndexOf -1 and an empty prefix, which every
            // service matches.
            String serviceIP=uuid;
            serviceIP=serviceIP.substring(0,serviceIP.lastIndexOf("/")+1);

            // Scans all services of every channel, including this one. A channel adds its name
            // once for each matching service, so it can appear more than once in the list.
            for (int i=0;i<Database.tabChainesFull.size();i++) {
                c=Database.tabChainesFull.get(i);

                for (int j=0;j<c.tabServices.size();j++)
                {
                    String nextIP=c.tabServices.get(j);
                    if (nextIP.startsWith(serviceIP))
                    {
                        String serviceName=nextIP.substring(nextIP.lastIndexOf("/")+1,nextIP.length());
                        sameMux+=c.channelName+", ";
                    }

                }
            }
            // Drops the trailing ", " (two characters) and adds the localized label in front. When
            // nothing matched, the text stays empty.
            if (!sameMux.equals(""))
            {
                sameMux=sameMux.substring(0,sameMux.length()-2);
                sameMux=getString(R.string.channel_info_same_mx)+" : "+sameMux;
            }

            tvMultiplex.setText(sameMux);

            return line;
        }
    }

    /**
     * Items are the channel's tag ids. Its rows build the same same-prefix channel line as
     * ServiceAdapter, using the service at the same position. It also scans Database.tabServices
     * for a uuid equal to the tag id text, stopping at the first match or at the end of the list.
     */
    class TagsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return chaine.tabTags.size();
        }
        @Override
        public Object getItem(int position) {
            return chaine.tabTags.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }

        public Chaine chaine;

        public TagsAdapter( Chaine chaine)
        {
            this.chaine=chaine;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String serviceid=""+String.valueOf(chaine.tabTags.get(position));
            String uuid=chaine.tabServices.get(position);
            View line = convertView;

            if (convertView == null)
            {
                LayoutInflater li = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                line = li.inflate(R.layout.ligne_chaines, null);   //assign a new, empty xml file to this variable for now
            }
            if ((chaine==null))
                return line;    //no channel: return the row as it is

            TextView tvChaine=(TextView)line.findViewById(R.id.tvChaine);
            TextView tvMultiplex=(TextView)line.findViewById(R.id.tvMultiplexe);
            tvChaine.setTextColor(Color.BLACK);

            int index=0;
            while (index<Database.tabServices.size())
            {
                if (Database.tabServices.get(index).uuid.equals(serviceid))
                    break;
                index++;
            }

            tvChaine.setText(uuid);
            String sameMux="";
            Chaine c=null;

            String serviceIP=uuid;
            serviceIP=serviceIP.substring(0,serviceIP.lastIndexOf("/")+1);

            for (int i=0;i<Database.tabChainesFull.size();i++) {
                c=Database.tabChainesFull.get(i);

                for (int j=0;j<c.tabServices.size();j++)
                {
                    String nextIP=c.tabServices.get(j);
                    if (nextIP.startsWith(serviceIP))
                    {
                        String serviceName=nextIP.substring(nextIP.lastIndexOf("/")+1,nextIP.length());
                        sameMux+=c.channelName+", ";
                    }

                }
            }
            if (!sameMux.equals(""))
            {
                sameMux=sameMux.substring(0,sameMux.length()-2);
                sameMux=getString(R.string.channel_info_same_mx)+" : "+sameMux;
            }

            tvMultiplex.setText(sameMux);

            return line;
        }
    }
}
