package com.torroro.com.benjaminfranklin;

import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * The app's player. Screens bind it (audio.action.START) to hand it a playlist and read its state,
 * and start it with the actions its get...Action methods return. It plays the current item of its
 * playlist through MediaPlayer, and tells the screens what it does through broadcasts sent from
 * the onPlayback... hooks, which a subclass may override.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	PlayerState playerState = PlayerState.Stopped;
	/**
	 * The player of the current source; null while stopped.
	 */
	PlayerController controller;
	AudioFocusHelper focusHelper;
	FocusState focusState = FocusState.NoFocus;
	Playlist playlist;
	/**
	 * The item the player holds, which may differ from the playlist's current item once a screen
	 * hands over another playlist. Null until something plays.
	 */
	AudioItem currentItem;
	boolean playingCachedFile;
	/**
	 * Where the track being prepared starts, in milliseconds.
	 */
	int startPosition;
	int playerType;
	boolean autoPlay = true;
	boolean continuousPlay;
	String logTag = "AudioService";
	String notificationTitle = "";
	AudioCacheService cacheService;
	final private Handler handler = new Handler();

	// the cache tells whether a remote item has been downloaded
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	// reports the position about once a second while playing
	private final Runnable progressTask = new Runnable() {
		@Override
		public void run() {
			if (playerState == PlayerState.Playing) {
				onPlaybackProgress(currentItem.getUri(), controller.getPosition());
				handler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	public void onCreate() {
		focusHelper = new AudioFocusHelper(this);
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals(getPlayAction())) restartIfPlaying(intent);
		else if (action.equals(getPauseAction())) pause();
		else if (action.equals(getStopAction())) stop();
		else if (action.equals(getSkipAction()) || action.equals(getNextAction())) skip();
		else if (action.equals(getRewindAction())) rewind();
		else if (action.equals(getPreviousAction())) previous();
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		focusHelper.abandonFocus();
		stopForeground(true);
		unbindService(cacheConnection);
	}

	public String getPlayAction() {
		return "com.torroro.com.benjaminfranklin.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.torroro.com.benjaminfranklin.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.torroro.com.benjaminfranklin.audio.action.STOP";
	}

	public String getSkipAction() {
		return "com.torroro.com.benjaminfranklin.audio.action.SKIP";
	}

	public String getRewindAction() {
		return "com.torroro.com.benjaminfranklin.audio.action.REWIND";
	}

	public String getPreviousAction() {
		return "com.torroro.com.benjaminfranklin.audio.action.PREVIOUS";
	}

	public String getNextAction() {
		return "com.torroro.com.benjaminfranklin.audio.action.NEXT";
	}

	/**
	 * Handles PLAY. A track other than the one the player holds starts at SEEK_TO (from the start
	 * when absent). The held track resumes when paused, at SEEK_TO when given, and goes on when
	 * preparing or playing.
	 */
	void restartIfPlaying(Intent i) {
		playerType = i.getIntExtra("com.torroro.com.benjaminfranklin.extra.PLAYER_TYPE", playerType);
		int index = i.getIntExtra("com.torroro.com.benjaminfranklin.extra.TRACK_INDEX", getTrackIndex());
		int seekPosition = i.getIntExtra("com.torroro.com.benjaminfranklin.extra.SEEK_TO", -1);
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (controller != null && (item == null || item.matches(currentItem))) {
			if (playerState == PlayerState.Paused) {
				if (seekPosition >= 0) seekTo(seekPosition);
				setPlayerState(PlayerState.Playing);
				updateNotification();
			}
		}
		else if (item != null) {
			playTrack(index, seekPosition);
		}
	}

	/**
	 * Plays the playlist's item at index: a remote item from its downloaded file when the cache
	 * holds it, else streamed from its uri.
	 */
	final void playTrack(int index, int positionMs) {
		playlist.setCurrentTrack(index);
		AudioItem item = playlist.getItem(index);
		String source = item.getUri();
		playingCachedFile = item.isRemote() && cacheService != null && cacheService.isCached(source);
		if (playingCachedFile) source = cacheService.getFilePath(source);
		startPlayer(item, source, positionMs);
	}

	// plays the URL the intent carries as its data
	final void handleUrl(Intent intent) {
		String url = intent.getDataString();
		if (url != null) {
			playingCachedFile = false;
			startPlayer(new AudioItem(url, url, null, SourceType.AUDIO), url, 0);
		}
	}

	/**
	 * Prepares a new MediaPlayer on the source; onPrepared starts it. An asset opens from the
	 * playlist's folder, a local file or remote uri by itself.
	 */
	final void startPlayer(AudioItem item, String source, int positionMs) {
		releasePlayer();
		if (playerState != PlayerState.Stopped && !item.matches(currentItem)) recordState(currentItem, PlayerState.Stopped);
		currentItem = item;
		startPosition = positionMs;
		MediaPlayer player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		controller = new PlayerController(player, item.getSourceType().isLiveStream());
		try {
			if (item.isAsset()) {
				String folder = playlist != null ? playlist.getFolder() : null;
				if (folder != null && folder.length() > 0) source = folder + "/" + source;
				AssetFileDescriptor descriptor = getAssets().openFd(source);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				descriptor.close();
			}
			else {
				player.setDataSource(source);
			}
			player.prepareAsync();
		}
		catch (IOException e) {
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
			return;
		}
		setPlayerState(PlayerState.Preparing);
		setNotificationTitle(getCurrentTitle() + " (loading)");
		updateNotification();
	}

	private void releasePlayer() {
		handler.removeCallbacks(progressTask);
		if (controller != null) {
			controller.release();
			controller = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (startPosition > 0 && controller.supports(PlayerFeature.SEEK_TO)) controller.seekTo(startPosition);
		setPlayerState(autoPlay ? PlayerState.Playing : PlayerState.Paused);
		setNotificationTitle(getCurrentTitle() + " (playing)");
		updateNotification();
	}

	/**
	 * With continuous play on, moves on by the playlist's repeat mode: ONE_TRACK plays the same
	 * item again, ALL_TRACKS wraps to the first after the last, OFF stops after the last.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		onPlaybackCompleted();
		if (continuousPlay && playlist != null && playlist.next(AdvanceTrigger.COMPLETION)) {
			playTrack(playlist.getCurrentIndex(), 0);
		}
		else {
			stop();
		}
	}

	// Stopped is told before the error, so the screens show the error last.
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		String message = getString(R.string.error_playing, getCurrentTitle(), what, extra);
		Log.e(logTag, message);
		stop();
		onPlaybackError(message);
		return true;
	}

	/**
	 * Sets the state and applies it: Playing asks for the audio focus and starts the player,
	 * Paused pauses it. The cache records a new state for the item before each change goes out
	 * through its hook.
	 */
	final void setPlayerState(PlayerState state) {
		if (state != playerState) recordState(currentItem, state);
		playerState = state;
		if (playlist != null) playlist.setPlaybackState(state);
		if (state == PlayerState.Playing) {
			updateFocusState();
			controller.start();
			handler.removeCallbacks(progressTask);
			handler.post(progressTask);
			onPlaybackStarted();
		}
		else if (state == PlayerState.Paused) {
			controller.pause();
			onPlaybackPaused();
		}
		else if (state == PlayerState.Stopped) {
			onPlaybackStopped();
		}
		else {
			onPlaybackStarted();
		}
	}

	/**
	 * The screens read a remote item's playback state from its cache status: PLAYING from its
	 * cached file, STREAMING from its uri, PAUSED or STOPPED. Preparing is not recorded.
	 */
	private void recordState(AudioItem item, PlayerState state) {
		if (cacheService == null || item == null || !item.isRemote()) return;
		if (state == PlayerState.Playing) cacheService.setStatus(item.getUri(), playingCachedFile ? DownloadState.PLAYING : DownloadState.STREAMING);
		else if (state == PlayerState.Paused) cacheService.setStatus(item.getUri(), DownloadState.PAUSED);
		else if (state == PlayerState.Stopped) cacheService.setStatus(item.getUri(), DownloadState.STOPPED);
	}

	void updateFocusState() {
		if (focusState != FocusState.Focused && focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
			focusState = FocusState.Focused;
		}
	}

	final void pause() {
		if (playerState == PlayerState.Playing) {
			setPlayerState(PlayerState.Paused);
			updateNotification();
		}
	}

	final void stop() {
		releasePlayer();
		focusHelper.abandonFocus();
		focusState = FocusState.NoFocus;
		setPlayerState(PlayerState.Stopped);
		updateNotification();
	}

	// plays the next item of the playlist; stops when there is none
	final void skip() {
		if (playlist != null && playlist.next(AdvanceTrigger.MANUAL)) playTrack(playlist.getCurrentIndex(), 0);
		else stop();
	}

	// plays the previous item of the playlist; at the first, back to its start
	final void previous() {
		if (playlist != null && playlist.previous()) playTrack(playlist.getCurrentIndex(), 0);
		else rewind();
	}

	final void rewind() {
		seekTo(0);
	}

	// A live stream has no position to seek to.
	public final void seekTo(int positionMs) {
		if (controller != null && controller.supports(PlayerFeature.SEEK_TO)) controller.seekTo(positionMs);
	}

	public final PlayerState getPlayerState() {
		return playerState;
	}

	public final boolean isPlaying() {
		return playerState == PlayerState.Playing;
	}

	public final boolean isPaused() {
		return playerState == PlayerState.Paused;
	}

	// the player has its source ready: playing or paused
	public final boolean isPrepared() {
		return playerState == PlayerState.Playing || playerState == PlayerState.Paused;
	}

	// a track is loaded, in whatever state
	public final boolean isActive() {
		return playerState != PlayerState.Stopped;
	}

	public final boolean isStreaming() {
		return controller != null && currentItem.isRemote() && !playingCachedFile;
	}

	public final boolean isPlayingCachedFile() {
		return controller != null && playingCachedFile;
	}

	// in milliseconds; -1 while stopped
	public final int getPosition() {
		return controller != null ? controller.getPosition() : -1;
	}

	// in milliseconds; -1 until prepared
	public final int getDuration() {
		return isPrepared() ? controller.getDuration() : -1;
	}

	public final Playlist getPlaylist() {
		return playlist;
	}

	public final void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public final AudioItem getCurrentItem() {
		if (currentItem != null) return currentItem;
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	public final int getTrackIndex() {
		return playlist != null ? playlist.getCurrentIndex() : -1;
	}

	public final void setTrackIndex(int index) {
		if (playlist != null) playlist.setCurrentTrack(index);
	}

	public final void setRepeatMode(RepeatMode mode) {
		if (playlist != null) playlist.setRepeatMode(mode);
	}

	public final PlaybackOrder getShuffleMode() {
		return playlist != null ? playlist.getShuffleMode() : PlaybackOrder.SEQUENTIAL;
	}

	// Off, a prepared track waits paused for PLAY.
	public final void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public final void setContinuousPlay(boolean continuousPlay) {
		this.continuousPlay = continuousPlay;
	}

	// The screen that plays: broadcasts carry it as PLAYER_TYPE.
	public final void setPlayerType(int playerType) {
		this.playerType = playerType;
	}

	int getPlayerType() {
		return playerType;
	}

	// also the id of the notification
	int getServiceType() {
		return 1;
	}

	public final void setLogTag(String logTag) {
		this.logTag = logTag;
	}

	public final String getNowPlayingText() {
		return isActive() ? getCurrentTitle() : getString(R.string.no_track);
	}

	final String getCurrentTitle() {
		return currentItem != null ? currentItem.getTitle() : "";
	}

	final void setNotificationTitle(String title) {
		notificationTitle = title;
	}

	// an ongoing notification while a track prepares or plays; none otherwise
	final void updateNotification() {
		if (playerState == PlayerState.Playing || playerState == PlayerState.Preparing) {
			Notification notification = new Notification.Builder(this)
					.setSmallIcon(R.drawable.icon)
					.setContentTitle(getString(R.string.app_name))
					.setContentText(notificationTitle)
					.setOngoing(true)
					.build();
			startForeground(getServiceType(), notification);
		}
		else {
			stopForeground(true);
		}
	}

	/**
	 * The hooks below send the broadcasts the screens listen to. All are limited to this package
	 * and carry CATEGORY_DEFAULT.
	 */
	private Intent newBroadcast(String action) {
		Intent broadcastIntent = new Intent(action);
		broadcastIntent.setPackage(getPackageName());
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		return broadcastIntent;
	}

	private void broadcastState() {
		Intent broadcastIntent = newBroadcast("com.torroro.com.benjaminfranklin.broadcast.STATE_CHANGED");
		broadcastIntent.putExtra("com.torroro.com.benjaminfranklin.extra.STATE", playerState.name());
		broadcastIntent.putExtra("com.torroro.com.benjaminfranklin.extra.PLAYER_TYPE", getPlayerType());
		broadcastIntent.putExtra("com.torroro.com.benjaminfranklin.extra.CURRENT_ITEM", getCurrentItem());
		sendBroadcast(broadcastIntent);
	}

	// A track is preparing or playing; a track being prepared is a new track.
	protected void onPlaybackStarted() {
		if (playerState == PlayerState.Preparing) {
			Intent trackIntent = newBroadcast("com.torroro.com.benjaminfranklin.broadcast.TRACK_CHANGED");
			trackIntent.putExtra("com.torroro.com.benjaminfranklin.extra.TRACK_INDEX", getTrackIndex());
			sendBroadcast(trackIntent);
			Intent textIntent = newBroadcast("com.torroro.com.benjaminfranklin.broadcast.NOW_PLAYING_TEXT_CHANGED");
			textIntent.putExtra("com.torroro.com.benjaminfranklin.extra.NOW_PLAYING_TEXT", getNowPlayingText());
			sendBroadcast(textIntent);
		}
		broadcastState();
	}

	protected void onPlaybackPaused() {
		broadcastState();
	}

	protected void onPlaybackStopped() {
		broadcastState();
	}

	// The screens learn what follows a completed track from its next state.
	protected void onPlaybackCompleted() {
	}

	protected void onPlaybackError(String errorMessage) {
		Intent broadcastIntent = newBroadcast("com.torroro.com.benjaminfranklin.broadcast.ERROR");
		broadcastIntent.putExtra("com.torroro.com.benjaminfranklin.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(broadcastIntent);
	}

	// file: the uri of the item playing
	protected void onPlaybackProgress(String file, long positionMs) {
		Intent broadcastIntent = newBroadcast("com.torroro.com.benjaminfranklin.broadcast.POSITION_CHANGED");
		broadcastIntent.putExtra("com.torroro.com.benjaminfranklin.extra.FILE", file);
		broadcastIntent.putExtra("com.torroro.com.benjaminfranklin.extra.SEEK_POSITION", (int) positionMs);
		sendBroadcast(broadcastIntent);
	}
}
