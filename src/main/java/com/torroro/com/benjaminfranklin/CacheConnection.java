package com.torroro.com.benjaminfranklin;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection of the episode list to the audio cache service.
 */
final class CacheConnection implements ServiceConnection {
	final Podcast2060 activity;

	CacheConnection(final Podcast2060 inActivity) {
		this.activity = inActivity;
	}

	/**
	 * Keeps the service, selects the list's cache file (its LOADED broadcast follows) and hands
	 * the service to the list.
	 */
	@Override
	public final void onServiceConnected(ComponentName name, IBinder bind) {
		activity.audioCacheService = (AudioCacheService) ((ServiceBinder) bind).getService();
		activity.cacheBound = true;
		activity.audioCacheService.selectCacheFile(Podcast2060.CACHE_FILENAME);
		EpisodeListAdapter listAdapter = (EpisodeListAdapter) activity.getListAdapter();
		if (listAdapter != null) {
			listAdapter.setAudioCacheService(activity.audioCacheService);
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		activity.cacheBound = false;
		activity.audioCacheService = null;
	}
}
