/*
 * Holds what is currently playing on a Kodi player: titles, channel, media type and elapsed and
 * total seconds. It can reset itself and choose an icon for an ImageView from that state.
 */
package com.ag44.zapette2;

import android.widget.ImageView;

public class KodiPlayingItem {

    public String title;
    public String subtitle;
    public Chaine channel;
    public String channelName;
    public String type;
    public int seconds=0;
    public int secondsTotal=0;
    public boolean bPlaying=false;

    public KodiPlayingItem()
    {
        init();
    }

    /**
     * Sets strings to empty rather than null, so `updateIcon` can call `equals` on `type` without
     * a null check.
     */
    public void init()
    {
        bPlaying=false;
        seconds=0;
        secondsTotal=0;
        title="";
        subtitle="";
        channel=null;
        channelName="";
        type="";
    }
    /**
     * The checks run in sequence, and each later match overrides the image. The channel logo is
     * set first and then replaced when `type` is episode, movie, unknown, channel or pvr.
     */
    public void updateIcon(ImageView iv)
    {
        if (this.channel!=null) {
            iv.setImageBitmap(this.channel.bmpLogoSmall);
        }
        if (this.type.equals("episode") || this.type.equals("movie") || this.type.equals("unknown"))
        {
            iv.setImageResource(R.drawable.media_video);
        }
        if (this.type.equals("channel"))
        {
            iv.setImageResource(R.drawable.media_channel);
        }
        if (this.type.equals("pvr"))
        {
            iv.setImageResource(R.drawable.media_start);
        }
    }
}
