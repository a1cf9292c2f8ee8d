/*
 * Timer job run by the shared fragment timer, every second, sending "16" every fifteenth run and
 * "3" while a player is active.
 */
package com.ag44.zapette2;

import java.util.TimerTask;

class PlayerTimerTask extends TimerTask
{
	/**
	 * Static, so all task instances share it.
	 */
	public static int n = 0;
	
	@Override
	public void run()
	{
		n++;
		// every 15 ticks
		if (n >= 15)
		{
			n = 0;
			new XBMCSendRequestTask().execute("16");
		}
		if ( Database.bAppActive )
		{
			if ( XBMCApiHelper.activeplayer > -1 )
				new XBMCSendRequestTask().execute("3");
		}
	}
}
