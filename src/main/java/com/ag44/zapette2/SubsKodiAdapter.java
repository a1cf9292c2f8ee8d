/*
 * Adapter with at most one row, showing the item Kodi is currently playing, taken from the static
 * ThreadKodi.playingItem. getCount is 1 only when that item exists and its bPlaying flag is set,
 * and getItem ignores the position and returns that same object. getView reuses the subscription
 * row layout, forces black text and hides the recording-only icons. It then shows the title, the
 * channel logo or name, a state icon set by the item itself, and a progress bar with elapsed and
 * total time in seconds.
 */
package com.ag44.zapette2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SubsKodiAdapter extends BaseAdapter
{

	public SubsKodiAdapter()
	{
	}

	@Override
	public int getCount()
	{
		// With no item, or with bPlaying false, the list is empty.
		if( ThreadKodi.playingItem == null )
			return 0 ;
		
		if( ThreadKodi.playingItem.bPlaying )
			return 1 ;

		return 0;
	}

	@Override
	public Object getItem(int position)
	{
		// The position is ignored because the list never has more than one row.
		return ThreadKodi.playingItem ;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

/**
 * Splits a second count into hours, minutes and seconds with two-digit padding: 3725 gives 1, 2
 * and 5, shown as "01:02:05". Counts of 100 hours or more print extra hour digits.
 */
public String secondsToFormatted( int seconds )
{
		long hours = seconds / 60L / 60L ;
		long mins = (seconds - 60L*60L*hours) / 60L ;
		long sec = (seconds - 60L*60L*hours - 60L*mins) ;
		
		return String.format("%02d:%02d:%02d", hours, mins, sec ) ;
}

	@Override
	public View getView(int position, View vue, ViewGroup parent)
	{
		// Read once into a local, so the whole method works on one object even if the static field
		// is replaced meanwhile.
		KodiPlayingItem kodiItem = ThreadKodi.playingItem;
		boolean bFirstInit = false ;
		if( vue == null )
		{
		  bFirstInit = true ;
		  LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		  vue = inflater.inflate(R.layout.ligne_subscriptions, null);
		}

		if( kodiItem == null )
			return vue ;
		
		// on charge des références pour les objets de vue
		TextView tvTitle = (TextView)vue.findViewById(R.id.textViewSub);
		TextView tvChannelName = (TextView)vue.findViewById(R.id.textViewChaine);
		TextView tvDate = (TextView) vue.findViewById(R.id.TextViewAdapter);
		ImageView ivLogo = (ImageView) vue.findViewById(R.id.imageViewLogo);
		ImageView ivSub = (ImageView) vue.findViewById(R.id.imageViewSub);
		ProgressBar progBarSub = (ProgressBar) vue.findViewById(R.id.progressBarSub);
		  TextView tvWeight = (TextView)vue.findViewById(R.id.tvWeight);
			TextView tvTimeLeft = (TextView)vue.findViewById(R.id.tvTimeLeft);
			ImageView ivRecording = (ImageView) vue.findViewById(R.id.imageViewRecording);
			ImageView ivTotal = (ImageView) vue.findViewById(R.id.imageViewTotal);
			ImageView ivCurrent = (ImageView) vue.findViewById(R.id.imageViewCurrent);		  

			// Colors and visibilities are set on every call, so a recycled row is fully reset.
			tvTitle.setTextColor(Color.BLACK); 
		tvChannelName.setTextColor(Color.BLACK); 
		tvDate.setTextColor(Color.BLACK); 
		tvWeight.setTextColor(Color.BLACK); 
		tvTimeLeft.setTextColor(Color.BLACK); 
		
		ivCurrent.setVisibility(View.GONE);
		ivTotal.setVisibility(View.GONE);
		
		  if( bFirstInit )
		  {
			  
			ivRecording.setImageDrawable(null);

 			ivRecording.setBackgroundResource(R.drawable.ic_bouton_rec);
			ivRecording.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Same one-time animation setup as in SubsAdapter. The recording icon is hidden
			// further down in any case.
			AnimationDrawable frameAnimation = (AnimationDrawable) ivRecording.getBackground();

			  if (frameAnimation != null)
			  {
			    frameAnimation.mutate();
			    frameAnimation.start();
			    frameAnimation.setVisible(false, false);
			    Database.log("ANIMATION", "ANIMATION STARTED") ;
			  }
 
		  }		  
		  
		  tvTitle.setText( kodiItem.title );

		  tvDate.setText( kodiItem.subtitle );
		  // The subtitle is stored in tvDate but kept hidden.
		  tvDate.setVisibility(View.GONE);
		  
		
		  ivLogo.setImageResource( R.drawable.vide100 );
		  tvChannelName.setText("");
		  tvChannelName.setVisibility(View.GONE);
    	  ivLogo.setVisibility(View.GONE);


		View llBackground = vue.findViewById(R.id.llBackground) ;
		llBackground.setBackgroundResource( R.drawable.bg_ligne_subs_kodi);

		Chaine chaine = null ;
		// Without a channel there is no lookup, and the cleared logo and name stay hidden.
		if( kodiItem.channel != null )
			chaine = Database.getChannelFromId( kodiItem.channel.chid );
			
					if( chaine != null )
					{
						if( chaine.bmpLogo != null )
						{
							ivLogo.setVisibility(View.VISIBLE);
							ivLogo.setImageBitmap(chaine.bmpLogoSmall);
							tvChannelName.setVisibility(View.GONE);
						}
						else
						{
							ivLogo.setVisibility(View.GONE);
			    	  	  ivLogo.setImageBitmap(null);
			    	  
			    	  		 tvChannelName.setVisibility(View.VISIBLE);
			    	  		 tvChannelName.setText(chaine.channelName);
						}
					}

		// kodiItem.updateIcon decides what ivSub shows.
		kodiItem.updateIcon(ivSub);
		
		// The item's own channel logo replaces the image the lookup set, while the visibility
		// chosen above stays as it is.
		if( kodiItem.channel != null )
			ivLogo.setImageBitmap( kodiItem.channel.bmpLogoSmall ) ;

		ivRecording.setVisibility(View.GONE);

		    // Max and progress are both in seconds, so 600 out of 1800 fills a third of the bar.
		    progBarSub.setMax( kodiItem.secondsTotal );
		    progBarSub.setProgress( kodiItem.seconds );
		
		// In this row tvTimeLeft shows the elapsed time and tvWeight the total length.
		tvTimeLeft.setText( secondsToFormatted(kodiItem.seconds) );		
		tvWeight.setText( secondsToFormatted(kodiItem.secondsTotal) );
		
		return vue;
	}

}
