/*
 * An Android activity shows one episode from a playlist and lets the user play, stream, pause,
 * stop, rewind, download, cancel or delete it. It keeps the seek bar, time texts, status text,
 * play/pause buttons and menus in step with a bound audio playback service and a bound audio cache
 * service. onStart reads the playlist and track index from the launching intent, calls loadTrack
 * to fill the views, binds both services and registers three broadcast receivers; onStop saves the
 * cache, unbinds, unregisters and clears the service fields. Requests go to the playback service
 * as intents carrying the track index, player type 2 and a seek position. The receivers report
 * back by calling the package-private methods here.
 */
package com.torroro.com.benjaminfranklin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.Date;

public class Podcast2060_Episode extends SherlockActivity 
{
	/**
	 * Position of this screen in the activity_classes string array, or -1 until onCreate finds it;
	 * it feeds the action bar title and the analytics category in loadTrack.
	 */
	int activityIndex = -1;
	
	/**
	 * Index into playlist of the episode on screen, or -1 when none is loaded. loadTrack sets it
	 * only for an index whose item exists, and onSaveInstanceState stores it under "Track".
	 */
	int trackIndex = -1;
	/**
	 * Read from the "PLAYLIST" parcelable extra in onStart, onCreate or onNewIntent; most methods
	 * treat null as "nothing to show" and skip their work.
	 */
	Playlist playlist;
	
	private boolean showAds = true;
	/**
	 * While false, onCreateOptionsMenu removes the share item instead of building a share intent.
	 */
	private boolean shareEnabled = false;
		
	/**
	 * These stay null until onCreateOptionsMenu runs, so updateGotoMenuItem and updateMenuItems
	 * change nothing before the menu exists.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * Used by the plain play action; onStart replaces this default with the value from
	 * PodcastPreferences.
	 */
	PlaybackMode playbackMode = PlaybackMode.STREAM;
	
	private ImageView backgroundImage;
	
	ProgressBar downloadProgress;
	
	/**
	 * Package-private so the service receiver can set its progress; onStop nulls it, and
	 * getSeekBar, resetProgress and syncPlaybackUi look it up again.
	 */
	SeekBar seekBar;
	TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private View buttonsView;
	
	/**
	 * Created with the activity's looper; the cache receiver posts a delayed status reset on it
	 * after a delete.
	 */
	final Handler handler = new Handler();
	
	private PlayClickListener playClickListener = new PlayClickListener(this);
	private PauseClickListener pauseClickListener = new PauseClickListener(this);
	
	/**
	 * Looks the seek bar up only when the field is null. Callers check the returned value and then
	 * use the seekBar field directly, relying on this call to have filled it.
	 */
	final SeekBar getSeekBar()
	{
		if(seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}
	
	boolean serviceStarted;
	/**
	 * Set before each bindService call and cleared in onStop. Together with audioServiceBound it
	 * keeps onStart and startAudioService from binding a second time.
	 */
	boolean audioServiceBinding;
	boolean audioServiceBound;
	/**
	 * Null until the service connection supplies it and again after onStop; every use is guarded
	 * by a null check.
	 */
	AudioService audioService;
	private Podcast2060_Episode_AudioServiceReceiver audioServiceReceiver;
	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
	
	private Podcast2060_Episode_FileDownloaderReceiver fileDownloaderReceiver;
	
	/**
	 * Same binding bookkeeping as the audio service flags, for the cache service.
	 */
	boolean audioCacheBinding;
	boolean audioCacheBound;
	AudioCacheService audioCache;
	private Podcast2060_Episode_AudioCacheServiceReceiver audioCacheReceiver;
	private ServiceConnection audioCacheServiceConnection = new AudioCacheServiceConnection(this);
	
	/**
	 * Prefers the cache's status and falls back only when the cache is unbound or reports NONE.
	 * For example, a cache status of DOWNLOADED with fallback PLAYING yields DOWNLOADED, while
	 * NONE with fallback STOPPED yields STOPPED.
	 */
	final DownloadState resolveCacheStatus(String fileUrl, DownloadState fallbackState)
	{
		DownloadState state = DownloadState.NONE;
		
		if(audioCache != null)
		{
			state = audioCache.getStatus(fileUrl);
		}
		if(state == DownloadState.NONE)
		{
			state = fallbackState;
		}
		
		return state;
	}
	
	/**
	 * Shows the item at index and makes it current. If the playlist is null or has no item there,
	 * nothing changes and trackIndex keeps its old value. trackIndex is set first so that
	 * getCurrentUrl, the menu updates and the service sync below all refer to the new track.
	 */
	void loadTrack(int index)
	{
		if(playlist != null)
		{
			AudioItem item = playlist.getItem(index);
			
			if(item != null)
			{
				trackIndex = index;
				
				String title = item.getTitle();
				String description = item.getDescription();
				String dateString = "";
				// A parsable date becomes a relative span in minute resolution with abbreviated
				// units. A date that fails to parse is shown as the raw string, and an empty one
				// hides the date view.
				if(item.getPubDate() != null && item.getPubDate().length() > 0)
				{
					Date date = DateParser.parse(item.getPubDate());
					Date now = new Date();
					if(date != null)
					{
						CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
						dateString = relativeDate.toString();
					}
					else
						dateString = item.getPubDate();
				}
				
				TextView textView = ((TextView)findViewById(R.id.title_text));
				if(textView != null)
				{
					textView.setText(title);
				}
				textView = ((TextView)findViewById(R.id.track_text));
				if(this.trackIndex != -1 && this.playlist != null)
				{
					// The position is shown one-based: trackIndex 2 in a playlist of 10 items
					// passes 3 and 10 to the x_of_y format.
					String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if(textView != null)
					{
						textView.setText(trackText);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				textView = ((TextView)findViewById(R.id.date_text));
				if(dateString != null && dateString.length() > 0)
				{
					if(textView != null)
					{
						textView.setText(dateString);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				textView = ((TextView)findViewById(R.id.description_text));
				if(textView != null)
				{
					if(description != null)
						textView.setText(description);
					else
						textView.setText(getString(R.string.no_description));
				}
				
				textView = ((TextView)findViewById(R.id.artist_heading));
				View separatorView = findViewById(R.id.artist_line);
				TextView artistView = ((TextView)findViewById(R.id.artist_text));
				String artist = "";
				
				if(artist.length() > 0)
				{
					if(textView != null)
					{
						textView.setVisibility(View.VISIBLE);
					}
					if(separatorView != null)
					{
						separatorView.setVisibility(View.VISIBLE);
					}
					if(artistView != null)
					{
						artistView.setText(artist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
					if(separatorView != null)
					{
						separatorView.setVisibility(View.GONE);
					}
					if(artistView != null)
					{
						artistView.setVisibility(View.GONE);
					}
				}
				
				//show the cached status and progress of the track, if it exists there
				String fileUrl = item.getUri();
 				
				// Status comes first, then the stored position is put on the seek bar and the
				// current time text.
				updateStatus(fileUrl);
				restoreSavedPosition(fileUrl);
				
				// The item duration is in seconds and the seek bar works in milliseconds, so a
				// 90-second item gives a maximum of 90000. A duration of 0 leaves the previous
				// maximum and total time text in place.
				if(item.getDuration() > 0)
				{
					setTotalTimeText(DurationFormatter.formatSeconds(item.getDuration()));
					if(getSeekBar() != null)
					{
						seekBar.setMax(item.getDuration() * 1000);
					}
				}
				
				// Both menus depend on trackIndex, so they are refreshed only after it has
				// changed.
				updateGotoMenuItem();
				updateMenuItems();
				
				//sync the display with the audio service, if it's playing, paused, stopped or preparing
				if(this.audioService != null)
				{
					// This chain handles each player state the same way as updatePlayerState, so a
					// change to one should be mirrored in the other.
					updatePlayPauseButtons(this.audioService.isPlaying());
					
					PlayerState playState = this.audioService.getPlayerState();
					
					if(playState == PlayerState.Playing)
					{
						syncPlaybackUi();
						startProgressTimer();
						showStatus(resolveCacheStatus(getCurrentUrl(), DownloadState.PLAYING));
					}
					else if(playState == PlayerState.Paused)
					{
						pauseProgressTimer();
						showStatus(DownloadState.PAUSED);
					}
					else if(playState == PlayerState.Stopped)
					{
						resetProgress();
						startProgressTimer();
						showStatus(resolveCacheStatus(getCurrentUrl(), DownloadState.STOPPED));
					}
					else if(playState == PlayerState.Preparing)
					{
						startProgressTimer();
						
						if(playlist != null)
						{
							AudioItem currentItem = playlist.getItem(trackIndex);
					  		if(currentItem != null && currentItem.isRemote())
					  		{
					  			// Buffering is shown only for a remote item without a cached copy;
					  			// cached, local and bundled items keep their status text.
					  			if(!(this.audioCache != null && this.audioCache.isCached(currentItem.getUri())))
					  			{
					  				setStatusText(getString(R.string.buffering));
					  			}
					  		}
					  	}
					}
				}
				
				// The analytics category embeds the activity title looked up by activityIndex, and
				// the label is the episode title.
				Analytics.trackEvent("Podcast (" + ActionBarHelper.getActivityTitle(this, activityIndex) + ")", "Show Track", title);
			}
		}
	}
	
	/**
	 * startService runs first so that the service keeps running independently of this activity's
	 * binding. When already bound, no new connection callback arrives, so the UI is synced here
	 * straight away.
	 */
	void startAudioService(Intent intent)
	{
		startService(intent);
		if(!audioServiceBound)
		{
			audioServiceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			//we've already got a bound service
			syncPlaybackUi();
		}
	}
	
	/**
	 * Skips an id already in the menu. The context menu code can then reach the same action, such
	 * as pause, through more than one branch without duplicating it.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId)
	{
		if(menu.findItem(id) == null)
		{
			menu.add(0, id, 0, titleId);
		}
	}
	
	/**
	 * The bar hides itself once progress reaches max. For example, 40 of 100 shows it and 100 of
	 * 100 hides it.
	 */
	void showDownloadProgress(int progress, int max)
	{
		if(downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if(downloadProgress != null)
		{
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			
			if(progress < max)
				downloadProgress.setVisibility(View.VISIBLE);
			else
				downloadProgress.setVisibility(View.GONE);
		}
	}
	
	void hideDownloadProgress()
	{
		if(downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if(downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Drives the UI from a player state the audio service reported. Playing syncs the seek bar and
	 * resumes the timer. Paused stops the timer. Stopped rewinds the display to 0:00 but keeps the
	 * timer running. Preparing shows buffering for uncached remote items. A null or other state
	 * only updates the buttons.
	 */
	void updatePlayerState(PlayerState state)
	{
		updatePlayPauseButtons(state == PlayerState.Playing);
		
		if(state == PlayerState.Playing)
		{
			syncPlaybackUi();
			startProgressTimer();
			showStatus(resolveCacheStatus(getCurrentUrl(), DownloadState.PLAYING));
		}
		else if(state == PlayerState.Paused)
		{
			pauseProgressTimer();
			showStatus(DownloadState.PAUSED);
		}
		else if(state == PlayerState.Stopped)
		{
			resetProgress();
			startProgressTimer();
			showStatus(resolveCacheStatus(getCurrentUrl(), DownloadState.STOPPED));
		}
		else if(state == PlayerState.Preparing)
		{
			startProgressTimer();
			
			if(playlist != null)
			{
				AudioItem currentItem = playlist.getItem(trackIndex);
				if(currentItem != null && currentItem.isRemote())
				{
					if(!(audioCache != null && audioCache.isCached(currentItem.getUri())))
					{
						setStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}
	
	//stores the status, and the playing position if known, of a file in the cache
	void saveCacheState(String fileUrl, DownloadState state)
	{
		// A position of -1 means no audio service is bound, so only the status is stored and the
		// saved position is left as it was.
		if(fileUrl != null && audioCache != null && playlist != null)
		{
			int progress = audioService != null ? audioService.getPosition() : -1;
			if(progress != -1)
				audioCache.setProgressAndStatus(fileUrl, progress, state);
			else
				audioCache.setStatus(fileUrl, state);
		}
	}
	
	/**
	 * STOPPED and READY blank the status text, and every other state shows its own label.
	 */
	final void showStatus(DownloadState state)
	{
		if(statusText == null)
		{
			statusText = ((TextView)findViewById(R.id.status_text));
		}
		if(statusText != null)
		{
			if(state != DownloadState.STOPPED && state != DownloadState.READY)
				statusText.setText(state.getLabel(this));
			else
				statusText.setText("");
		}
	}
	
	/**
	 * Does nothing unless the shown track index is valid. Local or bundled items are played
	 * directly. A remote item with no pending download is played from the cache when cached,
	 * streamed in STREAM mode, or otherwise queued for download when isDownloadable allows it. A
	 * remote item with a pending download, or an item that is none of these, gets no action.
	 */
	void startPlayback(PlaybackMode mode)
	{		
		if(playlist != null && playlist.isValidIndex(this.trackIndex))
		{
			//set the AudioService Playlist
			if(this.audioService != null)
			{
				// The service gets this activity's playlist before the play intent is sent,
				// because the intent carries only an index into that playlist.
				this.audioService.setPlaylist(playlist);
				// Player type 2 is also put into every play intent, and the service receiver
				// ignores state broadcasts with any other type.
				this.audioService.setPlayerType(2);
				this.audioService.setContinuousPlay(true);
			}
			
			//get the current track
			AudioItem item = playlist.getItem(this.trackIndex);

		 	if(item != null)
		  	{	
		  		if(!item.isLocalFile() && !item.isBundled())
		  		{
		  			if(!item.isDownloadPending() && item.isRemote())
		  			{
		  				if(this.audioCache != null)
		  				{
		  					if(this.audioCache.isCached(item.getUri()))
		  					{
		  						//file is in the cache, play it
		  						Intent intent = new Intent("com.torroro.com.benjaminfranklin.audio.action.PLAY");
		  						intent.putExtra("com.torroro.com.benjaminfranklin.extra.TRACK_INDEX", this.trackIndex);
		  						intent.putExtra("com.torroro.com.benjaminfranklin.extra.PLAYER_TYPE", 2);
		  						// The seek bar progress is in milliseconds. It is sent as the
		  						// start position and stored in the cache so the position survives
		  						// leaving the screen.
		  						int playProgress = this.getSeekPosition();
		  						intent.putExtra("com.torroro.com.benjaminfranklin.extra.SEEK_TO", playProgress);
		  						
		  						//update the progress in the cache
		  						this.audioCache.setProgress(item.getUri(), playProgress);
		  						
		  						// If the service is already streaming this same URL, the status
		  						// keeps saying streaming even though a cached copy now exists.
		  						if(this.audioService != null && this.audioService.getCurrentItem() != null && this.isCurrentTrack(this.audioService.getCurrentItem().getUri()) && this.audioService.isStreaming())
		  						{
		  							showStatus(DownloadState.STREAMING);
		  						}
		  						else
		  						{
		  							showStatus(DownloadState.PLAYING);
		  						}
		  						
		  						startAudioService(intent);
		  					}
		  					else if(mode == PlaybackMode.STREAM)
		  					{
		  						//play the file from the source
		  						Intent intent = new Intent("com.torroro.com.benjaminfranklin.audio.action.PLAY");
		  						intent.putExtra("com.torroro.com.benjaminfranklin.extra.TRACK_INDEX", this.trackIndex);
		  						intent.putExtra("com.torroro.com.benjaminfranklin.extra.PLAYER_TYPE", 2);
		  						int playProgress = this.getSeekPosition();
		  						intent.putExtra("com.torroro.com.benjaminfranklin.extra.SEEK_TO", playProgress);
		  						
		  						//update the progress in the cache
		  						this.audioCache.setProgress(item.getUri(), playProgress);
		  						
		  						if(this.audioService != null && this.audioService.getCurrentItem() != null && this.isCurrentTrack(this.audioService.getCurrentItem().getUri()) && this.audioService.isPlayingCachedFile())
		  						{
		  							showStatus(DownloadState.PLAYING);
		  						}
		  						else
		  						{
		  							showStatus(DownloadState.STREAMING);
		  						}
		  						
		  						startAudioService(intent);
		  					}
		  					else if(this.isDownloadable(item.getUri()))
		  					{
		  						//download the file
		  						String fromUri = item.getUri();
		  						
		  						if(fromUri != null && fromUri.length() > 0)
		  						{
		  							if(NetworkChecker.isExternalStorageAvailable())
		  							{
		  								// The current position is saved before the download
		  								// request, so playback can later resume from it.
		  								this.audioCache.setProgress(item.getUri(), this.getSeekPosition());
		  								
		  								// These are the same arguments the download-and-play
		  								// context action uses. A false return or missing external
		  								// storage only produces a toast; nothing is played.
		  								if(!this.audioCache.requestDownload(fromUri, false, true))
		  								{
		  									Toast.makeText(this, "Error: unable start download.", Toast.LENGTH_LONG).show();	
		  								}
		  							}
		  							else
		  							{
		  								Toast.makeText(this, "Error: external storage not available (no SD card).", Toast.LENGTH_LONG).show();	
		  							}
		  						}
		  					}
		  				}
		  				else
		  				{
		  					Toast.makeText(this, "Error: unable to access cache.", Toast.LENGTH_LONG).show();
		  				}
		  			}
		  		}
		  		else
		  		{
		  			Intent intent = new Intent("com.torroro.com.benjaminfranklin.audio.action.PLAY");
		  			intent.putExtra("com.torroro.com.benjaminfranklin.extra.TRACK_INDEX", this.trackIndex);
		  			intent.putExtra("com.torroro.com.benjaminfranklin.extra.PLAYER_TYPE", 2);
		  			int playProgress = this.getSeekPosition();
		  			intent.putExtra("com.torroro.com.benjaminfranklin.extra.SEEK_TO", playProgress);
		  			
		  			if(this.audioCache != null)
		  			{
		  				this.audioCache.setProgress(item.getUri(), playProgress);
		  			}
		  			
		  			showStatus(DownloadState.PLAYING);
		  			startAudioService(intent);
		  		}
		  	}
		}
	}
	
	/**
	 * Exactly one of the play and pause buttons is visible, and the buttons container is given the
	 * listener for the opposite action. While playing, a tap on the container pauses; otherwise it
	 * plays.
	 */
	void updatePlayPauseButtons(boolean isPlaying)
	{
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if(buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		
		if(buttonsView != null)
		{
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		
		if(playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if(pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * False when the cache is unbound. Otherwise true for any status except QUEUED, DOWNLOADING,
	 * DOWNLOADED or PLAYING, so NONE, CANCELLED and ERROR all allow a download.
	 */
	private boolean isDownloadable(String fromUrl)
	{
		boolean itemIsDownloadable = false;
		DownloadState cacheState = DownloadState.NONE;
		if(this.audioCache != null)
		{
			cacheState = this.audioCache.getStatus(fromUrl);
			
			if(cacheState != DownloadState.QUEUED &&
					cacheState != DownloadState.DOWNLOADING &&
					cacheState != DownloadState.DOWNLOADED &&
					cacheState != DownloadState.PLAYING)
			{
				itemIsDownloadable = true;
			}
		}
		
		return itemIsDownloadable;
	}
	
	/**
	 * True only for QUEUED or DOWNLOADING; always false while the cache is unbound.
	 */
	private boolean isQueuedOrDownloading(String fromUrl)
	{
		boolean itemIsDownloading = false;
		DownloadState cacheState = DownloadState.NONE;
		if(this.audioCache != null)
		{
			cacheState = this.audioCache.getStatus(fromUrl);
			
			if(cacheState == DownloadState.QUEUED || cacheState == DownloadState.DOWNLOADING)
			{
				itemIsDownloading = true;
			}
		}
		
		return itemIsDownloading;
	}
	
	/**
	 * Checks only that the service holds the same playlist, not which track is selected or whether
	 * anything is playing. Stop and rewind use it.
	 */
	private boolean isServicePlayingPlaylist()
	{
		boolean isPlaying = false;
		
		if(this.audioService != null)
		{
			if(this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
			{
				isPlaying = true;
			}
		}
		
		return isPlaying;
	}
	
	/**
	 * True when the service holds this playlist and its track index equals the one on screen,
	 * whether it is playing, paused or stopped. A true result also guarantees audioService is
	 * non-null.
	 */
	private boolean isCurrentTrackActive()
	{
		boolean isPlaying = false;
		if(this.audioService != null)
		{
			if(this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
			{
				if(this.audioService.getTrackIndex() == this.trackIndex)
				{
					isPlaying = true;
				}
			}
		}
		
		return isPlaying;
	}
	
	/**
	 * A null or empty URL never matches. getCurrentUrl returns "" when no track is loaded, so in
	 * that case every URL is rejected.
	 */
	final boolean isCurrentTrack(String fromUrl)
	{
		boolean isCurrent = false;
		
		if(fromUrl != null &&
				fromUrl.length() > 0 &&
				fromUrl.equals(this.getCurrentUrl()))
		{
			isCurrent = true;
		}
		
		return isCurrent;
	}
	
	/**
	 * Acts only when the service is on this exact track. The PAUSED status goes to the cache
	 * before the pause intent is sent.
	 */
	final void pausePlayback()
	{
		if(this.audioService != null)
		{
			if(this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.getTrackIndex() == this.trackIndex)
			{
				//save the paused state to the cache, then pause the audio service
				if(this.audioCache != null)
				{
					this.audioCache.setStatus(this.getCurrentUrl(), DownloadState.PAUSED);
				}
				Intent intent = new Intent("com.torroro.com.benjaminfranklin.audio.action.PAUSE");
				startService(intent);
			}
		}
	}
		
	@Override
	public void onBackPressed() 
	{
		finish();
	}
	
	/**
	 * Returns the seek bar progress in milliseconds, or 0 when the layout has no seek bar.
	 */
	private int getSeekPosition()
	{
		if(this.getSeekBar() != null)
		{
			return this.seekBar.getProgress();
		}
	  	
		return 0;
	}
	
	final void updateStatus(String fileName)
	{
		if(this.audioCache != null)
		{
			DownloadState status = this.audioCache.getStatus(fileName);
			this.showStatus(status);
		}
	}
	
	/**
	 * Returns "" without a playlist or a track. The receivers require a non-empty URL, so they
	 * never match it.
	 */
	final String getCurrentUrl()
	{
		return playlist != null && playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex).getUri() : "";
	}
	
	/**
	 * Restores the playback position stored in the cache, in milliseconds. A stored value of 0 or
	 * less leaves the seek bar untouched.
	 */
	final void restoreSavedPosition(String fileUrl)
	{
		if(this.audioCache != null)
		{
			int progress = this.audioCache.getProgress(fileUrl);
			if(progress > 0)
			{
				if(getSeekBar() != null)
				{
					this.seekBar.setProgress(progress);
					this.setCurrentTimeText(DurationFormatter.formatMillis(progress));
				}
			}
		}
	}
	
	/**
	 * The goto item is shown when a service is bound, a track is loaded, the service holds this
	 * playlist and the playlist's current index is not the shown track. The menu is invalidated
	 * only when visibility actually changes. onPrepareOptionsMenu then runs and recomputes the
	 * item with its own test, which also requires a current index other than -1.
	 */
	final void updateGotoMenuItem()
	{
		if(gotoCurrentTrackItem != null)
		{
			boolean wasVisible = gotoCurrentTrackItem.isVisible();
			
			boolean itemIsCurrent = false;
			
			boolean servicePlayingCurrentList = this.audioService != null && this.trackIndex != -1;
			itemIsCurrent = servicePlayingCurrentList && this.isServicePlayingPlaylist();
			
			//is this the current track?
			boolean trackPlaying = this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
 			
			boolean showMenuItem = (this.audioService != null &&
										this.trackIndex != -1 &&
										itemIsCurrent &&
										!trackPlaying);
			
			if(wasVisible != showMenuItem)
			{
				gotoCurrentTrackItem.setVisible(showMenuItem);
				invalidateOptionsMenu();
			}
		}
	}
	
	private void setTotalTimeText(String text)
	{
		if(totalTimeText == null)
		{
			totalTimeText = ((TextView)findViewById(R.id.time_total));
		}
		if(totalTimeText != null)
		{
			totalTimeText.setText(text);
		}
	}
	
	
	/**
	 * Keeps the download, cancel and delete items in line with the cache status of the shown
	 * track; with no cache or playlist all three are hidden. Unlike onPrepareOptionsMenu, the
	 * cancel item here appears only for DOWNLOADING and not for QUEUED.
	 */
	final void updateMenuItems()
	{
		boolean menuChanged = false;
		
		if(this.audioCache == null || this.playlist == null)
		{
			if(downloadItem != null)
			{
				if(downloadItem.isVisible())
				{
					downloadItem.setVisible(false);
					menuChanged = true;
				}
			}
			
			if(cancelDownloadItem != null)
			{
				if(cancelDownloadItem.isVisible())
				{
					cancelDownloadItem.setVisible(false);
					menuChanged = true;
				}
			}
			
			if(deleteItem != null)
			{
				if(deleteItem.isVisible())
				{
					deleteItem.setVisible(false);
					menuChanged = true;
				}
			}
		}
		else
		{
			String fromUrl = this.getCurrentUrl();
			
			AudioItem item = this.playlist.getItem(this.trackIndex);
			
			// Only a remote item not yet in the cache shows download actions; local and bundled
			// items never do.
			boolean isUncachedRemote = false;
 		
			if(item != null && item.isRemote())
			{
				if(!this.audioCache.isCached(fromUrl))
				{
					isUncachedRemote = true;
				}
			}
 			
			if(downloadItem != null)
			{
				boolean wasVisible = downloadItem.isVisible();
				
				// isUncachedRemote is false for local and bundled items, so they never show
				// download or cancel, whatever the cache status says.
				boolean itemIsDownloadable = isUncachedRemote && this.isDownloadable(fromUrl);
				
				if(wasVisible != itemIsDownloadable)
				{
					downloadItem.setVisible(itemIsDownloadable);
					menuChanged = true;
				}
			}
			
			if(cancelDownloadItem != null)
			{
				boolean wasVisible = cancelDownloadItem.isVisible();
				
				boolean itemIsDownloading = isUncachedRemote && (this.audioCache != null && (this.audioCache.getStatus(fromUrl) == DownloadState.DOWNLOADING));
				
				if(wasVisible != itemIsDownloading)
				{
					cancelDownloadItem.setVisible(itemIsDownloading);
					menuChanged = true;
				}
			}
			
			if(deleteItem != null)
			{
				boolean wasVisible = deleteItem.isVisible();
				
				// Delete depends only on a cached copy existing, so it is offered for any cached
				// item, remote or not.
				boolean itemIsDeletable = this.audioCache.isCached(this.getCurrentUrl());
				
				if(wasVisible != itemIsDeletable)
				{
					deleteItem.setVisible(itemIsDeletable);
					menuChanged = true;
				}
			}
		}
		
		// A single invalidate call covers every item that changed.
		if(menuChanged)
		{
			invalidateOptionsMenu();
		}
	}
	
	final void setCurrentTimeText(String text)
	{
		if(currentTimeText == null)
		{
			currentTimeText = ((TextView)findViewById(R.id.time_current));
		}
		if(currentTimeText != null)
		{
			currentTimeText.setText(text);
		}
	}
	
	final void setStatusText(String status)
	{		
		if(statusText == null)
		{
			statusText = ((TextView)findViewById(R.id.status_text));
		}
		if(statusText != null)
		{
			statusText.setText(status);
		}
	}

	/**
	 * Shows the start of the track: progress 0 and "0:00". It is used when the service reports a
	 * stop or a state for another track.
	 */
	final void resetProgress()
	{
		if(seekBar == null)
		{
			seekBar = ((SeekBar)findViewById(R.id.seekbar));
		}
		
		if(seekBar != null)
		{
			seekBar.setProgress(0);
		}
		
		this.setCurrentTimeText("0:00");
	}
	
	/**
	 * Refreshes the seek bar, time texts and buttons from the service. It does nothing beyond the
	 * seek bar lookup while no service is bound. When the service is prepared and on this track,
	 * its duration and position are used; otherwise the position saved in the cache for the shown
	 * item is used. Either way a fresh seek listener is installed and the buttons are updated.
	 */
	final void syncPlaybackUi()
	{
		// The view is looked up on every call, not only when the field is null, because onStop
		// clears the field.
		this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
		if(this.seekBar != null && this.audioService != null)
		{			
			boolean trackActive = false;
			
			trackActive = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.getTrackIndex() == this.trackIndex;
			
			if(this.audioService.isPrepared() && trackActive)
			{
				// The service duration and position are in milliseconds, matching formatMillis and
				// the milliseconds sent as SEEK_TO.
				this.seekBar.setMax(this.audioService.getDuration());
				int currentPos = this.audioService.getPosition();
				if(currentPos > 0)
				{
					this.seekBar.setProgress(currentPos);
					this.setCurrentTimeText(DurationFormatter.formatMillis(currentPos));
				}
				else
				{
					this.seekBar.setProgress(0);
					this.setCurrentTimeText("0:00");
				}
				
				int duration = this.audioService.getDuration();
				if(duration > 0)
				{
					this.setTotalTimeText(DurationFormatter.formatMillis(duration));
				}
				else
				{
					this.setTotalTimeText("0:00");
				}
				
				// The progress runnable is posted once, one second ahead, and only while the
				// service is playing.
				if(this.audioService.isPlaying())
				{
					this.seekBar.postDelayed(this.progressRunnable, 1000);
				}
			}
			else
			{
				// When the service is not on this track, the display shows the position saved in
				// the cache for the shown item. With a saved 0, or no saved position, the display
				// shows 0:00.
				AudioItem item = this.playlist != null ? this.playlist.getItem(this.trackIndex) : null;
				if(audioCache != null && item != null)
				{
					int cacheProg = audioCache.getProgress(item.getUri());
					if(cacheProg > 0)
					{
						this.seekBar.setProgress(cacheProg);
						this.setCurrentTimeText(DurationFormatter.formatMillis(cacheProg));
					}
					else
					{
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}
				}
				else
				{
					this.seekBar.setProgress(0);
				}
				
			}
			
			this.seekBar.setOnSeekBarChangeListener(new SeekChangeListener(this));
			
			boolean isPlaying = false;

			//the pause button is shown if the player is in a playing state and the current track is the one being played
			if(this.audioService.isPlaying() && trackActive)
			{
				isPlaying = true;
			}
			
			this.updatePlayPauseButtons(isPlaying);
		}
	}
	
	final void pauseProgressTimer()
	{
		if(this.progressTimer != null)
		{
			this.progressTimer.pause();
		}
	}
	
	/**
	 * Does nothing until currentTimeText has been found through setCurrentTimeText, because that
	 * is the only place the field is filled.
	 */
	final void startProgressTimer()
	{
		//restart the timer so that the current time is constantly updated
		if(this.progressTimer != null && this.currentTimeText != null)
		{
			this.progressTimer.resume();
			this.currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * These initialisers run during construction, before onCreate, so the timer and runnable exist
	 * for every later call.
	 */
	Runnable progressRunnable = new ProgressRunnable(this);
	
	private ProgressTimer progressTimer = new ProgressTimer(new TimerCallback(this));
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    // Looks up the views and wires the play and pause listeners. It resolves activityIndex and
	    // the action bar title, sets the background, and inflates the ad banner on tall enough
	    // screens.
	    super.onCreate(savedInstanceState);
        
	    setContentView(R.layout.podcast_episode_podcast2060);
	    
		Analytics.init(this);
	    
	    // The play, pause and buttons views are registered for a context menu, so a long press
	    // opens onCreateContextMenu.
	    playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		
		pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		buttonsView = findViewById(R.id.buttons);
		if(buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}
		
		// Builds each full class name from the package name and the array entry. For example, the
		// entry "Podcast2060" in package com.torroro.com.benjaminfranklin matches, and its
		// position becomes activityIndex.
		if(activityIndex == -1)
		{
			//find the index of the podcast activity in the list of activity classes
			String[] activityNames = getResources().getStringArray(R.array.activity_classes);
			String activityPrefix = getPackageName() + ".";
			for (int i = 0, z = activityNames.length; i < z; i++)
			{
				String className = activityPrefix + activityNames[i];
				if("com.torroro.com.benjaminfranklin.Podcast2060".equals(className))
				{
					activityIndex = i;
					break;
				}
			}
		}
		
		final ActionBar actionBar = getSupportActionBar();
		if(actionBar != null)
		{
			ActionBarHelper.setHomeEnabled(actionBar, true);
			if(activityIndex >= 0)
			{
				ActionBarHelper.setTitle(actionBar, ActionBarHelper.getActivityTitle(this, activityIndex));
			}
			else
				ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
		}
		
		backgroundImage = (ImageView)this.findViewById(R.id.background_image);
    	if(backgroundImage != null)
    	{
    		backgroundImage.setImageResource(R.drawable.podcast2060_background_image);
    	}
    	
    	View frosting = findViewById(R.id.background_frosting);
    	if(frosting != null)
    	{
    		frosting.setBackgroundColor(0x7F333333);
    	}
    	
	    //set the state of the activity if available
		if(savedInstanceState != null)
		{
			// The restored index stays in trackIndex. onStart then calls loadTrack with it once
			// the playlist has been read from the intent.
			trackIndex = savedInstanceState.getInt("Track");
			if(playlist != null && trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}
		
		if(playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if(intent != null)
			{
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = intent.getParcelableExtra("PLAYLIST");
				loadTrack(index);
			}
		}
		
		ViewStub adStub = (ViewStub)findViewById(R.id.ad_stub);
		
		if(showAds)
		{
			if(adStub != null)
			{
				boolean tallEnough = false;
				boolean adLoaded = false;
				// The height is read in physical pixels from the default display; banners are
				// tried only when it exceeds 500 pixels.
				DisplayMetrics metrics = new DisplayMetrics();
		        
		        if(this != null)
		        {
		        	if(this instanceof Activity)
		        	{
		        		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		        	}
		        	else
		        		metrics = getResources().getDisplayMetrics();
		        	
		        	//show ads if the screen is more than 500 pixels high
		        	if(metrics.heightPixels > 500)
		        	{
		        		tallEnough = true;
		        	}
		        }
		        else
		        	tallEnough = true;
		        
				if(tallEnough)
				{
					int minimumHeight = 50;
	        		
					float density = 1.0f;
					if(this != null)
					{
						density = getResources().getDisplayMetrics().density;
					}
	        		
	        		// A 50 dp minimum is converted to pixels and rounded. At density 1.5 this
	        		// gives 50 × 1.5 + 0.5 = 75.5, truncated to 75.
	        		int height = (int)(minimumHeight * density + 0.5f);

					if(adStub != null)
					{
		        		adStub.setLayoutResource(AdConfig.getAdLayout());
		        		// With NO_ID the inflated view keeps the id from the ad layout, which is
		        		// then handed to the ad listener.
		        		adStub.setInflatedId(View.NO_ID);
		        		View inflatedStub = adStub.inflate();
		        		if(inflatedStub != null)
		        		{
	        		    	if(height > 0)
	        		    	{
	        		    		inflatedStub.setMinimumHeight(height);
	        		    	}
		    	    		
	        		    	AdView googleAdView = (AdView)inflatedStub.findViewById(R.id.adView);
		    	    		if(googleAdView != null)
		    	    		{
		    	    			googleAdView.setVisibility(View.VISIBLE);
		    	    			googleAdView.setAdListener(new AdListenerAdapter(inflatedStub, inflatedStub.getId()));
		    	    			
		    	    			AdRequest adRequest = AdConfig.createAdRequest();
		    		    		if(adRequest != null)
		    		    		{
		    		    			googleAdView.loadAd(adRequest);
		    		    			adLoaded = true;
		    		    		}
		    	    		}
	        			}
	    			}
				}
				
				// After inflation, a ViewStub applies setVisibility to the inflated view, so this
				// hides the banner when no ad request was made, as well as a stub that was never
				// inflated.
				if(!adLoaded)
				{
					adStub.setVisibility(View.GONE);
				}
			}
		}
		else
		{
			if(adStub != null)
			{
				adStub.setVisibility(View.GONE);
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{	    	
	    super.onSaveInstanceState(outState);
	    
	    // Save UI state changes to the savedInstanceState. This bundle will be passed to onCreate if the process is killed and restarted.
	    outState.putInt("Track", this.trackIndex);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
	    super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Rebuilds the long-press menu from the current state. No actions are added until both the
	 * cache and the playlist are available. An uncached remote item gets download, cancel, stream,
	 * pause and stop choices as its status allows; other items get play, pause and stop. Rewind
	 * and delete are added in either case.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) 
	{		
		super.onCreateContextMenu(menu, view, menuInfo);
		
		if(menu != null)
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			if(this.audioCache != null && this.playlist != null)
			{
				AudioItem item = this.playlist.getItem(this.trackIndex);
		  		if(item != null && item.isRemote() && !this.audioCache.isCached(getCurrentUrl()))
		  		{	  			
			  		if(this.isDownloadable(this.getCurrentUrl()))
					{
						addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.podcast_context_menu_download_and_play);
						addMenuItem(menu, MENU_DOWNLOAD, R.string.podcast_context_menu_download);
					}
			  		
			  		if(this.isQueuedOrDownloading(this.getCurrentUrl()))
			  		{
			  			addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.podcast_context_menu_cancel_download);
			  		}
			  		
			  		//check whether the file can be streamed
			  		boolean canPlay = false;
			  		String fileUrl = this.getCurrentUrl();
			  		DownloadState cacheState = DownloadState.NONE;
			  		if(this.audioCache != null)
					{
			  			cacheState = this.audioCache.getStatus(fileUrl);
						// Streaming is offered unless the status is STREAMING, DOWNLOADING,
						// DOWNLOADED, PLAYING or PAUSED. A QUEUED item, for example, can still be
						// streamed.
						if(cacheState != DownloadState.STREAMING &&
								cacheState != DownloadState.DOWNLOADING &&
								cacheState != DownloadState.DOWNLOADED &&
								cacheState != DownloadState.PLAYING &&
								cacheState != DownloadState.PAUSED)
						{
							canPlay = true;
						}
					}
			  		
			  		if(canPlay)
			  		{
						addMenuItem(menu, MENU_PLAY_STREAM, R.string.podcast_context_menu_stream);
					}
			  		
			  		// isCurrentTrackActive returns true only with a non-null audioService, so the
			  		// service call after && cannot see null.
			  		if(this.isCurrentTrackActive() && this.audioService.isPlaying())
			  		{
			  			addMenuItem(menu, MENU_PAUSE, R.string.podcast_context_menu_pause);
			  		}
			  		
			  		if(this.isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused()))
			  		{
			  			addMenuItem(menu, MENU_STOP, R.string.podcast_context_menu_stop);
			  		}
				}
			  	else if(this.audioService != null) //service is not null, but the playlist item is not in need of download
			  	{
			  		if(!this.isCurrentTrackActive() || !this.audioService.isPlaying())
			  		{
			  			addMenuItem(menu, MENU_PLAY, R.string.podcast_context_menu_play);
			  		}
			  		
			  		if(this.isCurrentTrackActive() && this.audioService.isPlaying())
			  		{
			  			addMenuItem(menu, MENU_PAUSE, R.string.podcast_context_menu_pause);
			  		}
			  		
			  		if(this.isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused()))
			  		{
			  			addMenuItem(menu, MENU_STOP, R.string.podcast_context_menu_stop);
			  		}
			  	}
			  	else
			  	{
			  		//the service is not bound
			  		if(!this.isCurrentTrackActive() || !this.audioService.isPlaying())
			  		{
			  			addMenuItem(menu, MENU_PLAY, R.string.podcast_context_menu_play);
			  		}
			  	}
				
				// Rewind is offered once the seek bar has moved past 0.
				if(this.seekBar != null && this.seekBar.getProgress() > 0)
  				{
  					addMenuItem(menu, MENU_REWIND, R.string.podcast_context_menu_rewind);
  				}
  				
			  	if(this.audioCache.isCached(getCurrentUrl()))
			  	{
			  		addMenuItem(menu, MENU_DELETE, R.string.podcast_context_menu_delete);
			  	}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem aItem)
	{
		// Returns true for every item id handled below and lets the superclass decide for any
		// other id.
		boolean result = true;
		
		switch(aItem.getItemId())
		{
            case MENU_DOWNLOAD_AND_PLAY:
            {
            	// With the cache bound it is called directly. Otherwise a DOWNLOAD intent with the
            	// URL and the AUTOPLAY flag is sent to the cache service, which has the same
            	// effect.
            	if(this.audioCache != null)
            	{
            		this.audioCache.requestDownload(this.getCurrentUrl(), false, true);
            	}
            	else
            	{
            		Intent downloadIntent = new Intent("com.torroro.com.benjaminfranklin.AudioCache.action.DOWNLOAD");
					downloadIntent.putExtra("com.torroro.com.benjaminfranklin.extra.FROM_URI", this.getCurrentUrl());
					downloadIntent.putExtra("com.torroro.com.benjaminfranklin.extra.AUTOPLAY", true);
				  	startService(downloadIntent);
            	}
				
            	Analytics.trackEvent("Podcast Episode", "Play", "Podcast2060");
            	
				break;
            }
            case MENU_DOWNLOAD:
            {
            	if(this.audioCache != null)
            	{
            		this.audioCache.requestDownload(this.getCurrentUrl(), false, false);
            	}
            	else
            	{
            		Intent downloadIntent = new Intent("com.torroro.com.benjaminfranklin.AudioCache.action.DOWNLOAD");
					downloadIntent.putExtra("com.torroro.com.benjaminfranklin.extra.FROM_URI", this.getCurrentUrl());
					downloadIntent.putExtra("com.torroro.com.benjaminfranklin.extra.AUTOPLAY", false);
				  	startService(downloadIntent);
            	}
			  	
				break;
            }
            case MENU_CANCEL_DOWNLOAD:
            {
            	if(this.audioCache != null)
            	{
            		this.audioCache.cancelDownload(this.getCurrentUrl());
            	}
	        	
	        	break;
            }
            case MENU_PLAY_STREAM:
            {
            	startPlayback(PlaybackMode.STREAM);
            	
            	Analytics.trackEvent("Podcast Episode", "Play", "Podcast2060");
            	
            	break;
            }
            case MENU_PLAY:
            {
            	startPlayback(playbackMode);
            	
            	Analytics.trackEvent("Podcast Episode", "Play", "Podcast2060");
            	
            	break;
            }
            case MENU_PAUSE:
            {
            	if(this.isCurrentTrackActive())
    			{
            		this.pausePlayback();
    			}
	        	
	        	break;
            }
            case MENU_STOP:
            {
            	if(isServicePlayingPlaylist())
            	{
            		Intent intent = new Intent("com.torroro.com.benjaminfranklin.audio.action.STOP");
            		startService(intent);
            	}
	        	
	        	break;
            }
            case MENU_REWIND:
            {
            	if(isServicePlayingPlaylist())
            	{
            		// The saved progress cleared is that of the playlist's current item, which can
            		// differ from the shown track. The seek bar is reset only when the shown track
            		// is the one the service holds.
            		this.audioService.seekTo(0);
            		
            		if(audioCache != null && playlist != null)
            		{
	            		//get the current item
	            		AudioItem item = playlist.getCurrentItem();
	            		if(item != null)
	            		{
	            			audioCache.setProgress(item.getUri(), 0);
	            		}
            		}
            		
            		if(this.getSeekBar() != null && this.isCurrentTrackActive())
            		{
            			this.seekBar.setProgress(0);
            			this.setCurrentTimeText("0:00");
            		}
            	}
	        	
	        	break;
            }
            case MENU_DELETE:
            {
            	if(this.audioCache != null)
            	{
            		this.audioCache.deleteCachedFile(this.getCurrentUrl());
            	}
            	else
            	{
            		Intent deleteIntent = new Intent("com.torroro.com.benjaminfranklin.AudioCache.action.DELETE");
					deleteIntent.putExtra("com.torroro.com.benjaminfranklin.extra.FROM_URI", this.getCurrentUrl());
				  	startService(deleteIntent);
            	}
	        	
	        	break;
            }
            default:
            {
            	result = super.onContextItemSelected(aItem);
            	break;
            }
		}
		
		return result;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog thisDialog = null;
		switch(id)
	    {
	        case BUTTONS_DIALOG_ID:
	        {
	        	// Dialog id 0 builds the buttons dialog; onPrepareDialog refreshes it each time it
	        	// is shown.
	        	thisDialog = DialogFactory.createButtonsDialog(this);
	        	break;
	        }
	        default:
	        {
	        	thisDialog = super.onCreateDialog(id);
	        	break;
	        }
	    }
		
	    return thisDialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
	    super.onPrepareDialog(id, dialog);
	    
	    switch(id)
	    {
	        case BUTTONS_DIALOG_ID:
	        {
	        	DialogFactory.prepareButtonsDialog(dialog);
	    		break;
	        }
	        default:
	    	{
	    		break;
	    	}
	    }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    // Keeps references to the four items that updateGotoMenuItem, updateMenuItems and
	    // onPrepareOptionsMenu toggle later.
	    MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
	    
	    this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
	    this.downloadItem = menu.findItem(R.id.download);
	    this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
	    this.deleteItem = menu.findItem(R.id.delete);
	    
	    if(shareEnabled)
	    {
	    	MenuItem shareItem = menu.findItem(R.id.share);
	    	if(shareItem != null)
	    	{
		    	ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
		    	shareActionProvider.setShareHistoryFileName("share_history.xml");
		    	
		    	// The share text is the listening_to string and the title, then, when any are
		    	// present, artist, album and formatted publication date in parentheses joined by
		    	// ", ", then a space and the item URI. For example, an item with artist and album
		    	// but no date gives the prefix, the title, "(artist, album)" and the URI.
		    	String text = "";
		    	String listeningTo = getString(R.string.listening_to);
		    	String title = getTitle().toString();
				
				if(this.playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if(item != null)
					{
						text = listeningTo + " " + item.getTitle();
						
						String artist = item.getArtist();
				    	String album = item.getAlbum();
				    	String pubDate = item.getPubDate();
				    	
				    	boolean showArtist = artist != null && artist.length() > 0;
				    	boolean showAlbum = album != null && album.length() > 0;
				    	boolean showPubDate = pubDate != null && pubDate.length() > 0;
				    	
				    	if(showArtist || showAlbum || showPubDate)
				    	{
				    		text += " (";
					    	if(showArtist)
					    	{
					    		text += artist;
					    		
					    		if(showAlbum)
					    		{
					    			text += ", " + album;
					    		}
					    		
					    		if(showPubDate)
					    		{
					    			// A date that fails to parse is left out, and the other fields
					    			// stay in the text.
					    			Date parsedPubDate = DateParser.parse(pubDate);
				    		    	if(parsedPubDate != null)
				    		    	{
				    		    		text += ", " + DateUtils.formatDateTime(this, parsedPubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_YEAR);
				    		    	}
					    		}
					    	}
					    	else
					    	{
					    		if(showAlbum)
					    		{
					    			text += album;
					    			
					    			if(showPubDate)
					    			{
					    				Date parsedPubDate = DateParser.parse(pubDate);
				    		    		if(parsedPubDate != null)
				    		    		{
				    		    			text += ", " + DateUtils.formatDateTime(this, parsedPubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_YEAR);
				    		    		}
					    			}
					    		}
					    		else if(showPubDate)
					    		{
					    			Date parsedPubDate = DateParser.parse(pubDate);
				    		    	if(parsedPubDate != null)
				    		    	{
				    		    		text += DateUtils.formatDateTime(this, parsedPubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_YEAR);
				    		    	}
					    		}
					    	}
					    	text += ")";
				    	}
				    	text += " ";
				    	text += item.getUri();
					}
				}
				else
				{
					// Without a playlist, the activity title stands in for the episode title and
					// no URI is added.
					text = listeningTo + " " + title;
				}
		    	
		    	Intent shareIntent = new Intent(Intent.ACTION_SEND);
		    	shareIntent.setType("text/plain");
		    	shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		    	shareActionProvider.setShareIntent(shareIntent);
	    	}
	    }
	    else
	    {
	    	//disable the sharing menu item
	    	menu.removeItem(R.id.share);
	    }
	    
	    // Common menu items are added after the share handling, so removing the share item does
	    // not affect them.
	    ActionBarHelper.addCommonMenuItems(inflater, menu);
	    
	    return super.onCreateOptionsMenu(menu);
	}
		
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		//clear the background image drawable
		if(backgroundImage != null)
		{
			// Dropping the drawables and the view reference releases the background image once the
			// activity is destroyed.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) 
	{
		if(intent != null)
		{
			// setIntent makes later getIntent calls, including the one in onStart, see this
			// intent.
			setIntent(intent);
			
			//update the playlist, if any, and the track index
			Playlist data = intent.getParcelableExtra("PLAYLIST");
			// The playlist is replaced only when the intent carries one, and a track is loaded
			// only when it gives an index other than -1.
			if(data != null)
			{
				playlist = data;
			}
			
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if(index != -1)
			{
				loadTrack(index);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch(item.getItemId()) 
	    {
	    	case R.id.stop:
	    	{
	    		// Stop is sent only when the service holds this playlist, whichever of its tracks
	    		// is playing.
	    		if(isServicePlayingPlaylist())
            	{
            		Intent intent = new Intent("com.torroro.com.benjaminfranklin.audio.action.STOP");
            		startService(intent);
            	}
	    		
	    		return true;
	    	}
	        case R.id.preferences:
	        {
	            Intent settingsActivity = new Intent(this, PodcastPreferences.class);
	            startActivity(settingsActivity);
	            return true;
	        }
	    	case R.id.download:
	    	{
	    		if(this.audioCache != null)
				{
	    			this.audioCache.requestDownload(this.getCurrentUrl(), false, false);
				}
	    		else
	    		{
		    		Intent downloadIntent = new Intent("com.torroro.com.benjaminfranklin.AudioCache.action.DOWNLOAD");
				  	downloadIntent.putExtra("com.torroro.com.benjaminfranklin.extra.FROM_URI", this.getCurrentUrl());
				  	downloadIntent.putExtra("com.torroro.com.benjaminfranklin.extra.AUTOPLAY", false);
				  	
			      	startService(downloadIntent);
	    		}
	    		
				return true;
			}
	    	case R.id.cancel_download:
	    	{
	    		if(this.audioCache != null)
				{
	    			this.audioCache.cancelDownload(this.getCurrentUrl());
				}
	    		
				return true;
			}
	    	case R.id.goto_current_track:
			{
				if(this.playlist != null)
				{
					// Jumps to the track the playlist marks as current. A toast explains when
					// there is no current track or no playlist.
					int index = this.playlist.getCurrentIndex();
					if(index != -1)
					{
						this.loadTrack(index);
					}
					else
					{
						Toast.makeText(this, R.string.error_no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				return true;
			}
	    	case R.id.rewind:
	    	{
	    		if(isServicePlayingPlaylist())
            	{
            		this.audioService.seekTo(0);
            		
            		if(audioCache != null && playlist != null)
            		{
	            		//get the current item
	            		AudioItem audioItem = playlist.getCurrentItem();
	            		if(audioItem != null)
	            		{
	            			audioCache.setProgress(audioItem.getUri(), 0);
	            		}
            		}
            		
            		if(this.getSeekBar() != null && this.isCurrentTrackActive())
            		{
            			this.seekBar.setProgress(0);
            			this.setCurrentTimeText("0:00");
            		}
            	}
	    		
	    		return true;
			}
	    	case R.id.delete:
			{
	    		if(this.audioCache != null)
	    		{
		    		this.audioCache.deleteCachedFile(this.getCurrentUrl());
	    		}
	    		else
	    		{
	    			Intent deleteIntent = new Intent("com.torroro.com.benjaminfranklin.AudioCache.action.DELETE");
				  	deleteIntent.putExtra("com.torroro.com.benjaminfranklin.extra.FROM_URI", this.getCurrentUrl());
				  	
				  	startService(deleteIntent);
	    		}
	    		    		
				return true;
			}
	    	default:
	    	{
	    		if(ActionBarHelper.handleOptionsItem(this, item))
	            {
	                return true;
	            }
			    else
			    {
			       return super.onOptionsItemSelected(item);
			    }
	    	}
	    }
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{			
		if(this.gotoCurrentTrackItem != null)
		{
			if(this.playlist != null && this.audioService != null)
			{
				// Goto is shown only when the service holds this playlist and its current index is
				// set and differs from the shown track.
				boolean showMenuItem = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && (this.playlist.getCurrentIndex() != -1) && (this.playlist.getCurrentIndex() != this.trackIndex);
				this.gotoCurrentTrackItem.setVisible(showMenuItem);
			}
			else
			{
				this.gotoCurrentTrackItem.setVisible(false);
			}
		}
		
		if(this.audioCache == null || this.playlist == null)
		{
			if(downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			
			if(cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			
			if(this.deleteItem != null)
			{
				this.deleteItem.setVisible(false);
			}
		}
		else
		{
			String fromUrl = this.getCurrentUrl();
			
			AudioItem item = this.playlist.getItem(trackIndex);
			
			boolean isUncachedRemote = false;
 		
			if(item != null && item.isRemote())
			{
				if(!this.audioCache.isCached(fromUrl))
				{
					isUncachedRemote = true;
				}
			}
 			
			if(downloadItem != null)
			{
				downloadItem.setVisible(isUncachedRemote && this.isDownloadable(fromUrl));
			}
			
			if(cancelDownloadItem != null)
			{
				// Here cancel also appears for a QUEUED download, not only for DOWNLOADING.
				cancelDownloadItem.setVisible(isUncachedRemote && this.isQueuedOrDownloading(fromUrl));
			}
			
			if(this.deleteItem != null)
			{
				this.deleteItem.setVisible(this.audioCache.isCached(this.getCurrentUrl()));
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onPause() 
	{
	    super.onPause();
	}
	
	@Override
	protected void onResume() 
	{
	    super.onResume();
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() 
	{
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	protected void onStart()
	{
	    // Order matters here: the playlist and track come first so loadTrack can fill the views.
	    // Services bind and receivers register next, and the UI sync runs last. Any service field
	    // cleared by a previous onStop is still null at this point, so the service and cache parts
	    // of loadTrack and syncPlaybackUi skip their work until a binding supplies them.
	    super.onStart();
	    
	    //start tracking the number of active activities
	    ActivityTracker.onStart(this);
	    
	  	if(playlist == null)
		{
			Intent intent = this.getIntent();
			playlist = intent.getParcelableExtra("PLAYLIST");
		}
	  	
	    //load the current track
	    if(playlist != null)
	    {
	    	// A track already shown, or restored in onCreate, wins over the intent's TRACK_INDEX.
	    	if(trackIndex != -1) 
	    	{
	    		loadTrack(trackIndex);
			}
	    	else
	    	{
	    		Intent intent = getIntent();
				if(intent != null)
				{
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if(index != -1)
					{
						loadTrack(index);
					}
				}
	    	}
	    }
	    
	    playbackMode = PodcastPreferences.getPlaybackMode(this);
	    
	    //bind to the audio service if it's not already bound
	    if(!audioServiceBound && !audioServiceBinding)
	    {
	    	audioServiceBinding = true;
	    	
	    	// The START intent carries player type 2, the same type the play intents and the state
	    	// receiver use.
	    	Intent startIntent = new Intent("com.torroro.com.benjaminfranklin.audio.action.START");
	    	startIntent.putExtra("com.torroro.com.benjaminfranklin.extra.PLAYER_TYPE", 2);
	    	bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
	    }
	    
	    if(!audioCacheBound && !audioCacheBinding)
	    {
	    	audioCacheBinding = true;
	    	
	    	Intent startIntent = new Intent("com.torroro.com.benjaminfranklin.AudioCache.action.START");
	    	bindService(startIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
	    }
	    
	    // Each receiver is registered only while its field is null; onStop unregisters it and
	    // clears the field, so each visible period registers once.
	    if(audioServiceReceiver == null)
	    {
	    	IntentFilter broadcastIntentFilter = new IntentFilter("com.torroro.com.benjaminfranklin.broadcast.STATE_CHANGED");
	        broadcastIntentFilter.addAction("com.torroro.com.benjaminfranklin.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        broadcastIntentFilter.addAction("com.torroro.com.benjaminfranklin.broadcast.POSITION_CHANGED");
	        broadcastIntentFilter.addAction("com.torroro.com.benjaminfranklin.broadcast.TRACK_CHANGED");
	        broadcastIntentFilter.addAction("com.torroro.com.benjaminfranklin.broadcast.ERROR");
	        broadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	  	
	  		audioServiceReceiver = new Podcast2060_Episode_AudioServiceReceiver(this);
	  		if(audioServiceReceiver != null)
	  		{
	  			this.registerReceiver(audioServiceReceiver, broadcastIntentFilter);
	  		}
	    }
	    
	    if(fileDownloaderReceiver == null)
	    {
	    	IntentFilter broadcastFileDownloaderIntentFilter = new IntentFilter("com.torroro.com.benjaminfranklin.FileDownloader.broadcast.DOWNLOADED");
	    	broadcastFileDownloaderIntentFilter.addAction("com.torroro.com.benjaminfranklin.FileDownloader.broadcast.PROGRESS");
	    	broadcastFileDownloaderIntentFilter.addAction("com.torroro.com.benjaminfranklin.FileDownloader.broadcast.CANCELLED");
	    	broadcastFileDownloaderIntentFilter.addAction("com.torroro.com.benjaminfranklin.FileDownloader.broadcast.ERROR");
	    	broadcastFileDownloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    
			fileDownloaderReceiver = new Podcast2060_Episode_FileDownloaderReceiver(this);
			if(fileDownloaderReceiver != null)
			{
				registerReceiver(fileDownloaderReceiver, broadcastFileDownloaderIntentFilter);
			}	
			
		}
			
		if(audioCacheReceiver == null)
	    {		
			IntentFilter broadcastAudioCacheIntentFilter = new IntentFilter("com.torroro.com.benjaminfranklin.AudioCache.broadcast.DOWNLOADED");
			broadcastAudioCacheIntentFilter.addAction("com.torroro.com.benjaminfranklin.AudioCache.broadcast.STATUS_CHANGE");
			broadcastAudioCacheIntentFilter.addAction("com.torroro.com.benjaminfranklin.AudioCache.broadcast.ALREADY_IN_CACHE");
			broadcastAudioCacheIntentFilter.addAction("com.torroro.com.benjaminfranklin.AudioCache.broadcast.DELETED");
			broadcastAudioCacheIntentFilter.addAction("com.torroro.com.benjaminfranklin.AudioCache.broadcast.CANCELLED");
			broadcastAudioCacheIntentFilter.addAction("com.torroro.com.benjaminfranklin.AudioCache.broadcast.ERROR");
			broadcastAudioCacheIntentFilter.addAction("com.torroro.com.benjaminfranklin.AudioCache.broadcast.LOADED");
			broadcastAudioCacheIntentFilter.addAction("com.torroro.com.benjaminfranklin.AudioCache.broadcast.DOWNLOADING");
			broadcastAudioCacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioCacheReceiver = new Podcast2060_Episode_AudioCacheServiceReceiver(this);
			if(audioCacheReceiver != null)
			{
				registerReceiver(audioCacheReceiver, broadcastAudioCacheIntentFilter);
			}
		}
		
	    syncPlaybackUi();
	    
	    Analytics.trackScreen(this, "Podcast Episode");
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
		
		// The cache is saved under the file name that the cache receiver later matches on its
		// LOADED broadcast. Without a bound cache, the same request goes to the cache service by
		// intent.
		if(audioCache != null)
		{
			audioCache.startSaving("Podcast2060_cache.dat");
		}
		else
		{
			Intent saveIntent = new Intent("com.torroro.com.benjaminfranklin.AudioCache.action.SAVE_CACHE");
			saveIntent.putExtra("com.torroro.com.benjaminfranklin.extra.FILENAME", "Podcast2060_cache.dat");
			startService(saveIntent);
		}
		
		// Unbinding is needed while a bind is still pending too, so both flags are checked; the
		// service field is cleared so later code treats the service as absent.
		if(audioServiceBound || audioServiceBinding)
		{
			unbindService(audioServiceConnection);
			
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}
		
		if(audioCacheBound || audioCacheBinding)
		{
			unbindService(audioCacheServiceConnection);
			
			audioCacheBound = false;
			audioCacheBinding = false;
			audioCache = null;
		}
		
		if(audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if(fileDownloaderReceiver != null)
		{
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		
		if(audioCacheReceiver != null)
		{
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		// Views cached in fields are dropped here and looked up again on the next use.
		statusText = null;
		seekBar = null;
		
		Analytics.close(this);
	}
	
	private static final int BUTTONS_DIALOG_ID = 0;
	
	/**
	 * Ids for the long-press context menu items, matched in onContextItemSelected.
	 */
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_PLAY_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;
}
