/*
 * List adapter over the shared Database.tabUpcoming list that shows only entries whose status is
 * "recording". getCount and getItem rescan the list on every call, so position n maps to the n-th
 * recording entry in list order. getItemId returns that entry's id, or the position itself when
 * the lookup fails. getView reuses a row or inflates a new one and starts its recording animation
 * once. It then fills in the title, data size, channel logo or name, minutes elapsed and time
 * left, and switches between an error look and a recording look.
 */
package com.ag44.zapette2;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

public class SubsAdapter extends BaseAdapter
{

	public SubsAdapter()
	{
	}

	@Override
	public int getCount()
	{
		int iSize = 0 ;
				
	    // The count is taken afresh on every call, so it follows any status change in the shared
	    // list.
	    for (int i = 0; i < Database.tabUpcoming.size(); i++)
	    {
	    	Enregistrement enrg = Database.tabUpcoming.get(i);
	      if( enrg.status.equals("recording") )
	    		  iSize++ ;
	    }
	    
	    return iSize;
	}

	@Override
	public Object getItem(int position)
	{
	    int iSize = 0 ;
	    for (int i = 0; i < Database.tabUpcoming.size(); i++)
	    {
	    	Enregistrement enrg = Database.tabUpcoming.get(i);
	      if( enrg.status.equals("recording") )
	    	  {
	    	  // Positions count only matching entries: with statuses [recording, scheduled,
	    	  // recording], position 1 returns the third element. A position past the last match
	    	  // returns null.
	    	  if( iSize == position )
	    		  return enrg;
	    	  
	    		iSize++ ;
	    	  }
	    }
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		try
		{
		// If getItem returns null, reading its id throws, and the catch returns the position as
		// the id.
		Enregistrement enrg = (Enregistrement)getItem(position);
			return enrg.id;
		}
		catch( Exception e )
		{
			return position ;
		}
	}

	@Override
	public View getView(int position, View vue, ViewGroup parent)
	{
		// Récupération de l'enregistrement
		Enregistrement enregistrement = (Enregistrement)getItem(position);
		
		boolean bFirstInit = false ;
		// Recycled rows skip both the inflation and the animation setup below, and bFirstInit
		// tells the two cases apart.
		if( vue == null )
		{
		  bFirstInit = true ;

		  LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		  vue = inflater.inflate(R.layout.ligne_subscriptions, null);

		}

		// For a null entry the row comes back unfilled: a new row stays empty and a recycled row
		// keeps its old contents.
		if( enregistrement == null )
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
			
		  if( bFirstInit )
		  {
			  
			ivRecording.setImageDrawable(null);

 			ivRecording.setBackgroundResource(R.drawable.ic_bouton_rec);
			ivRecording.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// The cast expects ic_bouton_rec to be an AnimationDrawable. mutate() gives this row
			// its own drawable state, so other rows sharing the resource are not affected.
			AnimationDrawable frameAnimation = (AnimationDrawable) ivRecording.getBackground();

			  if (frameAnimation != null)
			  {
			    frameAnimation.mutate();
			    frameAnimation.start();
			    frameAnimation.setVisible(false, false);
			    Database.log("ANIMATION", "ANIMATION STARTED") ;
			  }
 
		  }		  
		  
		  String s = enregistrement.title;
		  // A positive error count is appended, e.g. title "News" with 3 errors shows "News [3]".
		  if( enregistrement.data_errors > 0 )
				  s += " [" + enregistrement.data_errors + "]" ;
		  tvTitle.setText( s );

		  tvDate.setText(""+enregistrement.channel );
		  
		  
		  tvWeight.setText( Database.formaterPoid(enregistrement.dataSize) );

		  // Logo and channel name are cleared first so a recycled row never keeps the previous
		  // channel. They are shown again below only when the channel is found.
		  ivLogo.setImageResource( R.drawable.vide100 ) ;
		  tvChannelName.setText("");
		  tvChannelName.setVisibility(View.GONE);
    	  ivLogo.setVisibility(View.GONE);


			View llBackground = vue.findViewById(R.id.llBackground) ;

			if( enregistrement.error.equals("") )
				llBackground.setBackgroundResource( R.drawable.bg_ligne_subs);
			else
				llBackground.setBackgroundResource( R.drawable.bg_ligne_subs_err);
			
			
			    	  Chaine chaine = Database.getChannelFromId(enregistrement.channel);
					if( chaine != null )
					{
						// A non-null bmpLogo selects the image branch, which displays
						// bmpLogoSmall. Otherwise the channel name is shown as text.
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

		Calendar aujourdhui = Calendar.getInstance();

		Calendar start = Calendar.getInstance();
		// start is taken as Unix seconds and startExtra as minutes: the padding is subtracted,
		// then the value is turned into milliseconds for Date.
		start.setTime( new Date( ( enregistrement.start - 60*enregistrement.startExtra ) * 1000L ) );
		
		long currentTs = aujourdhui.getTimeInMillis();
		long startTs = start.getTimeInMillis();
		// Whole minutes since the padded start: a 10:00 start with 5 extra minutes, viewed at
		// 10:20, gives 25.
		long diff = ( currentTs - startTs ) / 1000L / 60L ;

	      // duration is divided by 60, so the bar's max and its progress are both in minutes; e.g.
	      // 3600 gives a max of 60.
	      progBarSub.setMax( enregistrement.duration / 60 );
	      progBarSub.setProgress( (int)diff );
		
		
		Calendar end = Calendar.getInstance();
		end.setTime( new Date( ( enregistrement.stop + 60*enregistrement.stopExtra ) * 1000L ) );
		
		long endTs = end.getTimeInMillis();
		// Seconds left until the padded stop, split into hours and minutes: 5400 gives 1 and 30,
		// shown as "01:30".
		diff = ( endTs - currentTs ) / 1000L  ;
		long hours = diff / 60L / 60L ;
		long mins = (diff - 60L*60L*hours) / 60L ;
		tvTimeLeft.setText( "" + String.format("%02d:%02d", hours, mins ) );
		
		s = Database.translateToEnglish(enregistrement.status) ;
		// A non-empty error replaces the progress bar with the translated error in tvDate, shows
		// an hourglass and hides the recording icon. Without an error the reverse holds, and
		// tvDate, which holds the channel id, is hidden.
		if( !enregistrement.error.equals("") )
		{
			progBarSub.setVisibility( View.GONE );
			tvDate.setVisibility( View.VISIBLE );
			tvDate.setText( Database.translate( enregistrement.error ) );
			ivSub.setImageResource( R.drawable.hourglass );
			ivSub.setVisibility(View.VISIBLE);
			ivRecording.setVisibility(View.GONE);
		}
		else
		{
		progBarSub.setVisibility( View.VISIBLE );
			tvDate.setVisibility( View.GONE );
			ivSub.setVisibility(View.GONE);
			ivRecording.setVisibility(View.VISIBLE);
		}

		
		return vue;
	}

}
