/*
 * Receives broadcasts from the audio cache service and updates the episode screen. Every action
 * except LOADED acts only when its URL extra is non-empty and equals the screen's current URL, so
 * events for other episodes are ignored. LOADED instead matches the cache file name the activity
 * saves. A finished download either starts playback, when its AUTOPLAY flag is set, or marks the
 * item as downloaded.
 */
package com.torroro.com.benjaminfranklin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Podcast2060_Episode_AudioCacheServiceReceiver extends BroadcastReceiver
{
	final Podcast2060_Episode activity;
	
	public Podcast2060_Episode_AudioCacheServiceReceiver(final Podcast2060_Episode activity) 
	{
		this.activity = activity;
	}
	
	/**
	 * Maps a status name to its DownloadState. It returns null for a null or unknown name, and the
	 * caller then ignores the broadcast instead of failing.
	 */
	private static DownloadState parseDownloadState(String status)
	{
		if(status == null)
		{
			return null;
		}
		try
		{
			return DownloadState.valueOf(status);
		}
		catch(IllegalArgumentException e)
		{
			return null;
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		if("com.torroro.com.benjaminfranklin.AudioCache.broadcast.LOADED".equals(action))
		{
			String fileName = intent.getStringExtra("com.torroro.com.benjaminfranklin.extra.FILENAME");
			// Only the cache file this screen saves in onStop triggers a menu refresh.
			if(fileName != null && fileName.equals("Podcast2060_cache.dat"))
				activity.updateMenuItems();
		}
		else if("com.torroro.com.benjaminfranklin.AudioCache.broadcast.DOWNLOADING".equals(action))
		{
			String fromUri = intent.getStringExtra("com.torroro.com.benjaminfranklin.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0 && fromUri.equals(activity.getCurrentUrl()))
			{
				activity.updateMenuItems();
			}
		}
		else if("com.torroro.com.benjaminfranklin.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.torroro.com.benjaminfranklin.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
		{
			String fromUri = intent.getStringExtra("com.torroro.com.benjaminfranklin.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0 && fromUri.equals(activity.getCurrentUrl()))
			{
				activity.hideDownloadProgress();
				
				activity.updateMenuItems();
				
				// With autoplay, the PLAYING status is shown and stored in the cache. The play
				// intent carries the track index and player type 2 but no seek position.
				boolean autoPlay = intent.getBooleanExtra("com.torroro.com.benjaminfranklin.extra.AUTOPLAY", false);
				if(autoPlay)
				{
					//start playing the file that was just downloaded
					Intent playIntent = new Intent("com.torroro.com.benjaminfranklin.audio.action.PLAY");
					activity.showStatus(DownloadState.PLAYING);
					activity.saveCacheState(fromUri, DownloadState.PLAYING);
		  			playIntent.putExtra("com.torroro.com.benjaminfranklin.extra.TRACK_INDEX", activity.trackIndex);
		  			playIntent.putExtra("com.torroro.com.benjaminfranklin.extra.PLAYER_TYPE", 2);
		  			
		  			activity.startAudioService(playIntent);
				}
				else
				{
					activity.showStatus(DownloadState.DOWNLOADED);
					activity.saveCacheState(fromUri, DownloadState.DOWNLOADED);
				}
			}
		}
		else if("com.torroro.com.benjaminfranklin.AudioCache.broadcast.DELETED".equals(action))
		{
			String fromUri = intent.getStringExtra("com.torroro.com.benjaminfranklin.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0 && fromUri.equals(activity.getCurrentUrl()))
			{
				activity.setStatusText(context.getString(R.string.status_deleted));
				if(activity.handler != null)
				{
					// The deleted message stays for 4.5 seconds before the posted task resets the
					// status.
					activity.handler.postDelayed(new StatusResetTask(this), 4500);
				}
				
				Toast.makeText(activity, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
		}
		else if("com.torroro.com.benjaminfranklin.AudioCache.broadcast.CANCELLED".equals(action))
		{	
			String fromUri = intent.getStringExtra("com.torroro.com.benjaminfranklin.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0 && fromUri.equals(activity.getCurrentUrl()))
			{
				activity.showStatus(DownloadState.CANCELLED);
				activity.updateMenuItems();
			}
		}
		else if("com.torroro.com.benjaminfranklin.AudioCache.broadcast.ERROR".equals(action))
		{	
			// ERROR and STATUS_CHANGE carry the URL in the FILE extra, while the other actions use
			// FROM_URI.
			String fromUri = intent.getStringExtra("com.torroro.com.benjaminfranklin.extra.FILE");
			if(fromUri != null && fromUri.length() > 0 && fromUri.equals(activity.getCurrentUrl()))
			{
				String errorMessage = intent.getStringExtra("com.torroro.com.benjaminfranklin.extra.ERROR_MESSAGE");
				
				// A non-empty service message is shown after "Error: "; otherwise the ERROR
				// state's label is used.
				if(errorMessage != null && errorMessage.length() > 0)
					activity.setStatusText("Error: " + errorMessage);
				else
					activity.showStatus(DownloadState.ERROR);
				
				activity.updateMenuItems();
			}
		}
		else if("com.torroro.com.benjaminfranklin.AudioCache.broadcast.STATUS_CHANGE".equals(action))
		{
			String fileName = intent.getStringExtra("com.torroro.com.benjaminfranklin.extra.FILE");
			if(fileName != null && fileName.length() > 0 && fileName.equals(activity.getCurrentUrl()))
			{
				String statusString = intent.getStringExtra("com.torroro.com.benjaminfranklin.extra.STATUS");
				DownloadState state = parseDownloadState(statusString);
				if(state != null)
				{
					activity.showStatus(state);
					activity.updateMenuItems();
				}
			}
			
		}
	}	
}
