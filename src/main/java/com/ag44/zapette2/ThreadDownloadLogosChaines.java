/*
 * Runs as an endless background loop that saves each channel's logo to a local file and then hands
 * every channel to the UI thread for display. It polls every 200 ms and starts a pass over
 * Database.tabChainesFull once the list is non-empty and no pass has finished since the last
 * refresh request. Icons under imagecache are fetched over the HTSP connection held by
 * ThreadDownloadEPG. Icons starting with http are streamed over a URLConnection. Other threads
 * call demanderRefresh to set a static flag, which the loop turns into a fresh pass.
 */
package com.ag44.zapette2;

import ie.macinnes.htsp.HtspMessage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class ThreadDownloadLogosChaines extends Thread
{
	/**
	 * Read and written only by the loop in run, so it is not volatile.
	 */
	boolean bDone;
	/**
	 * Static and volatile because demanderRefresh sets it from other threads while run reads it.
	 */
	static volatile boolean bRefreshDemande;

	public ThreadDownloadLogosChaines()
	{
		bDone = false;
	}

	static public void demanderRefresh()
	{
		bRefreshDemande = true;
	}
	
	@Override
	public void run()
	{
		super.run();
		
		while (true)
		{
			if (bRefreshDemande)
			{
				// The flag is cleared before the pass, so a request that arrives mid-pass sets it
				// again and triggers one more pass afterwards.
				bDone = false;
				bRefreshDemande = false;
			}
			
			// While the list is empty, bDone stays false, so the pass begins as soon as channels
			// appear.
			if ( (!bDone) && (Database.tabChainesFull.size() > 0) )
			{
				Database.log("CHANNELS - DownloadLogosChainesThread - START");
				
				for (int index = 0; index < Database.tabChainesFull.size(); index++)
				{
					final Chaine currentChannel = Database.tabChainesFull.get(index);

					if ( (currentChannel.icon.startsWith("imagecache")) || (currentChannel.icon.startsWith("/imagecache")) )
					{
						// Chargement du logo en provenance du serveur TVH (càd favicon)
						Database.log("CHANNELS - " + currentChannel.channelName + " Getting file info from TVH");
						try
						{
							HtspMessage fileOpenRequest = new HtspMessage();
							fileOpenRequest.put("method", "fileOpen");
							fileOpenRequest.put("file", currentChannel.icon);
							Database.log("CHANNELS - Sending " + currentChannel.channelName + " " + fileOpenRequest.toString());
							HtspMessage fileInfo = ThreadDownloadEPG.mSimpleHtspConnection.sendMessage(fileOpenRequest, 10000);
							Database.log("CHANNELS - " + currentChannel.channelName + " " + fileInfo.toString());

							// These HTSP calls sit inside the outer try, so a null reply or a
							// missing field is caught there and the channel is skipped.
							int id = fileInfo.getInteger("id");
							// The size comes back as an int and is widened, then sent back so a
							// single fileRead asks for the whole file.
							long size = fileInfo.getInteger("size");
							// The mtime is stored even when the local copy already exists and
							// nothing is read.
							currentChannel.iconmtime = fileInfo.getInteger("mtime");
							
							Database.log("CHANNELS - TVHRESULT " + currentChannel.channelName + " mtime=" + currentChannel.iconmtime + " size=" + size);

							HtspMessage fileRead = new HtspMessage();
							fileRead.put("method", "fileRead");
							fileRead.put("id", id);
							fileRead.put("size", size);
							
							File theLogo = new File(currentChannel.getCheminLogo());
							
							// An existing local logo is kept as it is, so a changed server icon is
							// not fetched again.
							if (!theLogo.exists())
							{
								Database.log("CHANNELS - " + currentChannel.channelName + " File doesn't exist, getting file from TVH");
								HtspMessage resfileRead = ThreadDownloadEPG.mSimpleHtspConnection.sendMessage(fileRead, 10000);
								
								byte[] data = resfileRead.getByteArray("data");
	
								HtspMessage fileClose = new HtspMessage();
								fileClose.put("method", "fileClose");
								fileClose.put("id", id);
								
								// The handle is closed before the bytes are written locally, so a
								// failed write still leaves it released.
								ThreadDownloadEPG.mSimpleHtspConnection.sendMessage(fileClose, 10000);
	
								FileOutputStream out = null;
								try
								{
									out = new FileOutputStream(currentChannel.getCheminLogo());
									out.write(data);
									out.close();
								}
								catch (IOException e1)
								{
									e1.printStackTrace();
									// A partly written logo would count as present on later passes.
									try { if (out != null) out.close(); } catch (IOException e2) { }
									theLogo.delete();
								}
							}
							else
							{
								Database.log("CHANNELS - " + currentChannel.channelName + " File exists, closing it on TVH");
								// This branch still releases the handle that fileOpen opened, even
								// though nothing was read.
								HtspMessage fileClose = new HtspMessage();
								fileClose.put("method", "fileClose");
								fileClose.put("id", id);
								ThreadDownloadEPG.mSimpleHtspConnection.sendMessage(fileClose, 10000);
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}

					// Checked again after the HTSP branch, so a logo written there is never
					// downloaded a second time.
					File theLogo = new File(currentChannel.getCheminLogo());
					
					if ( (!theLogo.exists()) && (currentChannel.icon.startsWith("http")) )
					{
						// Chargement du logo en provenance du réseau Internet
						String urlLogo = currentChannel.icon;
						Database.log("CHANNELS - " + currentChannel.channelName + " - Loading channel from HTTP link - icon=" + currentChannel.icon + ", urldisplay=" + urlLogo);
						
						BufferedInputStream input = null;
						OutputStream output = null;
					    try
					    {
					    	if (urlLogo.startsWith("imagecache"))
					    	{
					    		urlLogo = Database.getTvheadendServer(true) + "/" + urlLogo;
					    	}
					    	
					        URL url = new URL(urlLogo);
					        URLConnection connection = url.openConnection();
					        connection.setConnectTimeout(5000);
					        connection.setReadTimeout(5000);
					        Database.log("CHANNELS - " + currentChannel.channelName + " - Loading updated channel logo file from HTTP - " + urlLogo + " mtime=" + currentChannel.iconmtime);
	
					        input = new BufferedInputStream(connection.getInputStream());
					        
					        // The file is created only after getInputStream succeeds.
					        output = new FileOutputStream(currentChannel.getCheminLogo());
					        
					        byte[] data = new byte[1024];
					        int count;
					        while ((count = input.read(data)) != -1)
					        {
					        	// Called once for each chunk of up to 1024 bytes read.
					        	Database.setStats(count);
					            output.write(data, 0, count);
					        }
					        
					        output.flush();
					        output.close();
					        input.close();
					    }
					    catch (Exception e)
					    {
							Database.log("CHANNELS - Loading channel - Erreur " + e.getMessage());
							Database.err(e);
							// A logo cut off midway would count as present on later passes.
							theLogo.delete();
					    }
					    finally
					    {
					    	// On success the streams are already closed. Closing them again here
					    	// either has no effect or throws, and the throw is ignored.
					    	try
							{
								if (output != null)
								{
									output.flush();
									output.close();
								}
								if (input != null)
									input.close();
							}
							catch (Exception e)
							{
							}
					    }
					}

					// Posted for every channel, including ones whose download failed or was
					// skipped.
					Runnable run = new Runnable()
					{
						public void run()
						{
							Database.traiterLogoChaine(currentChannel);
							
							if (ProgrammesView.programmesView != null)
								ProgrammesView.programmesView.refresh();
							
							if (MainActivity.bInitialLoadDone)
							{
								MainActivity.m_adapterNow.notifyDataSetChanged();
								MainActivity.m_subsAdapter.notifyDataSetChanged();
							}
						}
					};

					MainActivity.activity.runOnUiThread(run);
				}
				
				// A channel that failed in this pass is not retried until demanderRefresh is
				// called again.
				bDone = true;
				
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{
				}
			}
			else
			{
				try
				{
					Thread.sleep(200);
				}
				catch (Exception e)
				{
				}
			}
		}
	}
}
