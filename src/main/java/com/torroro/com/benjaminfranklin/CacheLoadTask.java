package com.torroro.com.benjaminfranklin;

import android.os.AsyncTask;

/**
 * Run after the cache is loaded: looks, off the main thread, for the episodes whose files are in
 * the cache, and redraws the list when it finds any.
 */
final class CacheLoadTask extends AsyncTask<Void, Void, Boolean> {
	final Podcast2060 activity;
	private final Playlist playlist;

	CacheLoadTask(final Podcast2060 inActivity) {
		this.activity = inActivity;
		this.playlist = inActivity.playlist;
	}

	@Override
	protected final Boolean doInBackground(final Void... params) {
		boolean found = false;
		if (playlist != null) {
			for (int i = 0; i < playlist.size() && !isCancelled(); i++) {
				if (activity.isInCache(playlist.getItemUri(i))) {
					found = true;
				}
			}
		}
		return found;
	}

	@Override
	protected final void onPostExecute(final Boolean found) {
		if (found) {
			activity.refreshRunnable.run();
		}
	}
}
