/*
 * Screen for remote playback: a source spinner, a browsable list of directories and files,
 * transport buttons, and a seek bar. Spinner choices, clicks and back navigation all move through
 * PlayerNavigatorAdapter.setDirectory, while buttons, file clicks and seek releases send numbered
 * request codes through XBMCSendRequestTask. onCreateView must run before the view-touching
 * methods, since it binds every widget field and creates the adapter. It also starts one shared
 * Timer that runs PlayerTimerTask every second; because the timer is static, later instances reuse
 * it.
 */
package com.ag44.zapette2;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;

import java.text.DecimalFormat;
import java.util.Timer;

public class PlayerNavigatorFragment extends Fragment implements AdapterView.OnItemLongClickListener,AdapterView.OnItemClickListener,View.OnClickListener,SeekBar.OnSeekBarChangeListener,AdapterView.OnItemSelectedListener
{
	/**
	 * Set by the constructor, so it holds the most recently built fragment.
	 */
	public static PlayerNavigatorFragment navi = null;

	public static Timer timer;
	public static Thread threadPoll = null;
	/**
	 * Pads hours, minutes and seconds to two digits for the seek preview.
	 */
	public static DecimalFormat df = new DecimalFormat("00");
	/**
	 * Read by PlayerPollThread, which skips a polling round while this is true.
	 */
	public static boolean bLoading = false;
	ListView listePlayerNavi = null;
	PlayerNavigatorAdapter adapter = null;
	SeekBar seek = null;
	LinearLayout llBlockKodiNavi = null;
	TextView tvHour = null;
	TextView tvHourTotal = null;
	TextView tvLabel = null;
	TextView tvInfos = null;
	TextView tvProgress = null;
	ImageView ivTypeMedia =null;
	/**
	 * Media length in seconds; the seek bar's 0 to 100 range is a percentage of it.
	 */
	double totalLengthSec = 0;
	double lengthSec = 0;
	PlayerSpinnerAdapter spinnerAdapter = null;
	Spinner spinner = null;
	JsonNode jsonInfos = null;
	
	public boolean bIsTracking = false;
	
	public PlayerNavigatorFragment()
	{
		navi = this;
	}
	
	/**
	 * Builds a one-line summary of the video and audio streams and returns it without writing it
	 * to a view; for example, one h264 stream at 1920x1080 and one aac stream in language "en"
	 * with 2 channels give "h264 (1920x1080) - aac en Stereo". Several video streams are joined
	 * with no separator.
	 */
	public String setStreamDetails(JsonNode json)
	{
		jsonInfos = json;
		JsonNode details = null;
		// details is assigned before tvInfos is touched, so a null tvInfos throws only after the
		// lookup, and the exception is swallowed.
		try
		{details = json.get("streamdetails");tvInfos.setVisibility(View.VISIBLE);} catch(Exception e){}
			
		String summary = "";
		// A missing section or field throws inside the try and is swallowed, keeping what was
		// built so far; a null json gives an empty string.
		try
		{
			JsonNode d = details.get("video");
			for(int i=0;i<d.size();i++)
			{
				JsonNode item = d.get(i);
				summary += item.get("codec").asText()+" ("+item.get("width").asText()+"x"+item.get("height").asText()+")";
			}
		}
		catch(Exception e)
		{}
		try
		{
			JsonNode d = details.get("audio");
			for(int i=0;i<d.size();i++)
			{	JsonNode item = d.get(i);
				summary += " - "+item.get("codec").asText();
				if ( item.has("language"))
					summary += " "+item.get("language").asText();
				if ( item.has("channels") )
				{
					String channels = item.get("channels").asText();
					summary += channels.equals("2") ? " Stereo" : (" "+channels+" channels");
				}
			}
			
		}
		catch(Exception e)
		{}
		return summary;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_kodi_player, container, false);
        
        ImageButton ibtnStop = (ImageButton) view.findViewById(R.id.imageButtonStop);
        ImageButton ibtnPlay = (ImageButton) view.findViewById(R.id.imageButtonPlay);
        ImageButton ibtnAudioNext = (ImageButton) view.findViewById(R.id.imageButtonAudioNext);
        ImageButton ibtnSubtitlesNext = (ImageButton) view.findViewById(R.id.imageButtonSubtitlesNext);
        ImageButton ibtnSkipBackward = (ImageButton) view.findViewById(R.id.imageButtonSkipBackward);
        ImageButton ibtnBackward = (ImageButton) view.findViewById(R.id.imageButtonBackward);
        ImageButton ibtnForward= (ImageButton) view.findViewById(R.id.imageButtonForward);
        ImageButton ibtnSkipForward = (ImageButton) view.findViewById(R.id.imageButtonSkipForward);
        ImageButton ibtnBack = (ImageButton) view.findViewById(R.id.imageButtonPlayerBack);
        ivTypeMedia = (ImageView) view.findViewById(R.id.ivTypeMedia);
        spinner = (Spinner) view.findViewById(R.id.spinnerPlayer);
        llBlockKodiNavi = (LinearLayout) view.findViewById(R.id.llBlockKodiNavi);
        llBlockKodiNavi.setVisibility(View.GONE);
        seek = (SeekBar) view.findViewById(R.id.seekBar1);
        tvHour = (TextView) view.findViewById(R.id.textViewHour);
        tvHourTotal = (TextView) view.findViewById(R.id.textViewHourTotal);
        tvLabel = (TextView) view.findViewById(R.id.tvLabel);
        tvInfos = (TextView) view.findViewById(R.id.tvInfos);
        tvProgress = (TextView) view.findViewById(R.id.textViewProgress);
        tvProgress.setVisibility(View.GONE);
        
        tvLabel.setVisibility(View.GONE);
        tvInfos.setVisibility(View.GONE);
        tvLabel.setText("");
        tvInfos.setText("");
        
        adapter = new PlayerNavigatorAdapter();
        
        listePlayerNavi = (ListView) view.findViewById(R.id.listViewPlayerNavi);
        
        listePlayerNavi.setAdapter(adapter);
        
        listePlayerNavi.setOnItemLongClickListener(this);
        listePlayerNavi.setOnItemClickListener(this);
        
        seek.setMax(100);
        seek.incrementProgressBy(1);
        spinnerAdapter = new PlayerSpinnerAdapter();
        spinner.setOnItemSelectedListener(this);
        spinner.setAdapter(spinnerAdapter);
        
        ibtnStop.setOnClickListener(this);
        ibtnPlay.setOnClickListener(this);
        ibtnAudioNext.setOnClickListener(this);
        ibtnSubtitlesNext.setOnClickListener(this);
        ibtnSkipForward.setOnClickListener(this);
        ibtnForward.setOnClickListener(this);
        ibtnBack.setOnClickListener(this);
        ibtnSkipBackward.setOnClickListener(this);
        ibtnBackward.setOnClickListener(this);
        seek.setOnSeekBarChangeListener(this);
        
        
        // Only the first fragment to reach here creates the timer; it fires immediately, then
        // every 1000 ms.
        if  ( timer == null )
        {
        	timer = new Timer("test");
            timer.scheduleAtFixedRate(new PlayerTimerTask(), 0, 1000);
        }
        
        return view;
    }
    
    public void setTypeOfMedia(Drawable d)
    {
    	ivTypeMedia.setImageDrawable(d);
    }
    public void setTypeOfMedia(Bitmap b)
    {
    	ivTypeMedia.setImageBitmap(b);
    }
    /**
     * Does nothing before onCreateView has bound ivTypeMedia; any other type leaves the current
     * image in place.
     */
    public void setTypeOfMedia(String type)
    {
    	if ( ivTypeMedia != null )
    	{
    		if ( type.equals("movie") || type.equals("unknown") )
        		ivTypeMedia.setImageResource(R.drawable.media_video);
        	if ( type.equals("channel") )
        		ivTypeMedia.setImageResource(R.drawable.media_channel);
        	if ( type.equals("pvr") )
        		ivTypeMedia.setImageResource(R.drawable.media_start);
    	}
    }
    
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Opens the item's file as a directory whatever its type.
		PlayerItem item = (PlayerItem) adapter.getItem(position);
		adapter.setDirectory(item.file);
		
		// Consumed, so no item click follows on the list just changed.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		PlayerItem item = (PlayerItem) adapter.getItem(position);
		
		// Directories are browsed; any other item is sent with request code "13" and its file.
		if ( item.isDirectory)
			adapter.setDirectory(item.file);
		else
		{
			new XBMCSendRequestTask().execute("13", item.file);
		}
	}
	
	/**
	 * Removes at most one trailing "/" and then at most one trailing "\\", so "a/b\\/" becomes
	 * "a/b" but "a//" only becomes "a/".
	 */
	public static String trimSlashesEnd(String str)
	{
		if ( str.endsWith("/")  )
			str = str.substring(0,str.length()-1);
		if ( str.endsWith("\\") )
			str = str.substring(0,str.length()-1);
		return str;
	}
	
	@Override
	public void onClick(View v)
	{
		if(v.getId()==R.id.imageButtonStop)
			new XBMCSendRequestTask().execute(new String[]{"10"});
		if(v.getId()==R.id.imageButtonPlay)
			new XBMCSendRequestTask().execute(new String[]{"11"});
		if(v.getId()==R.id.imageButtonAudioNext)
			new XBMCSendRequestTask().execute(new String[]{"9"});
		if(v.getId()==R.id.imageButtonSubtitlesNext)
			new XBMCSendRequestTask().execute(new String[]{"8"});
		if(v.getId()==R.id.imageButtonForward)
			new XBMCSendRequestTask().execute(new String[]{"5"});
		if(v.getId()==R.id.imageButtonBackward)
			new XBMCSendRequestTask().execute(new String[]{"4"});
		if(v.getId()==R.id.imageButtonSkipBackward)
			new XBMCSendRequestTask().execute(new String[]{"6"});
		if(v.getId()==R.id.imageButtonSkipForward)
			new XBMCSendRequestTask().execute(new String[]{"7"});
		
		if(v.getId()==R.id.imageButtonPlayerBack)
		{
			// Back stops at a source root: if the trimmed current directory equals any trimmed
			// source file, it vibrates, shows a toast and stays.
			String current = trimSlashesEnd(adapter.directory);
			for(int i=0;i<Database.tabSources.size();i++)
			{
				String source = trimSlashesEnd(Database.tabSources.get(i).file);
				Database.log("KODIBACKBUTTON "+adapter.directory+", "+source+", "+current);
				if ( source.equals(current) )
				{
					Database.vibrate();
					Toast.makeText(getActivity(), getString(R.string.player_deja_racine), Toast.LENGTH_SHORT).show();
					return;
				}
			}
					current = trimSlashesEnd(adapter.directory);
					int lastSlash = current.replace("\\", "/").lastIndexOf("/");
					// A path with no separator, or one only at index 0, leaves the directory
					// unchanged.
					if ( lastSlash > 0 )
					{
						
						String dir = current.substring(0, lastSlash);
						
						
						// An empty directory clears the list and starts no load, before the parent
						// is loaded.
						adapter.setDirectory("");
						adapter.notifyDataSetChanged();
						
						adapter.setDirectory(dir);
						
						adapter.notifyDataSetChanged();
					}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser)
	{
		Database.log("PROGRESS: "+progress+" / "+totalLengthSec+"  getpro="+seekBar.getProgress());
		// Converts the percentage to seconds; with progress 50 and a 5400 s length this gives 2700
		// s, then 0 h, 45 min and 0 s, shown as "00:45:00".
		int valueChosenSec = (int) (((float) progress*(float) totalLengthSec / (float) 100.0));
		int h = valueChosenSec/60/60;
		int m = (valueChosenSec - h*60*60)/60;
		int s = (valueChosenSec - h*60*60 - m*60);
		
		tvProgress.setText(df.format(h)+":"+df.format(m)+":"+df.format(s));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		// Raised for the length of the drag and lowered when it ends.
		bIsTracking = true;
		tvProgress.setVisibility(View.VISIBLE);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		tvProgress.setVisibility(View.GONE);
		// The seek request is sent only on release, with the same percentage to seconds
		// conversion, truncated to whole seconds.
		int valueChosenSec = (int) (((float) seekBar.getProgress()*(float) totalLengthSec / (float) 100.0));
		new XBMCSendRequestTask().execute("12",""+valueChosenSec);
		bIsTracking = false;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,long id)
	{
		Database.log("PlayerNavigatorFragment - onItemSelected "+position);
		// Spinner positions index Database.tabSources, the same list PlayerSpinnerAdapter shows,
		// so a chosen row maps to its source.
		adapter.setDirectory(Database.tabSources.get(position).file);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
		Database.log("PlayerNavigatorFragment - onNothingSelected ");
	}

	public void refresh()
	{
		// The adapter exists only after onCreateView, so earlier calls do nothing.
		if ( adapter != null )
			adapter.refresh();
	}
}
