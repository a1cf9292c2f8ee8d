/*
 * Builds list rows for the time-based recording schedules held in Database.tabTimeSchedule, one
 * row per entry, and reuses a recycled row view when the list supplies one. Each row shows the
 * priority, the selected weekdays, start and stop times, a count of upcoming recordings linked to
 * the schedule, and either the channel logo or the channel name. The upcoming count and the
 * channel come from scanning Database.tabUpcoming and Database.tabChainesFull on every getView
 * call. Those lists should be filled before the list is shown, and their size sets the cost of
 * each row.
 */
package com.ag44.zapette2;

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

public class TimeScheduleAdapter  extends BaseAdapter {

    @Override
    public int getCount() {
        return Database.tabTimeSchedule.size();
    }

    @Override
    public Object getItem(int position) {
        if (position>=getCount()) return null;
        return Database.tabTimeSchedule.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position itself, not a value from the schedule; getUuid gives the
        // schedule's own identifier.
        if (position>=getCount()) return 0;
        return position;
    }

    public String getUuid(int position)
    {
        // Returns an empty string, never null, both past the end of the list and when the stored
        // entry is null, so callers can compare the result without a null check.
        if (position>=getCount()) return "";

        TimeSchedule timeschedule=(TimeSchedule) getItem(position);
        if (timeschedule!=null)
            return timeschedule.id;
        return "";

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final TimeSchedule timeSchedule = (TimeSchedule) getItem(position);

        View v = convertView;
        LinearLayout llnbrec, llnbup, llnbdone;
        TextView textViewProgch2, textViewProgname, tvTitle, textViewDescription, tvStart, tvUpcoming, tvDone;
        ImageView logo;
        RelativeLayout rltvChaine, rlLogoChaine;
        PriorityView viewprio;

        if (v == null) {
            LayoutInflater inflater;
            inflater = LayoutInflater.from(parent.getContext());

            // The row layout is inflated without a parent. Every field is then rewritten below,
            // because a recycled view still carries the previous item's texts, colours and
            // visibilities.
            v = inflater.inflate(R.layout.ligne_autorec, null);

        }

        // A null schedule leaves the view as inflated or recycled and returns it unchanged.
        if (timeSchedule != null) {

            llnbrec = (LinearLayout) v.findViewById(R.id.llNbRec);
            llnbup = (LinearLayout) v.findViewById(R.id.llNbUp);
            llnbdone = (LinearLayout) v.findViewById(R.id.llNbDone);
            textViewProgch2 = (TextView) v.findViewById(R.id.textViewProgChaine2);
            textViewProgname = (TextView) v.findViewById(R.id.textViewTitre);
            tvTitle = (TextView) v.findViewById(R.id.textViewTitle);
            textViewDescription = (TextView) v.findViewById(R.id.textViewSoustitre);
            tvStart = (TextView) v.findViewById(R.id.textViewHeure);
            tvUpcoming = (TextView) v.findViewById(R.id.tvUpcoming);
            tvDone = (TextView) v.findViewById(R.id.tvDone);

            logo = (ImageView) v.findViewById(R.id.imageViewLogo);

            rltvChaine = (RelativeLayout) v.findViewById(R.id.rlTvChaine);
            rlLogoChaine = (RelativeLayout) v.findViewById(R.id.rlLogoChaine);

            JoursDisplayView jours = (JoursDisplayView) v.findViewById(R.id.joursview);

            viewprio=(PriorityView) v.findViewById(R.id.viewPrio);

            int prio=timeSchedule.calculerPriorite();
            viewprio.setPriority(prio);

            jours.setData(timeSchedule.daysofweek);

                int nbup=0;
            // Counts the upcoming recordings created by this schedule by matching their timerec
            // against the schedule id. For example, three matches show "3", while zero hides the
            // counter block.
            for (int up = 0; up < Database.tabUpcoming.size(); up++) {
                Enregistrement enr = Database.tabUpcoming.get(up);
                if (enr.timerec.equals(timeSchedule.id)) nbup++;
            }

            tvUpcoming.setText(""+nbup);
            llnbup.setVisibility((nbup==0?View.GONE:View.VISIBLE));
            // The completed-count block and the secondary title are always hidden for schedule
            // rows.
            llnbdone.setVisibility(View.GONE);

            tvTitle.setVisibility(View.GONE);
            // Colours are reset to black first, so a recycled row that showed a disabled schedule
            // does not stay gray when this one is enabled.
            textViewProgname.setTextColor(Color.BLACK);

            tvStart.setTextColor(Color.BLACK);
            textViewDescription.setTextColor(Color.BLACK);

            if (timeSchedule.enabled == 0)
            {
                int col= ContextCompat.getColor(MainActivity.activity, R.color.enregistrement_disabled_text);

                textViewProgname.setTextColor(col);

                tvStart.setTextColor(col);
                textViewDescription.setTextColor(col);


            }

            textViewProgname.setText(timeSchedule.title);

            String s="";
            tvStart.setText(s);
            // Start and stop are shown on two lines of the same text view.
            tvStart.setText(timeSchedule.formatStart()+"\r\n"+timeSchedule.formatStop());


            s = timeSchedule.weekdays;
            // This raw weekdays string is replaced below by the localised day names or by the
            // all-days label.
            textViewDescription.setText(s);

            s = "";

            // short day names of the selected days, starting on Monday
            String dayname;
            for (int i = 2; i < 9; i++) {
                int index = i % 7;
                Calendar cal = Calendar.getInstance();
                cal.setFirstDayOfWeek(Calendar.MONDAY);
                cal.set(Calendar.DAY_OF_WEEK, index);

                dayname=cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, parent.getResources().getConfiguration().locale);

                // The schedule's day numbering is checked with (i - 1) % 7, so Monday (i = 2) asks
                // for day 1 and Sunday (i = 8) asks for day 0.
                if (timeSchedule.isDayInAutorec((i -1)% 7))
                    s += dayname+", ";
            }
            // Drops the trailing separator, turning "Mon, Tue, " into "Mon, Tue"; when no day is
            // selected the text stays empty.
            if (s.endsWith(", ")) s = s.substring(0, s.length() - 2);


            textViewDescription.setText(s);
            // Only this exact string gets the all-days label; the same days in another order or
            // with spaces keep the list of names.
            if (timeSchedule.weekdays.equals("1,2,3,4,5,6,7"))
                textViewDescription.setText( MainActivity.activity.getString(R.string.autorec_alldays));

            // The placeholder is set first, so a row whose channel is unknown or not positive
            // shows no logo nor channel name left from a previous item.
            logo.setImageResource(R.drawable.vide100);
            rlLogoChaine.setVisibility(View.VISIBLE);
            rltvChaine.setVisibility(View.GONE);

            int channel=timeSchedule.channel;

            if (channel > 0) {


                // The scan does not stop at a match, so if several channels share the same chid
                // the last one decides. A bitmap logo shows the logo block; otherwise the channel
                // name is shown in its place.
                for (int i = 0; i < Database.tabChainesFull.size(); i++) {
                    Chaine ch = Database.tabChainesFull.get(i);
                    if (ch.chid == channel) {
                        if (ch.bmpLogo != null) {
                            logo.setImageBitmap(ch.bmpLogo);
                            rlLogoChaine.setVisibility(View.VISIBLE);
                            rltvChaine.setVisibility(View.GONE);
                        } else {

                            logo.setImageBitmap(null);
                            textViewProgch2.setText(ch.channelName);

                            rlLogoChaine.setVisibility(View.GONE);
                            rltvChaine.setVisibility(View.VISIBLE);
                        }


                    }
                }
            }

        }

        return v;

    }
}
