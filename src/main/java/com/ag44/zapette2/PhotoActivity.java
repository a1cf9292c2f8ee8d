/*
 * Shows a programme's illustration, title and channel logo. The programme is looked up by the id
 * passed in the "epg" intent extra. Unpaid users get a smaller 100×100 image and a button that
 * starts the payment check. Tapping the image closes the activity with a fade. The action bar is
 * hidden after creation; `hide`, `show` and `delayedHide` coordinate through one Handler and the
 * `mVisible` flag.
 */
package com.ag44.zapette2;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class PhotoActivity extends AppCompatActivity implements View.OnClickListener {

    EpgElem epg=null;

    public void setEpg(EpgElem epg)
    {
        this.epg=epg;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        setContentView(R.layout.activity_photo);

        // The intent must carry extras; the "epg" value is a programme id, not an object.
        int idEpg = getIntent().getExtras().getInt("epg");
        // The lookup may return null, in which case the views keep their layout defaults.
        this.epg = Database.getEpgElemFromId(idEpg);


        ImageView imageViewIllu=findViewById(R.id.imageViewIllu);
        ImageView imageViewLogo=findViewById(R.id.imageViewLogo);
        TextView tvTitre=findViewById(R.id.tvTitre);

        Button btn=findViewById(R.id.btnNotPaid);

        if (this.epg!=null) {

            if (!MainActivity.getPaid()) {
                btn.setOnClickListener(this);
                btn.setVisibility(View.VISIBLE);
            }
            else btn.setVisibility(View.GONE);

            imageViewIllu.setOnClickListener(this);

            RequestBuilder<Bitmap> rb = Glide.with(this)
                    .asBitmap()
                    .load(this.epg.image);
            if (!MainActivity.getPaid()) {
                // For unpaid users the bitmap is decoded at 100×100, giving a lower-resolution
                // preview.
                rb=rb.override(100, 100);
            }
                rb.fitCenter()
                    .error(R.drawable.no_illu)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(imageViewIllu);

            tvTitre.setText(this.epg.title);
            Bitmap bmp= Database.getLogoFromChannelId(this.epg.channelid);
            if (bmp != null) {
                imageViewLogo.setImageBitmap(bmp);
            } else
                imageViewLogo.setVisibility(View.GONE);
        }


        // The UI starts marked visible; `onPostCreate` then calls `hide`, which flips it to false.
        mVisible=true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        hide();
    }

    private void toggle() {
        if (mVisible) {
            hide();
        } else {
            show();
        }
    }

    private static final boolean AUTO_HIDE = true;

    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;

    private static final int UI_ANIMATION_DELAY = 300;
    /**
     * One Handler queues all show and hide steps, so each step can cancel the others.
     */
    private final Handler mHideHandler = new Handler();

    private final Runnable mHidePart2Runnable = new Runnable() {
        @Override
        public void run() {
        }
    };

    private boolean mVisible;
    private final Runnable mShowPart2Runnable = new Runnable() {
        @Override
        public void run() {
            // Delayed display of UI elements
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }
    };
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * Each touch restarts the 3-second auto-hide countdown. It returns false so the touched view
     * still handles the event.
     */
    private final View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (AUTO_HIDE) {
                delayedHide(AUTO_HIDE_DELAY_MILLIS);
            }
            return false;
        }
    };

    private void hide() {
        // Hide UI first
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        mVisible = false;

        // Schedule the second hide step after a delay
        mHideHandler.removeCallbacks(mShowPart2Runnable);
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY);
    }

    private void show() {
        mVisible = true;

        // Schedule a runnable to display UI elements after a delay
        mHideHandler.removeCallbacks(mHidePart2Runnable);
        mHideHandler.postDelayed(mShowPart2Runnable, UI_ANIMATION_DELAY);
    }

    private void delayedHide(int delayMillis) {
        // Removing the pending runnable first makes repeated calls restart the timer instead of
        // stacking hides.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Applies the same fade used on entry when leaving via Back.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
    @Override
    public void onClick(View view) {

        // Tapping the illustration closes the viewer. The button branch only runs for unpaid
        // users, because only they get the listener.
        if (view.getId()==R.id.imageViewIllu) {
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            return;
        }
        if (view.getId()==R.id.btnNotPaid)
        {
            MainActivity.verifierPaid(this);
        }
    }
}
