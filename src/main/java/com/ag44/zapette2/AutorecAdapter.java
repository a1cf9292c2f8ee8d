/*
 * Feeds the automatic recording rules in Database.tabAutorec into rows built from ligne_autorec.
 * For each rule, getView fills in the priority, day marks, title, start times and the counts of
 * finished and upcoming recordings linked to it. It also shows the channel logo, or the channel
 * name, looked up in Database.tabChainesFull. Positions past the end give null, 0 or an empty uuid
 * rather than throwing.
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

import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.List;

public class AutorecAdapter extends BaseAdapter
{
    //--------------------------------------------------------------------------------------------------------------------------------------------------
    // EVENTS

    //----------------------------------------------------------------
    // getCount

    @Override
    public int getCount()
    {
        // The count is read live from Database.tabAutorec, so notifyDataSetChanged is needed after
        // that list changes.
        return Database.tabAutorec.size();

    }

    //----------------------------------------------------------------
    // getItem

    @Override
    public Object getItem(int position)
    {
        // Positions at or past the end return null, and getView relies on that to skip filling the
        // row.
        if (position >= getCount())
            return null;
                return Database.tabAutorec.get(position);			// L'item sélectionné
    }

    //----------------------------------------------------------------
    // getItemId

    @Override
    public long getItemId(int position)
    {
        if (position >= getCount())
            return 0;
            return position;			// La ligne sélectionnée
    }

    //----------------------------------------------------------------
    // getUuid

    public String getUuid(int position)
    {

        // Returns the rule's id, or an empty string past the end of the list.
        if (position >= getCount())
            return "";
        else
        {
            Autorec autorec = (Autorec) getItem(position);

            if (autorec != null)
                return autorec.id;
            else
                return "";
        }
    }

    //----------------------------------------------------------------
    // getView

    public View getView(int position, View convertView, ViewGroup parent)
    {
        View vi = convertView;					// L'élément de présentation

        Autorec rec = (Autorec) getItem(position);


        // A row is inflated only when no recycled view is given; a recycled row keeps its previous
        // contents until the code below overwrites them.
        if (convertView == null)
        {
            LayoutInflater inflater;
            inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.ligne_autorec, null);


        }
        // For a position past the end, getItem returns null and the row is returned unchanged.
        if (rec != null)
        {
            LinearLayout llNbRec = (LinearLayout) vi.findViewById(R.id.llNbRec);
            TextView textViewProgChaine2 = (TextView) vi.findViewById(R.id.textViewProgChaine2);
            TextView textViewTitre = (TextView) vi.findViewById(R.id.textViewTitre);
            TextView textViewTitle = (TextView) vi.findViewById(R.id.textViewTitle);
            TextView textViewSoustitre = (TextView) vi.findViewById(R.id.textViewSoustitre);

            TextView textViewHeure = (TextView) vi.findViewById(R.id.textViewHeure);

            TextView tvUpcoming = (TextView) vi.findViewById(R.id.tvUpcoming);
            TextView tvDone = (TextView) vi.findViewById(R.id.tvDone);


            ImageView imageViewLogo = (ImageView) vi.findViewById(R.id.imageViewLogo);
            final JoursDisplayView joursView = (JoursDisplayView) vi.findViewById(R.id.joursview);

            RelativeLayout rlTvChaine = (RelativeLayout) vi.findViewById(R.id.rlTvChaine);
            RelativeLayout rlLogoChaine = (RelativeLayout) vi.findViewById(R.id.rlLogoChaine);

            final PriorityView priView = (PriorityView) vi.findViewById(R.id.viewPrio);
            // calculerPriorite resolves priority 6 to the DVR config's default before the priority
            // is drawn.
            priView.setPriority(rec.calculerPriorite());

            joursView.setData(rec.daysofweek);

            // Colors are reset to black on every call because a recycled row may still carry
            // another rule's disabled color.
            textViewTitre.setTextColor(Color.BLACK);

                textViewTitle.setTextColor(Color.BLACK);

                textViewHeure.setTextColor(Color.BLACK);
            textViewSoustitre.setTextColor(Color.BLACK);

            // An enabled value of 0 greys out all four text views.
            if (rec.enabled == 0)
                {
                int colorDisabled = ContextCompat.getColor(MainActivity.activity, R.color.enregistrement_disabled_text);
                textViewTitre.setTextColor(colorDisabled);
                textViewTitle.setTextColor(colorDisabled);
                textViewHeure.setTextColor(colorDisabled);
                textViewSoustitre.setTextColor(colorDisabled);
                }


            // Same fallback as getLib: name, or title when name is empty.
            String titrePrincipal = rec.name;
            if (rec.name.equals(""))
                titrePrincipal = rec.title;




            // Counts entries of tabEnregistrementsFinished linked to this autorec by id; the total
            // is shown in tvDone. The next loop counts tabUpcoming for tvUpcoming.
            int nbDone = 0;
            for (int i = 0; i < Database.tabEnregistrementsFinished.size(); i++)
            {
                if (Database.tabEnregistrementsFinished.get(i).autorec.equals(rec.id))
                    nbDone++;
            }

            int nbUpcoming = 0;
            for (int i = 0; i < Database.tabUpcoming.size(); i++)
            {
                if (Database.tabUpcoming.get(i).autorec.equals(rec.id))
                    nbUpcoming++;
            }

            tvUpcoming.setText("" + nbUpcoming);
            tvDone.setText("" + nbDone);

            textViewTitre.setText(titrePrincipal);
                textViewTitle.setText(rec.title);


                // The second title line is hidden when it would repeat the main title, as happens
                // when name is empty.
                textViewTitle.setVisibility(rec.title.equals(titrePrincipal) ? View.GONE : View.VISIBLE);

                // Gives two lines: the start time, then start_window, each empty when its value is
                // "Any".
                String hnow = rec.formatStart() +
                "\r\n" + rec.formatStop();


                textViewHeure.setText(hnow);

                textViewSoustitre.setText(rec.weekdays);


                String soustitre = "";
                // dowi runs from 2 to 8, so labels start at Calendar.MONDAY (2). For dowi = 2,
                // isDayInAutorec(1) tests bit 0, so bit 0 of daysofweek is listed as Monday.
                int iStartingDay = 2;//(1-7)
                for (int dowi = iStartingDay; dowi < iStartingDay + 7; dowi++)
                {
                int day = dowi % 7;
                Calendar calendar = Calendar.getInstance();
                calendar.setFirstDayOfWeek(Calendar.MONDAY);


                calendar.set(Calendar.DAY_OF_WEEK, day);

                // Short day names follow the resources' locale, and the first letter is
                // upper-cased before they are joined.
                String displayname = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, parent.getResources().getConfiguration().locale);

                String capitalized = displayname.substring(0, 1).toUpperCase() + displayname.substring(1);

                if (rec.isDayInAutorec((dowi - 1) % 7))
                {
                    soustitre += capitalized + ", ";
                }
                }

                // Drops the trailing separator, e.g. "Mon, Tue, " becomes "Mon, Tue".
                if (soustitre.endsWith(", "))
                soustitre = soustitre.substring(0, soustitre.length() - 2);


            textViewSoustitre.setText(soustitre);

            // The literal list of all seven days replaces the built label with the localized
            // all-days text.
            if (rec.weekdays.equals("1,2,3,4,5,6,7"))//Tous les jours : 1,2,3,4,5,6,7

                textViewSoustitre.setText(MainActivity.activity.getString(R.string.autorec_alldays));

            textViewSoustitre.setVisibility(View.GONE);

            // The counters block is shown only when the rule has at least one finished or upcoming
            // recording.
            llNbRec.setVisibility(nbDone == 0 && nbUpcoming == 0 ? View.GONE : View.VISIBLE);


            List<Chaine> listChaine = Database.tabChainesFull;

            // Starts from the empty logo so a recycled row never shows another rule's channel.
            // This logo stays when channel is not positive or no channel matches.
            imageViewLogo.setImageResource(R.drawable.vide100);
            rlLogoChaine.setVisibility(View.VISIBLE);
            rlTvChaine.setVisibility(View.GONE);

            if (rec.channel > 0)
            {
                for (int j = 0; j < listChaine.size(); j++)
                {
                    Chaine canal = listChaine.get(j);
                    // Every matching channel is applied, so the last match in the list wins.
                    if (canal.chid == rec.channel)
                    {
                        // With a bitmap the logo is shown; without one, the channel name is shown
                        // in its place.
                        if (canal.bmpLogo != null)
                        {
                            imageViewLogo.setImageBitmap(canal.bmpLogo);

                            rlLogoChaine.setVisibility(View.VISIBLE);
                            rlTvChaine.setVisibility(View.GONE);

                        } else
                        {
                            imageViewLogo.setImageBitmap(null);//Pas de bitmap

                            textViewProgChaine2.setText(canal.channelName);

                            rlLogoChaine.setVisibility(View.GONE);
                            rlTvChaine.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

        }

        return vi;
    }

}
