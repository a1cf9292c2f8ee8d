/*
 * Models one entry of the media navigator list, either a directory or a playable file, and builds
 * its display label with an optional season and episode prefix. The nested comparator holds static
 * sort settings that its compare method does not read.
 */
package com.ag44.zapette2;

import java.util.Comparator;

public class PlayerItem
{
    boolean isDirectory = false; 
	
	boolean isPVR = false;
	
	// common to files and directories
	String file =  "";
	String label = "";
	
	// movies and shows specific
	int episode = 0;
	int season = 0;
	
	String channel = "";
	String debut = "";
	/**
	 * Boxed resume point; the adapter shows the resume icon when it is not exactly 0.0.
	 */
	Double resume = 0.0;
	
	/**
	 * Adds "S" plus the season, then "E" plus the episode padded to two digits, each only when
	 * above zero, then a dash and the label; for example, season 2, episode 5, label "Pilot" gives
	 * "S2E05-Pilot", and season 0, episode 3 gives "E03-Pilot".
	 */
	public String getLabel()
	{
		String strSeason = String.format("%01d",season);
    	String strEpisode = String.format("%02d",episode);
    	String tvshowLabel = "";
    	if ( season > 0 )
    		tvshowLabel += "S"+strSeason;
    	if ( episode > 0 )
    		tvshowLabel +=  "E"+strEpisode;
    	if ( season > 0 || episode > 0 )
    		tvshowLabel += "-";
    	tvshowLabel += label;
    	return tvshowLabel;
	}
	
	public PlayerItem(String file,String label,boolean isDirectory)
	{
		this.file = file;
		this.isDirectory = isDirectory;
		this.label = label;
	}
	
	
	public static class PlayerItemComparator implements Comparator<PlayerItem>
	{
	    public static final int GRP_COMP_ALPHA = 1;
	    public static final int GRP_COMP_SIZE  = 2;
	    public static final int GRP_COMP_DATE = 3;
	    
	    public static boolean ascending = true;
	    public static int methodeTri = GRP_COMP_ALPHA;

	    // every item compares as equal
	    @Override
	    public int compare(PlayerItem gauche, PlayerItem droit) 
	    {
	    	return 0;
	    }
	}
}
