/*
 * Builds recording rows for a list, each showing the title with missed or error tags, episode and
 * subtitle, times, day, size, season label, channel logo or name, and a status icon. getCount and
 * getItem both rescan the chosen list through filtrer, so each lookup walks the list from the
 * start. A row's position shifts whenever the filter or the list changes. In live mode, rows read
 * Database.tabEnregistrementsFinished directly; setModeStatique switches them to a frozen copy.
 */
package com.ag44.zapette2;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Adapter over finished recordings, read either live from Database.tabEnregistrementsFinished or
 * from a static snapshot. Positions count only entries that pass strFilter.
 */
public class EnregistrementsAdapter extends BaseAdapter {
    /**
     * This list is static, so every adapter instance shares the same snapshot.
     */
    static public ArrayList<Enregistrement> tabEnregistrementsStatiques = new ArrayList<Enregistrement>();
    Boolean bModeStatique = false;
    /**
     * An empty value means no filtering. Otherwise a recording passes when its title_normalized
     * contains this text, matched case-sensitively by String.contains.
     */
    String strFilter="";

    /**
     * The snapshot is emptied on every call and refilled only when switching from live to static
     * mode. Passing false returns the adapter to live data.
     */
    public void setModeStatique(Boolean bState) {
        tabEnregistrementsStatiques.clear();
        if (bState && !bModeStatique)
            tabEnregistrementsStatiques.addAll(Database.tabEnregistrementsFinished);
        bModeStatique = bState;
        notifyDataSetChanged();
    }

    public boolean filtrer(Enregistrement enr) {
        boolean bOk = false;

        if (strFilter.equals(""))
            bOk = true;
        else {
            if (enr.title_normalized.contains(strFilter)) {
                bOk = true;
            }
        }
        return (bOk);
    }

    /**
     * Counts matching entries in one pass; with an empty filter this equals the list size.
     */
    public int filtreCompter(ArrayList<Enregistrement> tab) {
        int cpt=0;
        Iterator<Enregistrement> iter = tab.iterator();
        while (iter.hasNext()) {
            Enregistrement enr = iter.next();
            if (filtrer(enr)) {
                cpt++;
            }
        }

        return (cpt);
    }

    /**
     * Returns the i-th matching entry, counting from 0 among matches only. With filter "news" and
     * titles a, news1, b, news2, i=1 returns news2. It returns null when fewer than i+1 entries
     * match.
     */
    public Enregistrement filtreGetNth(ArrayList<Enregistrement> tab, int i) {
        int cpt = 0;
        Enregistrement enr = null;
        Iterator<Enregistrement> iter = tab.iterator();

        while (iter.hasNext()) {
            enr = iter.next();
            if (filtrer(enr)) {
                if (i==cpt)
                    return enr;
                cpt++;
            }
        }

        return null;
    }

    @Override
    public int getCount() {
        int inbr = 0;

        if (bModeStatique)
            inbr = filtreCompter(tabEnregistrementsStatiques);
        else
            inbr = filtreCompter(Database.tabEnregistrementsFinished);

        return inbr;
    }

    @Override
    public Object getItem(int position) {
        // A position past the filtered count gives null instead of an index error.
        if (position >= getCount())
            return null;

        Enregistrement enr = null;
        if (bModeStatique)
            enr=filtreGetNth(tabEnregistrementsStatiques, position);
        else
            enr=filtreGetNth(Database.tabEnregistrementsFinished, position);

        return (enr);
    }

    /*
     * renvoie l'identifiant de l'enregistrement à la position donnée
     */

    @Override
    public long getItemId(int position) {
        // The id comes from the recording, so it stays the same when filtering shifts positions.
        // An out-of-range position or a missing item gives 0.
        if (position >= getCount())
            return 0;

        Enregistrement item = (Enregistrement) getItem(position);
        if (item != null)
            return item.id;
        else
            return 0;
    }

    @Override
    /*
     * Callback utilisé par l'adapter pour récupérer la vue
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        String strLib="";
        // Both formats use the locale from the parent's configuration, so day names are localized.
        SimpleDateFormat sdfJour = new SimpleDateFormat("EEE dd/MM", parent.getResources().getConfiguration().locale);
        SimpleDateFormat sdfHeure = new SimpleDateFormat("HH:mm", parent.getResources().getConfiguration().locale);

        Enregistrement item = (Enregistrement) getItem(position);

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.ligne_recording, null);
        }
        // A missing item still returns an inflated row, so the list never receives null.
        if (item == null)
            return v;

        TextView textViewChaine = (TextView) v.findViewById(R.id.textViewProgChaine2);
        TextView textViewTitre = (TextView) v.findViewById(R.id.textViewTitre);
        TextView textViewErrors = (TextView) v.findViewById(R.id.textViewErrors);
        TextView textViewHeure = (TextView) v.findViewById(R.id.textViewHeure);
        ImageView imageLogo = (ImageView) v.findViewById(R.id.imageViewLogo);
        ImageView imageRecord = (ImageView) v.findViewById(R.id.imageRecord);
        ImageView imageAutorec = (ImageView) v.findViewById(R.id.imageAutorec);
        TextView textPoids = (TextView) v.findViewById(R.id.textViewTitre2);
        TextView textHeure2 = (TextView) v.findViewById(R.id.textViewHeure2);
        TextView textSaison = (TextView) v.findViewById(R.id.textViewPropSeason);
        TextView textSubtitle = (TextView) v.findViewById(R.id.textViewSubtitle);
        RelativeLayout rltvChaine = (RelativeLayout) v.findViewById(R.id.rlTvChaine);
        RelativeLayout rlLogoChaine = (RelativeLayout) v.findViewById(R.id.rlLogoChaine);
        LinearLayout llPoids = (LinearLayout) v.findViewById(R.id.llPoids);

        String strDetail="";
        String strSubtitle = "";

        // Colors are reset on each bind because rows are recycled and may carry values from
        // another recording.
        textViewTitre.setTextColor(Color.BLACK);
        textViewHeure.setTextColor(Color.BLACK);
        textPoids.setTextColor(Color.DKGRAY);
        textSubtitle.setTextColor(Color.DKGRAY);
        textHeure2.setTextColor(Color.BLACK);

        // When both autorec and timerec are set, the timer label wins because it is applied
        // second.
        if (!item.autorec.equals("")) {
            imageAutorec.setImageResource(R.drawable.label_rec_autorec);
        }
        if (!item.timerec.equals("")) {
            imageAutorec.setImageResource(R.drawable.label_rec_timer);
        }

        if (item.autorec.equals("") && item.timerec.equals(""))
            imageAutorec.setVisibility(View.GONE);
        else
            imageAutorec.setVisibility(View.VISIBLE);

        String strMissed="";
        String strError="";
        // A missed status starts on a new line after the title, while an error tag follows
        // directly; both can appear together.
        if (item.status.equals("missed"))
            strMissed="\r\n[" + Database.translate(item.status)+"]";

        if (!item.error.equals(""))
            strError = "["+Database.translate(item.error)+"]";
        strDetail = strMissed + strError;

        strSubtitle = item.subtitle;
        // The episode text comes first, then a CRLF, then the subtitle. With only one of the two
        // present, no separator is added.
        if (!item.episode.equals("")) {
            String strSep = "";
            if (!strSubtitle.equals(""))
                strSep = "\r\n";
            strSubtitle = item.episode + strSep + strSubtitle;
        }

        textSubtitle.setText(strSubtitle);

        if (strSubtitle.equals(""))
            textSubtitle.setVisibility(View.GONE);
        else
            textSubtitle.setVisibility(View.VISIBLE);

        textViewTitre.setText(item.title + strDetail);
        strLib = item.getdataErrorsLibelle();
        textViewErrors.setText(strLib);
        if (strLib.trim().equals(""))
            textViewErrors.setVisibility(View.GONE);
        else
            textViewErrors.setVisibility(View.VISIBLE);
        textViewHeure.setText("");

        // start and stop are seconds, so they are converted to milliseconds for Date.
        Date dateDeb = new Date(item.start * 1000);
        Date dateFin = new Date(item.stop * 1000);
        String strInfo="";
        String strPoids = "";
        if (item.dataSize>0)
            strPoids = Database.formaterPoid(item.dataSize);

        // Gives text such as "20:45 → 22:30", joined by the right-arrow character.
        strInfo = sdfHeure.format(dateDeb) + " \u2192 " + sdfHeure.format(dateFin);
        textViewHeure.setText(strInfo);

        if (strPoids.equals("")) {
            llPoids.setVisibility(View.GONE);
            textPoids.setText("");
        }
        else {
            llPoids.setVisibility(View.VISIBLE);
            textPoids.setText(strPoids);
        }

        strLib=item.getSaisonEpisodeLib();
        if (strLib.equals(""))
            textSaison.setVisibility(View.GONE);
        else {
            textSaison.setText(strLib);
            textSaison.setVisibility(View.VISIBLE);
        }

        // The weekday and dd/MM label is capitalized, and Database picks its text and background
        // colors for that date.
        textHeure2.setText(Database.capitalize(sdfJour.format(dateDeb)));
        textHeure2.setTextColor(Database.getDayTextColor(dateDeb));
        textHeure2.setBackgroundColor(Database.getDayBackgroundColor(dateDeb));

        textViewChaine.setVisibility(View.VISIBLE);
        textViewChaine.setText("?");
        // Only positive channel ids are looked up; 0 or a negative id shows "?" as text.
        if (item.channel>0) {
            // Cleared first, so a chid that matches no channel shows "?" and no recycled logo.
            imageLogo.setImageBitmap(null);
            rlLogoChaine.setVisibility(View.GONE);
            rltvChaine.setVisibility(View.VISIBLE);
            // The loop has no break, so if several channels share the chid, the last one decides
            // what is shown.
            for (int i = 0; i < Database.tabChainesFull.size(); i++) {
                Chaine chaine = Database.tabChainesFull.get(i);
                if (chaine.chid== item.channel) {
                    // A logo bitmap replaces the text badge; without one, the channel name is
                    // shown as text.
                    if (chaine.bmpLogo != null) {
                        imageLogo.setImageBitmap(chaine.bmpLogo);
                        rlLogoChaine.setVisibility(View.VISIBLE);
                        rltvChaine.setVisibility(View.GONE);
                    }
                    else {
                        imageLogo.setImageBitmap(null);
                        textViewChaine.setText(chaine.channelName);
                        rlLogoChaine.setVisibility(View.GONE);
                        rltvChaine.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        else {
            imageLogo.setImageBitmap(null);
            textViewChaine.setText("?");
            rlLogoChaine.setVisibility(View.GONE);
            rltvChaine.setVisibility(View.VISIBLE);
        }

        imageRecord.setVisibility(View.VISIBLE);
        // getStatusIcone chooses the icon, and any recording error overrides the plain status
        // icon.
        imageRecord.setImageResource(item.getStatusIcone());

        return v;
    }
    /*
     * Tous les items sont cliquables
     */

    @Override
    public boolean areAllItemsEnabled() {

        return true;
    }
}
