/*
 * Feeds a list of programme rows from one of three static Database lists, picked once by the mode
 * given to the constructor. The count, item and id lookups all dispatch on that mode. getView
 * inflates the evening layout for the evening list and the standard row layout otherwise. It
 * resets reused fields, then fills title and times from the EpgElem for that position. For the
 * evening list it also fills season, rating stars and the illustration. All modes finish with the
 * channel logo or name and a recording-status icon from Database.
 */
package com.ag44.zapette2;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ProgrammesAdapter extends BaseAdapter
{
    /**
     * Any value other than 0 or 1 falls through to the evening list in every lookup below, so
     * out-of-range modes behave like 2.
     */
    int m_type;//0: grille des programmes - 1: en ce moment - 2: soiree

	public ProgrammesAdapter(int type)
    {
        m_type = type;
    }

    /**
     * The dispatch must match getItem and getView so that every position the list asks for exists
     * in the same source list.
     */
    public int getCount() {
        if(m_type == 0)
            return Database.tabEPG.size();
        else if(m_type == 1)
            return Database.tabEnCeMoment.size();
        else
            return Database.tabSoiree.size();
    }

    public Object getItem(int position) {
        if(m_type == 0)
            return Database.tabEPG.get(position);
        else if(m_type == 1)
            return Database.tabEnCeMoment.get(position);
        else
            return Database.tabSoiree.get(position);
    }

    /**
     * The cast assumes all three lists hold EpgElem; the row id is the element's own id, not its
     * position.
     */
    public long getItemId(int position) {
        EpgElem pe = (EpgElem)getItem(position);
        return pe.id;
    }

	public View getView(int position, View convertView, ViewGroup parent)
    {
        View vi=convertView;
        // Rows are only inflated when nothing is recycled, and the layout choice depends only on
        // the adapter's fixed mode, so a recycled row always has the right layout but still
        // carries the previous row's texts, colours and visibilities.
        if(convertView==null)
        {
            LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(m_type == 2)//soiree
                vi = inflater.inflate(R.layout.ligne_programme_soiree, null);
            else
                vi = inflater.inflate(R.layout.ligne_programme, null);
        }

        TextView textViewProgChaine2 = (TextView)vi.findViewById(R.id.textViewProgChaine2);
        LinearLayout ll = (LinearLayout)vi.findViewById(R.id.llChaine);

        TextView textViewTitre = (TextView)vi.findViewById(R.id.textViewTitre);
        TextView textViewTitre2 = (TextView)vi.findViewById(R.id.textViewTitre2);
        TextView textViewHeure = (TextView)vi.findViewById(R.id.textViewHeure);
        TextView textViewHeureDeb = (TextView)vi.findViewById(R.id.textViewHeureDeb);
        TextView textViewHeureFin = (TextView)vi.findViewById(R.id.textViewHeureFin);
        TextView textViewHeure2 = (TextView)vi.findViewById(R.id.textViewHeure2);

        // Reset first because a recycled row would otherwise keep the previous programme's channel
        // and title.
        textViewProgChaine2.setText("");
        textViewTitre.setText("");

        Color.rgb(200, 200, 200);
        int col2 = Color.rgb(20, 20, 20);

        // Only the row layout has the second-programme fields, so they are only reset when
        // present.
        if(textViewTitre2 != null) {
            textViewTitre2.setText("");
            textViewHeure2.setText("");
            textViewTitre2.setTextColor(col2);
            textViewHeure2.setTextColor(col2);
        }

        ImageView iv = (ImageView)vi.findViewById(R.id.imageViewLogo);
        RelativeLayout rlLogo = (RelativeLayout)vi.findViewById(R.id.rlLogoChaine);
        
        ImageView ivIllu = (ImageView)vi.findViewById(R.id.imageViewIllu);

        //enregistrée ?
        ImageView ivRecord = (ImageView)vi.findViewById(R.id.imageRecord);

        //repere progression
        ProgressBar pb = (ProgressBar) vi.findViewById(R.id.progressBar1);
        
        // One snapshot of the current time per row; the elapsed-minutes progress is computed
        // against it.
        Calendar cNow = Calendar.getInstance();
        Calendar calend = Calendar.getInstance();

        textViewTitre.setTextColor(Color.BLACK);
        textViewProgChaine2.setTextColor(Color.BLACK);

        Chaine c = null;
        EpgElem pe = null;

        if(m_type == 0){//grille des programmes
            // If the list shrank between getCount and this call, the recycled row is returned
            // unfilled instead of crashing.
            try{
                pe = Database.tabEPG.get(position);
            }catch(Exception e){
                return vi;
            }

            c = Database.getChannelFromId(pe.channelid);
            // start and end are seconds since the epoch; the long cast makes the multiplication to
            // milliseconds happen in long arithmetic.
            Date dateDeb = new Date(pe.start * (long)1000);
            Date dateFin = new Date(pe.end * (long)1000);
            calend.setTime(dateDeb);
            //date pour comparer
            long value = cNow.getTimeInMillis() - calend.getTimeInMillis();
            value /= 1000;
            value /= 60;
            pb.setProgress((int) value);
            pb.setMax(pe.duration / 60);
            SimpleDateFormat sdfHeure ;
            sdfHeure = new SimpleDateFormat("HH:mm", Locale.FRENCH);
            textViewHeure.setText(sdfHeure.format(dateDeb));
            textViewHeureFin.setText(sdfHeure.format(dateFin));
            // The next programme is filled in, but this mode then hides those fields and the
            // progress bar.
            if(pe.next!=null){
                textViewTitre2.setText(pe.next.title);
                dateDeb = new Date(pe.next.start * (long)1000);
                dateFin = new Date(pe.next.end * (long)1000);
                textViewHeure2.setText(sdfHeure.format(dateDeb) + " - " +sdfHeure.format(dateFin));
            }
            textViewTitre.setText(pe.title);
            textViewHeure2.setVisibility(View.GONE);
            textViewTitre2.setVisibility(View.GONE);
            pb.setVisibility(View.GONE);
        }else if(m_type == 1){//en ce moment
            textViewHeure.setText("");
            textViewHeure.setTextColor(Color.BLACK);

            pe = Database.tabEnCeMoment.get(position);
            c = Database.getChannelFromId(pe.channelid);

            Date dateDeb = new Date(pe.start * (long)1000);
            Date dateFin = new Date(pe.end * (long)1000);
            calend.setTime(dateDeb);
            //date pour comparer
            long value = cNow.getTimeInMillis() - calend.getTimeInMillis();
            value /= 1000;
            value /= 60;
            // The maximum is set before the progress, so the progress bar clamps the value against
            // this row's duration rather than one left by a recycled row.
            pb.setMax(pe.duration / 60);
            pb.setProgress((int) value);
            //afficher les h de debut et de fin dans le champs de la premiere prog
            SimpleDateFormat sdfHeure ;
            sdfHeure = new SimpleDateFormat("HH:mm", Locale.FRENCH);
            textViewHeure.setText(sdfHeure.format(dateDeb) + " - " +sdfHeure.format(dateFin));
            if(pe.next!=null){
                textViewTitre2.setText(pe.next.title);
                dateDeb = new Date(pe.next.start * (long)1000);
                dateFin = new Date(pe.next.end * (long)1000);
                textViewHeure2.setText(sdfHeure.format(dateDeb) + " - " +sdfHeure.format(dateFin));
            }
            textViewTitre.setText(pe.title);
        }else{//soiree
            LinearLayout llStars = (LinearLayout)vi.findViewById(R.id.llStars);
            TextView textViewSubTitle = (TextView)vi.findViewById(R.id.textViewSubtitle);
            RelativeLayout rlIllu = (RelativeLayout)vi.findViewById(R.id.rlIllu);
            TextView textViewSaisonEpisode = (TextView)vi.findViewById(R.id.textViewPropSeason);
            // White title for the evening layout; the black set earlier is only a default for the
            // other two modes.
            textViewTitre.setTextColor(Color.WHITE);

            pe = Database.tabSoiree.get(position);

            String propStr = pe.getSaisonEpisodeLib();
            // An empty season/episode label collapses the field so it takes no space.
            if(propStr.equals(""))
                textViewSaisonEpisode.setVisibility(View.GONE);
            else
                textViewSaisonEpisode.setVisibility(View.VISIBLE);
            textViewSaisonEpisode.setText(propStr);

            // A rating of -1 hides the stars. Otherwise five stars are rebuilt each time, the
            // first nbZaps filled, e.g. 3 gives three full and two empty. Clearing first keeps a
            // recycled row from collecting stars.
            if(pe.nbZaps == -1){
                llStars.setVisibility(View.GONE);
            }else{
                llStars.setVisibility(View.VISIBLE);
                llStars.removeAllViews();
                for(int i=0;i<5;i++){
                    ImageView ivStar = new ImageView(MainActivity.activity);
                    if(i<pe.nbZaps)
                        ivStar.setImageResource(R.drawable.starzap);
                    else
                        ivStar.setImageResource(R.drawable.starzap_vide);

                    // Each star is 12 dp, e.g. 24 px on a screen with density 2.0.
                    int px = 12;
                    px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px, MainActivity.activity.getResources().getDisplayMetrics());
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(px,px);
                    lp.setMargins(1, 2, 1, 2);
                    ivStar.setLayoutParams(lp);
                    llStars.addView(ivStar);
                }
            }
            vi.requestLayout();

            // Illustrations only show when the loaded EPG carries images. The paid path fits the
            // full image; the other path asks Glide for a 64x48 px decode first.
            if(Database.bEPGHasImages){
                rlIllu.setVisibility(View.VISIBLE);
                if (!pe.image.equals("")) {//on a l'url de l'image
                    boolean paid = MainActivity.getPaid();
                    if(paid) {
                        Glide.with(MainActivity.activity).asBitmap()
                                .load(pe.image)
                                .fitCenter() //fit the image inside the view, keeping its aspect ratio
                                .diskCacheStrategy(DiskCacheStrategy.DATA) //don't cache scaled image
                                .into(ivIllu);
                    }
                    else{
                        Glide.with(MainActivity.activity).asBitmap()
                                .load(pe.image)
                                .override(64, 48)
                                .fitCenter() //fit the image inside the view, keeping its aspect ratio
                                .diskCacheStrategy(DiskCacheStrategy.DATA) //don't cache scaled image
                                .into(ivIllu);
                    }
                }else if(Database.bEPGHasImages){//sinon image par defaut
                    // An empty image URL shows the default illustration.
                    rlIllu.setVisibility(View.VISIBLE);
                    ivIllu.setImageResource(R.drawable.no_illu);
                }
            }else{
                rlIllu.setVisibility(View.GONE);
                // Clearing the bitmap keeps a recycled row from showing the previous programme's
                // picture.
                ivIllu.setImageBitmap(null);
            }

            c = Database.getChannelFromId(pe.channelid);
            Date dateDeb = new Date(pe.start * (long)1000);
            Date dateFin = new Date(pe.end * (long)1000);
            SimpleDateFormat sdfHeure = new SimpleDateFormat("HH:mm", Locale.FRENCH);
            textViewHeureDeb.setText(sdfHeure.format(dateDeb));
            textViewHeureFin.setText(sdfHeure.format(dateFin));
            textViewTitre.setText(pe.title);
            textViewSubTitle.setText(pe.subtitle);
        }

        // Setting all values in listview
        if(c!=null){
            // A loaded logo takes priority over the channel name; the two are shown one at a time.
            if(c.bmpLogo!=null){
                iv.setImageBitmap(c.bmpLogo);
                iv.setVisibility(View.VISIBLE);
                rlLogo.setVisibility(View.VISIBLE);
                ll.setVisibility(View.GONE);
            }else{
                rlLogo.setVisibility(View.GONE);
                iv.setVisibility(View.GONE);
                iv.setImageBitmap(null);
                ll.setVisibility(View.VISIBLE);
                textViewProgChaine2.setText(c.channelName);
            }
        }

        //prog enregistree ?
        ivRecord.setVisibility(View.GONE);
        // Known status strings pick the icon. The icon is hidden first and shown again for any
        // non-empty status.
        String recordStatus = Database.getRecordingStatusFromEpg(pe);
        if(recordStatus.equals("scheduled")){
            ivRecord.setImageResource(R.drawable.hourglass);
        }else if(recordStatus.equals("recording")){
            ivRecord.setImageResource(R.drawable.recording);
        }else if(recordStatus.equals("recordingError")){
            ivRecord.setImageResource(R.drawable.recordingerror);
        }
        else if(recordStatus.equals("completedError")){
            ivRecord.setImageResource(R.drawable.recordingerror);
        }
        else if(recordStatus.equals("completed")){
            ivRecord.setImageResource(R.drawable.recordings_finished);
        }
        if(!recordStatus.equals(""))
            ivRecord.setVisibility(View.VISIBLE);

        return vi;

    }

}
