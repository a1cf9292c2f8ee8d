/*
 * Fetches an image from a URL on a background thread, caching each decoded bitmap in
 * Database.mapIllustrations under its URL. On the UI thread it then hands the bitmap to either an
 * ImageView or an EpgElem. After a load it redraws ProgrammesView.programmesView and refreshes
 * MainActivity.m_adapterSoiree, so both must exist.
 */
package com.ag44.zapette2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class DownloadIllustrationTask extends AsyncTask<String, Void, Bitmap> {
    ImageView imageView;
    /**
     * The constructor used decides which target is set; the other one stays null.
     */
    EpgElem epg = null;

    public DownloadIllustrationTask(ImageView imageView) {
        this.imageView = imageView;
    }

    public DownloadIllustrationTask(EpgElem epg) {

        this.epg = epg;
    }
    /**
     * Only urls[0] is used. When opening or reading the stream throws, the exception is printed
     * and null is returned without caching.
     */
    protected Bitmap doInBackground(String... urls) {
        String urldisplay = urls[0];

        Database.log("Loading illustration " + urldisplay);

        Bitmap bitmap = Database.mapIllustrations.get(urldisplay);
        if (bitmap == null) {
            bitmap = null;
            try (InputStream in = new URL(urldisplay).openStream()) {

                bitmap = BitmapFactory.decodeStream(in);

                Database.mapIllustrations.put(urldisplay, bitmap);

                int iSize = 0;
                Database.setStats(iSize);
                Database.log("Loading illustration size = " + iSize);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Database.log("Loading illustration - Déjà chargée");
            bitmap = Database.mapIllustrations.get(urldisplay);
        }

        return bitmap;
    }

    protected void onPostExecute(Bitmap result) {
        // The EpgElem is flagged as loaded whether or not a bitmap arrived.
        if (epg != null)
            epg.bImageLoaded = true;

        if (result != null) {
            if (epg != null)
                epg.bmpImage = result;

            if (imageView != null) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(result);
            }

            ProgrammesView.programmesView.invalidate();

            MainActivity.m_adapterSoiree.notifyDataSetChanged();
        } else if (imageView != null) {
            imageView.setImageResource(R.drawable.no_illu);

            imageView.setVisibility(View.VISIBLE);
        }

    }
}
