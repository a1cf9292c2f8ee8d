/*
 * Background loop that polls the player while the player screen is shown, sleeping two seconds
 * when no player is active and one second otherwise. Each round sends codes "1", "2" and "3" 200
 * ms apart, but only if the app is active, no load is flagged and a host is set.
 */
package com.ag44.zapette2;

import android.preference.PreferenceManager;

class PlayerPollThread extends Thread
{
	final PlayerNavigatorFragment f;
	
	PlayerPollThread(PlayerNavigatorFragment f)
	{
		super();
		this.f = f;
	}

	@Override
	public void run()
	{
		// poll every 2s without an active player, every 1s otherwise
		while(true)
		{
			try
			{
				if ( XBMCApiHelper.activeplayer == -1 )
					sleep(2000);
				else
					sleep(1000);
				if ( MainActivity.activity.getSelectedRubrique() == MainActivity.POSITION_KODIPLAYER )
				{
					if ( Database.bAppActive && PlayerNavigatorFragment.bLoading == false )
					{
						String strHost = PreferenceManager.getDefaultSharedPreferences(MainActivity.activity).getString("key_pref_title_kodi_host","").trim();
						if ( strHost.equals("") )
						{
							Database.log("*==========POLL KODI ABORTED : NO KODI SERVER IN SETTINGS....");
						}
						else
						{
							new XBMCSendRequestTask().execute("1");
							sleep(200);
							new XBMCSendRequestTask().execute("2");
							sleep(200);
							new XBMCSendRequestTask().execute("3");
						}
					}
				}
			}
			catch(Exception e)
			{
				Database.err(e);	
			}
		}
	}
}
