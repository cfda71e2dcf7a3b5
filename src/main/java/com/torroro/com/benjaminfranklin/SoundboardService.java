/*
 * Runs soundboard audio as an Android service built on AudioService. Intents reaching
 * onStartCommand are compared with the soundboard action strings from the get*Action methods and
 * sent on to restart, pause, skip, stop, rewind or URL handling. onPrepared sets the shared player
 * state to Playing and refreshes the notification. Bound clients receive a ServiceBinder that
 * wraps this service.
 */
package com.torroro.com.benjaminfranklin;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
	@Override
	final void restartIfPlaying(Intent i)
	{
		// If a play intent arrives during playback and the controller can seek, the sound moves
		// back to position 0 before the base class handles the restart.
		if(playerState == PlayerState.Playing)
		{
			if(controller != null)
			{
				if(controller.supports(PlayerFeature.SEEK_TO))
				{
					controller.seekTo(0);
				}
			}
		}
		
		super.restartIfPlaying(i);
	}
	
	@Override
	final int getPlayerType()
	{
		return 1;
	}

	@Override
	protected final void onPlaybackError(String errorMessage)
	{
		
	}

	@Override
	protected final void onPlaybackProgress(String file, long positionMs)
	{
		
	}

	@Override
	final int getServiceType()
	{
		return 2;
	}

	@Override
	final public String getPlayAction()
	{
		return "com.torroro.com.benjaminfranklin.soundboard.action.PLAY";
	}

	@Override
	final public String getPauseAction()
	{
		return "com.torroro.com.benjaminfranklin.soundboard.action.PAUSE";
	}

	@Override
	final public String getStopAction()
	{
		return "com.torroro.com.benjaminfranklin.soundboard.action.STOP";
	}

	@Override
	final public String getSkipAction()
	{
		return "com.torroro.com.benjaminfranklin.soundboard.action.SKIP";
	}

	@Override
	final public String getRewindAction()
	{
		return "com.torroro.com.benjaminfranklin.soundboard.action.REWIND";
	}

	@Override
	protected final void onPlaybackStarted()
	{
		
	}

	@Override
	protected final void onPlaybackPaused()
	{
		
	}

	@Override
	protected final void onPlaybackStopped()
	{
		
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder(this);
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		setPlayerState(PlayerState.Playing);
		// The title gets the " (playing)" suffix only once the media player is prepared, not when
		// the play intent arrives.
		setNotificationTitle(getCurrentTitle() + " (playing)");
		updateNotification();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		
		if(action.equals(getPlayAction()))
		{
			restartIfPlaying(intent);
		}
		else if(action.equals(getPauseAction()))
		{
			pause();
		}
		else if(action.equals(getSkipAction()))
		{
			skip();
		}
		else if(action.equals(getStopAction()))
		{
			stop();
		}
		else if(action.equals(getRewindAction()))
		{
			rewind();
		}
		else if(action.equals("com.torroro.com.benjaminfranklin.soundboard.action.URL"))
		{
			handleUrl(intent);
		}
		
		// START_NOT_STICKY tells the system not to recreate the service after it is killed unless
		// new start intents are pending.
		return START_NOT_STICKY;
	}

	@Override
	protected final void onPlaybackCompleted()
	{
		
	}
	
	@Override
	final void updateFocusState()
	{
		// Focus is requested only when it is not already held and a helper exists. A refused
		// request leaves focusState unchanged, so the next call tries again.
		if(focusState != FocusState.Focused)
		{
			if(focusHelper != null)
			{
				if(focusHelper.requestFocus(AudioManager.STREAM_MUSIC))
				{
					focusState = FocusState.Focused;
				}
			}
		}
	}
}
