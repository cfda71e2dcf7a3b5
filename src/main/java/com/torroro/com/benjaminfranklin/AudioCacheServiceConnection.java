/*
 * Connects the podcast episode screen to the audio cache service. When the service connects, it
 * stores the service and sets the bound flags, selects the cache file and refreshes the screen;
 * when the service disconnects, it clears the flag and the reference.
 */
package com.torroro.com.benjaminfranklin;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheServiceConnection implements ServiceConnection {
	final Podcast2060_Episode activity;
	
	AudioCacheServiceConnection(final Podcast2060_Episode inActivity) {
		this.activity = inActivity;
	}

	/**
	 * Keeps the cache, selects the podcast's cache file (the one onStop saves), and shows the
	 * shown track's status.
	 */
	@Override
	public final void onServiceConnected(ComponentName name, IBinder bind) {
		activity.audioCache = (AudioCacheService) ((ServiceBinder)bind).getService();
		activity.audioCacheBound = true;
		activity.audioCacheBinding = false;
		activity.audioCache.selectCacheFile("Podcast2060_cache.dat");
		
		activity.syncPlaybackUi();
		activity.updateStatus(activity.getCurrentUrl());
		activity.updateMenuItems();
		activity.updateGotoMenuItem();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// audioCacheBinding is not changed here.
		activity.audioCacheBound = false;
		activity.audioCache = null;
	}
}
