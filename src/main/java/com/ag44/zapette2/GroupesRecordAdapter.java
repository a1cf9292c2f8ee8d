/*
 * Feeds an expandable list whose groups are GroupeRecords from Database.tabGroupesRecords and
 * whose children are their Enregistrement entries. No filtered copy is built: getGroupCount counts
 * the groups that pass filtrer, and getGroup walks the list again to find the nth passing one, so
 * every position refers to the filtered order and shifts whenever strFilter or the list changes.
 * Group rows show the first record's channel and title with the group's date, count and total
 * size; child rows show each recording's times, status, errors and season label. Channel logos are
 * looked up by id in Database.tabChainesFull on every bind.
 */
package com.ag44.zapette2;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class GroupesRecordAdapter extends BaseExpandableListAdapter {

    /**
     * Matched by a plain case-sensitive substring test against strLib_normalized, so it only finds
     * text written the way MainActivity.normaliser writes names; an empty filter keeps every
     * group.
     */
    String strFilter = "";




    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {

        // Built on each call from the parent's locale; the pattern gives an abbreviated day name
        // followed by day/month.
        SimpleDateFormat sdfFull = new SimpleDateFormat("EEE dd/MM", parent.getResources().getConfiguration().locale);
        GroupeRecords gr = (GroupeRecords) getGroup(groupPosition);

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.ligne_groupe_record, null);
        }

        // getGroup returns null when the position is outside the filtered range, and the row is
        // returned without being filled.
        if(gr == null)
            return convertView;

        ImageView chaineLogo     = (ImageView)convertView.findViewById(R.id.ivChaine);
        // The group row is drawn from its first record, the newest one once trierRecords has run;
        // an empty group would throw here.
        Enregistrement er        = gr.tabRecords.get(0);
        TextView tvChaine        = (TextView)convertView.findViewById(R.id.tvChaine);
        TextView textViewTitre   = (TextView)convertView.findViewById(R.id.textViewTitre);
        TextView textViewDate    = (TextView)convertView.findViewById(R.id.textViewDate);
        TextView textViewSize    = (TextView)convertView.findViewById(R.id.textViewSize);
        RelativeLayout rlChaine  = (RelativeLayout)convertView.findViewById(R.id.rlTvChaine);
        RelativeLayout rlLogo    = (RelativeLayout)convertView.findViewById(R.id.rlLogoChaine);

        tvChaine.setTextColor(Color.BLACK);

        // A recycled row is cleared first, so a channel of 0 or one that is not found shows "?".
        chaineLogo.setImageBitmap(null);
        tvChaine.setText("?");
        rlChaine.setVisibility(View.VISIBLE);
        rlLogo.setVisibility(View.GONE);

        // The loop does not stop at a match, so if several entries share the channel id, the last
        // one decides what is shown.
        if(er.channel > 0) {
            for (int i=0; i < Database.tabChainesFull.size(); i++) {
                Chaine chaine = Database.tabChainesFull.get(i);

                if (chaine.chid != er.channel)
                    continue;

                // A logo, when loaded, replaces the channel name; the two layouts are toggled so
                // only one is visible.
                if (chaine.bmpLogo != null) {
                    chaineLogo.setImageBitmap(chaine.bmpLogo);
                    // Le texte...
                    rlChaine.setVisibility(View.GONE);
                    // ...ou le logo
                    rlLogo.setVisibility(View.VISIBLE);
                } else {
                    tvChaine.setText(chaine.channelName);
                    // Le texte...
                    rlChaine.setVisibility(View.VISIBLE);
                    // ...ou le logo
                    rlLogo.setVisibility(View.GONE);
                }
            }
        }

        textViewTitre.setText(gr.tabRecords.get(0).title);
        String strDate = sdfFull.format(gr.dateLast);
        // Only the first character of the formatted date is upper-cased, so a lower-case day name
        // gets a capital.
        textViewDate.setText(strDate.substring(0, 1).toUpperCase() + strDate.substring(1));
        // Two lines: the record count, e.g. "x 3", then the formatted total size.
        textViewSize.setText("x "+ gr.tabRecords.size() + "\r\n" + Database.formaterPoid(gr.totalSize));

        LinearLayout llGrp = (LinearLayout)convertView.findViewById(R.id.llGrp);
        // The background marks whether the group is open.
        if(isExpanded)
            llGrp.setBackgroundResource(R.drawable.bg_grouprec_selected);
        else
            llGrp.setBackgroundResource(R.drawable.bg_grouprec);

        // Padding is set after the background because setBackgroundResource can replace the view's
        // padding with the drawable's own.
        llGrp.setPadding(10, 2,10,2);

        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Pour remplir le contenu de la ListView, grâce à ligne_recording.xml
        SimpleDateFormat sdfFull = new SimpleDateFormat("EEE dd/MM", parent.getResources().getConfiguration().locale);
        // Two formatters from the parent's locale: one for the day label, one for start and stop
        // times as 24-hour HH:mm.
        SimpleDateFormat sdfHour = new SimpleDateFormat("HH:mm", parent.getResources().getConfiguration().locale);

        Enregistrement er = (Enregistrement)getChild(groupPosition, childPosition);

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.ligne_recording, null);
        }

        if(er == null)
            return convertView;

        TextView textProgChaine2       = (TextView)convertView.findViewById(R.id.textViewProgChaine2);
        TextView textViewTitre         = (TextView)convertView.findViewById(R.id.textViewTitre);
        TextView textViewErrors        = (TextView)convertView.findViewById(R.id.textViewErrors);
        TextView textViewHeure         = (TextView)convertView.findViewById(R.id.textViewHeure);
        TextView textViewPropSeason    = (TextView)convertView.findViewById(R.id.textViewPropSeason);
        RelativeLayout rlChaine        = (RelativeLayout)convertView.findViewById(R.id.rlTvChaine);
        RelativeLayout rlLogo          = (RelativeLayout)convertView.findViewById(R.id.rlLogoChaine);
        ImageView ibChaine             = (ImageView)convertView.findViewById(R.id.imageViewLogo);
        ImageView imageViewStatus      = (ImageView)convertView.findViewById(R.id.imageRecord);
        ImageView ivAutorec            = (ImageView)convertView.findViewById(R.id.imageAutorec);
        TextView textViewTitre2        = (TextView)convertView.findViewById(R.id.textViewTitre2);
        TextView tvHeure2              = (TextView)convertView.findViewById(R.id.textViewHeure2);
        TextView tvSubtitle            = (TextView)convertView.findViewById(R.id.textViewSubtitle);

        // Colours are reset on each bind because recycled rows may carry colours from an earlier
        // row.
        textViewTitre.setTextColor(Color.BLACK);
        textViewHeure.setTextColor(Color.BLACK);
        textViewTitre2.setTextColor(Color.DKGRAY);
        tvSubtitle.setTextColor(Color.DKGRAY);
        tvHeure2.setTextColor(Color.BLACK);

        // The timer label is applied after the autorec one, so a recording with both shows the
        // timer label; with neither, the label is hidden.
        if(!er.autorec.equals(""))
            ivAutorec.setImageResource(R.drawable.label_rec_autorec);
        if(!er.timerec.equals(""))
            ivAutorec.setImageResource(R.drawable.label_rec_timer);
        ivAutorec.setVisibility((er.autorec.equals("") && er.timerec.equals("")) ? View.GONE : View.VISIBLE);
        // Afficher un flag "autorec" ou "rec"

        String texteRemarquesEnregistrement = "";

        // A missed recording adds its translated status on a new line under the title, and any
        // error is appended in brackets after it, e.g. title, line break, "[missed][error]" in
        // translated form.
        if(er.status.equals("missed")) {
            texteRemarquesEnregistrement = "\r\n[" + Database.translate(er.status) + "]";
        }

        if(!er.error.equals("")) {
            texteRemarquesEnregistrement += "[" + Database.translate(er.error) + "]";
        }

        String strSubtitle = er.subtitle;
        // The episode line goes above the subtitle, with a line break only when both are
        // non-empty; the view is hidden when the result is empty.
        if(!er.episode.equals(""))
            strSubtitle = er.episode + (strSubtitle.equals("") ? "" : "\r\n") + strSubtitle;

        tvSubtitle.setText(strSubtitle);
        tvSubtitle.setVisibility( strSubtitle.equals("") ? View.GONE : View.VISIBLE);

        textViewTitre.setText(er.title + texteRemarquesEnregistrement);

        textViewHeure.setText("");

        String strErrors = er.getdataErrorsLibelle();
        textViewErrors.setText(strErrors);
        // Whitespace-only error text counts as empty and hides the view.
        textViewErrors.setVisibility( strErrors.trim().equals("") ? View.GONE : View.VISIBLE);

        // Start and stop are stored in seconds and converted to milliseconds for Date.
        Date recstart = new Date(er.start * 1000L);
        Date recstop = new Date(er.stop * 1000L);
        // A size of 0 or less gives an empty string, which selects the subtitle branch below.
        String strSize = (er.dataSize > 0 ? Database.formaterPoid(er.dataSize) : "");

        textViewHeure.setText(sdfHour.format(recstart) + " \u2192 " + sdfHour.format(recstop));
        // textViewTitre2 shows the file size when there is one, otherwise the raw subtitle, which
        // may leave it visible but blank.
        if(strSize.equals("")) {
            // Show subtitle only
            textViewTitre2.setVisibility(View.VISIBLE);
            textViewTitre2.setText(er.subtitle);
        } else {
            // There is a file size
            textViewTitre2.setVisibility(View.VISIBLE);
            textViewTitre2.setText(strSize);
        }

        String strPropSeason = er.getSaisonEpisodeLib();
        // The season and episode label is hidden when getSaisonEpisodeLib returns an empty string.
        if(strPropSeason.equals(""))
            textViewPropSeason.setVisibility(View.GONE);
        else {
            textViewPropSeason.setText(strPropSeason);
            textViewPropSeason.setVisibility(View.VISIBLE);
        }

        // The day label uses the same pattern as group rows, and its colours come from Database
        // per day of the recording's start.
        tvHeure2.setText(Database.capitalize(sdfFull.format(recstart)));
        tvHeure2.setTextColor(Database.getDayTextColor(recstart));
        tvHeure2.setBackgroundColor(Database.getDayBackgroundColor(recstart));

        final int chid = er.channel;
        // Le logo de la chaîne
        ibChaine.setImageResource(R.drawable.vide100);
        textProgChaine2.setVisibility(View.VISIBLE);
        textProgChaine2.setText("?");
        rlLogo.setVisibility(View.GONE);
        rlChaine.setVisibility(View.VISIBLE);

        // Same lookup as the group row; with no break, the last entry matching the id wins.
        if(chid > 0) {
            for (int i=0; i < Database.tabChainesFull.size(); i++) {
                Chaine chaine = Database.tabChainesFull.get(i);

                if (chaine.chid != chid)
                    continue;

                if (chaine.bmpLogo != null) {
                    ibChaine.setImageBitmap(chaine.bmpLogo);
                    // Le logo...
                    rlLogo.setVisibility(View.VISIBLE);
                    // ...ou le texte
                    rlChaine.setVisibility(View.GONE);
                } else {
                    // The bitmap is cleared so a recycled row does not keep another channel's
                    // logo.
                    ibChaine.setImageBitmap(null);
                    textProgChaine2.setText(chaine.channelName);
                    // Le logo...
                    rlLogo.setVisibility(View.GONE);
                    // ...ou le texte
                    rlChaine.setVisibility(View.VISIBLE);
                }
            }
        }

        imageViewStatus.setVisibility(View.VISIBLE);
        imageViewStatus.setImageResource(er.getStatusIcone());

        return convertView;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The group is resolved through its filtered position, so children always follow the
        // visible group order.
        return ((GroupeRecords)getGroup(groupPosition)).tabRecords.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids combine both positions, e.g. group 2, child 5 gives 2005; they stay distinct only
        // while a group has fewer than 1000 children.
        return groupPosition * 1000 + childPosition;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        return super.getChildType(groupPosition, childPosition);
    }

    @Override
    public int getChildTypeCount() {
        return super.getChildTypeCount();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return ((GroupeRecords)getGroup(groupPosition)).tabRecords.size();
    }

    @Override
    public long getCombinedChildId(long groupId, long childId) {
        return super.getCombinedChildId(groupId, childId);
    }

    @Override
    public long getCombinedGroupId(long groupId) {
        return super.getCombinedGroupId(groupId);
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Positions are mapped through the filter on every call, which walks the list from the
        // start each time.
        return filtreGetNth(Database.tabGroupesRecords, groupPosition);
    }

    /**
     * Comme le filtre se fait avec "contains", pas besoin de regex
     */
    public boolean filtrer(GroupeRecords gr) {
        // Si nul, on valide
        if(strFilter.equals(""))
            return true;
        // Si ça "contains", on valide
        return gr.strLib_normalized.contains(strFilter);
    }

    /**
     * Combien de lignes compteront dans la filteredlist?
     */
    public int filtreCompter(ArrayList<GroupeRecords> origList) {
        // Counts with the same test that filtreGetNth applies, so the count and the lookup always
        // agree on which groups exist.
        int nbResultats = 0;
        for (GroupeRecords gr : origList) {
            // Virer ce qui est hors filtre
            if(!filtrer(gr))
                continue;
            // Incrémentation compteur de résultats valides
            nbResultats++;
        }
        return nbResultats;

    }

    /**
     * Renvoi le nième record dans la liste filtrée qu'il serait; ceci évite de construire une filteredlist
     * @param origList      La liste brute
     * @param nieme         La position souhaitée. Pour la retrouver, on scruterait chq élém de la liste en le filtrant.
     */
    public GroupeRecords filtreGetNth(ArrayList<GroupeRecords> origList, int nieme) {
        int compteurPosition = 0;
        // The counter advances only for groups that pass the filter: with groups A, B, C and B
        // filtered out, nieme 1 returns C.
        for (GroupeRecords gr : origList) {
            // Virer ce qui est hors filtre
            if(!filtrer(gr))
                continue;
            // Si égal, alors élément trouvé
            if(nieme == compteurPosition)
                return gr;
            // Sinon on continue de scruter
            compteurPosition++;
        }
        // Reached when nieme is at or beyond the filtered count.
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Derived from position only, in the same scheme as getChildId, so a group's id changes
        // when filtering moves it.
        return groupPosition * 1000;
    }

    @Override
    public int getGroupCount() {
        return filtreCompter(Database.tabGroupesRecords);
    }

    @Override
    public int getGroupType(int groupPosition) {
        return super.getGroupType(groupPosition);
    }

    @Override
    public int getGroupTypeCount() {
        return super.getGroupTypeCount();
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positional and shift with the filter, so the list must not treat them as stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
    }

}
