/*
 * Receives broadcasts from the audio playback service and mirrors them on the episode screen.
 * State changes update the controls only when they concern the track on screen; any other state
 * broadcast resets the display. Position updates move the seek bar and are stored in the cache,
 * and a track change loads the new track.
 */
package com.torroro.com.benjaminfranklin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast2060_Episode_AudioServiceReceiver extends BroadcastReceiver
{
	final Podcast2060_Episode activity;
	
	public Podcast2060_Episode_AudioServiceReceiver(final Podcast2060_Episode activity) 
	{
		this.activity = activity;
	}
	
	/**
	 * Returns null for a null or unknown state name, so updatePlayerState is not called.
	 */
	private static PlayerState parsePlayerState(String state)
	{
		if(state == null)
		{
			return null;
		}
		try
		{
			return PlayerState.valueOf(state);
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
		if("com.torroro.com.benjaminfranklin.broadcast.STATE_CHANGED".equals(action))
		{
			String state = intent.getStringExtra("com.torroro.com.benjaminfranklin.extra.STATE");
			int playerType = intent.getIntExtra("com.torroro.com.benjaminfranklin.extra.PLAYER_TYPE", 0);
			AudioItem currentItem = intent.getParcelableExtra("com.torroro.com.benjaminfranklin.extra.CURRENT_ITEM");
			
			// The state applies only to player type 2, when the playlist's current index is the
			// shown track and the broadcast item matches that playlist item. Anything else resets
			// the display to 0:00 with the play button.
			if(playerType == 2 && activity.playlist != null && currentItem != null &&
					activity.playlist.getCurrentIndex() == activity.trackIndex &&
					currentItem.matches(activity.playlist.getCurrentItem()))
			{
				PlayerState playerState = parsePlayerState(state);
				if(playerState != null)
				{
					activity.updatePlayerState(playerState);
					
					// The goto item is refreshed only when playback starts.
					if(playerState == PlayerState.Playing)
					{
						activity.updateGotoMenuItem();
					}
				}
			}
			else
			{
				activity.resetProgress();
				activity.updatePlayPauseButtons(false);
				activity.startProgressTimer();
			}
		}
		else if("com.torroro.com.benjaminfranklin.broadcast.POSITION_CHANGED".equals(action))
		{
			String fileName = intent.getStringExtra("com.torroro.com.benjaminfranklin.extra.FILE");
			
			if(activity.isCurrentTrack(fileName))
			{
				//get the current time and set it on the player
				int currentPos = intent.getIntExtra("com.torroro.com.benjaminfranklin.extra.SEEK_POSITION", 0);
				if(activity.getSeekBar() != null)
				{
					activity.seekBar.setProgress(currentPos);
					activity.setCurrentTimeText(DurationFormatter.formatMillis(currentPos));
				}
				
				//save the progress to the cache
				if(activity.audioCache != null)
				{
					activity.audioCache.setProgress(fileName, currentPos);
				}
			}
		}
		else if("com.torroro.com.benjaminfranklin.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
		{
			//the now playing text is not shown here
		}
		else if("com.torroro.com.benjaminfranklin.broadcast.TRACK_CHANGED".equals(action))
		{
			int trackIndex = intent.getIntExtra("com.torroro.com.benjaminfranklin.extra.TRACK_INDEX", -1);
			// Repeated broadcasts for the shown index are ignored, so the track is not reloaded.
			if(trackIndex != activity.trackIndex)
			{
				activity.loadTrack(trackIndex);
			}
			
		}
		else if("com.torroro.com.benjaminfranklin.broadcast.ERROR".equals(action))
		{
			// Errors are shown only while the playback service is bound.
			if(activity.audioService != null)
			{
				activity.showStatus(DownloadState.ERROR);
			}
		}
	}	
}
