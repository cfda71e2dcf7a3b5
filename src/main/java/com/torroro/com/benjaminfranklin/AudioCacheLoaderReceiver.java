/*
 * Reacts to the LOADED, CANCELLED and ERROR broadcasts from the cache loader on behalf of an
 * AudioCacheService. It acts only when the broadcast's file name equals the service's loadingFile,
 * so results for a load the service is no longer waiting on are ignored. On success it installs
 * the received cache and re-broadcasts the outcome. In every handled case it then clears the
 * service's loading state. The service registers it in onCreate and unregisters it in onDestroy.
 */
package com.torroro.com.benjaminfranklin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheLoaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;
	public AudioCacheLoaderReceiver(AudioCacheService service) {this.service = service;}
	@Override public void onReceive(Context context, Intent intent) {
		// get intent action
		String action = intent.getAction();

		if ("com.torroro.com.benjaminfranklin.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			String fileName = intent.getStringExtra("com.torroro.com.benjaminfranklin.extra.FILENAME");
			if (fileName != null && fileName.equals(service.loadingFile)) {
				service.cacheFileName = fileName;
				// The cache arrives parcelled in the broadcast and replaces the service's cache as
				// a whole, so the listener must be attached again on the next line.
				service.cache = (AudioCacheMap) intent.getParcelableExtra("com.torroro.com.benjaminfranklin.extra.AUDIO_CACHE");
				// Clearing pendingFile here keeps the saver receiver from starting a second load
				// of the file that has just arrived.
				if (fileName.equals(service.pendingFile)) service.pendingFile = "";
				service.cache.setListener(new LoaderCacheListener(this));
				service.broadcastLoaded(fileName);
				// loadingFile is reset only after the result has been broadcast; once it is empty,
				// later results naming this file fail the match check above.
				service.loading = false;
				service.loadingFile = "";
			}
		}
		else if ("com.torroro.com.benjaminfranklin.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			String fileName = intent.getStringExtra("com.torroro.com.benjaminfranklin.extra.FILENAME");
			if (fileName != null && fileName.equals(service.loadingFile)) {
				service.broadcastCancelled(fileName);
				service.loading = false;
				service.loadingFile = "";
			}
		}
		else if ("com.torroro.com.benjaminfranklin.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			String fileName = intent.getStringExtra("com.torroro.com.benjaminfranklin.extra.FILENAME");
			if (fileName != null && fileName.equals(service.loadingFile)) {
				service.broadcastError();
				service.loading = false;
				service.loadingFile = "";
			}
		}
	}
}
