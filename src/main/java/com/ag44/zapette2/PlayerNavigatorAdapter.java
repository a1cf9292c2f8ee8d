/*
 * Feeds the navigator ListView from the shared list tab, whose contents depend on the current
 * directory string. Changing directory empties the list at once and starts a background
 * LoadNaviTask that queries the server for that directory, then notifies the list again on the UI
 * thread. Each row shows the built label, a start text and resume icon by item type, and a channel
 * logo or a default icon.
 */
package com.ag44.zapette2;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class PlayerNavigatorAdapter extends BaseAdapter
{
	ArrayList<PlayerItem> tab = new ArrayList<PlayerItem>();
	
	String directory = "";
	
	public void refresh()
	{
	    new ChargerSourcesTask().execute(0);
	    
	}
	
	public void reloadCurrentDirectory()
	{
		setDirectory(directory);
	}
	
	/**
	 * Clears and notifies before loading so the old entries vanish at once; an empty dir leaves
	 * the list empty and starts no load.
	 */
	public void setDirectory(String dir)
	{
		Database.log("SetDirectory("+dir+")");
		directory = dir;
		
		tab.clear();
    	notifyDataSetChanged();
    	
    	Database.setDebug(dir);
    	
		if ( directory.equals("") )
		{
			tab.clear();
	    }
		else
			new LoadNaviTask().execute(directory);
	}
	public void maj()
	{
	}
	
	@Override
	public int getCount()
	{
		return tab.size();
	}

	@Override
	public Object getItem(int position)
	{
		return tab.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
	    // Inflates ligne_player only when the list gives no recycled row; every visibility below
	    // is set for each call, so recycled rows never keep a stale state.
	    if(convertView==null)
        {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.ligne_player, null);
        }
        PlayerItem item = (PlayerItem) getItem(position);
        TextView tvFile = (TextView)  convertView.findViewById(R.id.textViewPlayerFile);
        TextView tvDate = (TextView)  convertView.findViewById(R.id.TextViewPlayerDate);
        ImageView iv = (ImageView) convertView.findViewById(R.id.imageViewLignePlayer);
        ImageView ivResume = (ImageView) convertView.findViewById(R.id.ImageViewPlayerResume);
        
        tvFile.setText(item.getLabel());
        
        tvDate.setText("   "+item.debut);
                
        // The resume icon shows only for files with a nonzero resume point, never for directories.
        ivResume.setVisibility( (! item.resume.equals(0.0)) && (item.isDirectory == false ) ? View.VISIBLE : View.GONE);
        
        
        tvDate.setVisibility( item.isPVR ? View.VISIBLE : View.GONE);
        if ( item.isPVR == false )
        {
		    RelativeLayout rl1 = (RelativeLayout)  convertView.findViewById(R.id.RelativeLayout1);
        }
        else
            tvFile.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        
        
        if (item.isDirectory)
        {
        	iv.setImageResource(R.drawable.media_folder);
        }
        else
        {
        	// Looks the logo up by channel name and falls back to the generic video icon when none
        	// is found.
        	Bitmap logo = Database.getLogoFromChannelName(item.channel, 0);
        	if ( logo != null)
        		iv.setImageBitmap(logo);
        	else
        		iv.setImageResource(R.drawable.media_video);
        }
		
        return convertView;
	}
	
	class LoadNaviTask extends AsyncTask<String,Void,Void>
	{
		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected Void doInBackground(String... params)
		{
			XBMCApiHelper helper = new XBMCApiHelper();
			helper.GetDirectoryContent(directory);

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			notifyDataSetChanged();
		}
	}
}
