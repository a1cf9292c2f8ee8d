/*
 * Holds one programme-guide entry (times in epoch seconds, season and episode numbers, categories,
 * an illustration URL) and builds display strings and a local file path from it. getDateDebut
 * turns start into a Date, which both getSaisonEpisodeLib's callers and getCheminIllu rely on, the
 * latter to date-stamp the illustration's file name. preLoadIllu asks Glide for the bitmap; on
 * success it stores it in bmpImage, sets bGlideImageLoaded so later calls return at once, and asks
 * the programme view to redraw. The -1 defaults on the numeric fields mark a value as not set.
 */
package com.ag44.zapette2;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class EpgElem {
    ArrayList<String> tabCategory = new ArrayList<>();
    int channelid = -1,
        dvrId = -1,
        nextEventId = -1,
        seasonNumber = -1,
        contentType = -1,
        seasonCount = -1,
        episodeId = -1,
        episodeNumber = -1,
        episodeCount = -1,
        ageRating = -1;

    String episodeOnscreen = "";

    String title = "";
    String subtitle = "";
    String summary = "";
    String description = "";
    String image = "";
    public Bitmap bmpImage = null;
    boolean bGlideImageLoaded = false, bImageLoaded = false, bIsPrimeTime = false;
    String dvrState = "";
    int starRating = 0, nbZaps = 0;
    int id = -1;
    long start = 0;
    long end = 0;
    int duration = 0;
    int contenttype = 0;
    int progression = 0;
    /**
     * The locale is read from MainActivity.activity when the object is built, so that activity
     * must already exist before any EpgElem is created; the pattern gives year-month-day for file
     * names.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", MainActivity.activity.getResources().getConfiguration().locale);

    EpgElem next = null;

    /**
     * Each category is prefixed with " > ", then substring(3) drops the first separator before
     * MainActivity.ucfirst is applied; ["film","drame"] becomes ucfirst("film > drame"), and an
     * empty list returns "".
     */
    public String getCategoriesLib() {
        String strRet = "";
        if(tabCategory.size() > 0) {
            for(int iCat = 0; iCat < tabCategory.size(); iCat++) {
                strRet += " > " + tabCategory.get(iCat);
            }
            strRet = MainActivity.ucfirst(strRet.substring(3));
        }
        return strRet;
    }
    public String getSaisonEpisodeLib() {
        // Season is printed with at least one digit and episode padded to two, so season 2,
        // episode 5 gives "S2 E05", season only gives "S2", episode only gives "E05"; a value of 0
        // or below (including the -1 default) counts as absent, and both absent gives "".
        String seasonText = String.format("%01d", seasonNumber),
                episodText= String.format("%02d", episodeNumber);

        if(seasonNumber > 0 && episodeNumber > 0) {
            return "S"+seasonText+" E"+episodText;
        } else if(seasonNumber > 0) {
            return "S"+seasonText;
        } else if(episodeNumber > 0) {
            return "E"+episodText;
        }
        return "";
    }

    public Date getDateDebut() {
        Calendar calStart = Calendar.getInstance();
        // start holds seconds, while Calendar expects milliseconds.
        calStart.setTimeInMillis(start * 1000L);
        return calStart.getTime();
    }

    /**
     * The suffix is the extension of the URL's last path segment (query and fragment left out),
     * from its last dot on; empty when that segment has no dot.
     */
    private String traiterChaine(String strInput) {
        // Local file name: date of the programme + alphanumeric part of the URL + extension
        String sdate     = sdf.format(getDateDebut()),
                sdernier = strInput.substring(strInput.lastIndexOf('/') + 1).replaceAll("[?#].*", ""),
                ssuffix  = sdernier.contains(".") ? sdernier.substring(sdernier.lastIndexOf('.')) : "",
                scheminIllu = strInput.replaceAll("[^a-zA-Z0-9]+", "");
        return MainActivity.activity.getFilesDir() + "/illuepg_"+sdate+"_"+scheminIllu+ssuffix;
    }

    public String getCheminIllu() {
        return traiterChaine(image);
    }

    public String getDescription() {
        return description;
    }

    /**
     * Load the illu using Glide
     */
    public void preLoadIllu() {
        // Only a delivered bitmap sets this flag, so a failed or still-pending load lets a later
        // call start another request.
        if(bGlideImageLoaded)
            return;

        Database.log("glide", "preLoadIllu("+image+")");
        RequestBuilder<Bitmap> glideBuilder = Glide
                .with(MainActivity.activity)
                .asBitmap()
                .load(image);

        // Tiny image only for the unpaid version
        if(!MainActivity.getPaid())
            glideBuilder.override(20, 20);

        try {
            // DiskCacheStrategy.DATA keeps the original downloaded bytes on disk rather than the
            // decoded, resized result.
            glideBuilder.diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(new CustomTarget<Bitmap>() {

                        @Override
                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                            // The flag is set before the refresh so a redraw that calls
                            // preLoadIllu again returns early.
                            bGlideImageLoaded = true;
                            bmpImage = bitmap;
                            Database.log("glide", "Glide onResourceReady for: " + image);
                            // Any exception from the refresh, for instance when no programme view
                            // is available, is swallowed; the bitmap stays stored either way.
                            try {ProgrammesView.programmesView.refresh();} catch(Exception e) {}
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            if(errorDrawable != null)
                                Database.log("glide", "Glide Error loading "+image+" err: " + errorDrawable.toString());
                            else
                                Database.log("glide", "Glide Error loading "+image);
                            // Only logs; bGlideImageLoaded stays false, which leaves the element
                            // eligible for another attempt.
                            super.onLoadFailed(errorDrawable);
                        }

                        // Nothing is released here, so bmpImage keeps the last delivered bitmap
                        // after Glide clears the target.
                        @Override
                        public void onLoadCleared(Drawable placeholder) {

                        }
                    });
        } catch(Exception e) {
            // Errors thrown while starting the request are only printed; the element stays
            // unloaded.
            e.printStackTrace();
        }
    }
}
