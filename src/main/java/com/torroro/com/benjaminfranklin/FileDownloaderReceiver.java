/*
 * Turns FileDownloader broadcasts into cache status changes for an AudioCacheService and forwards
 * most of them as the service's own broadcasts. Each branch acts only for a non-empty URI that the
 * cache already contains, so reports for unknown items are dropped. DOWNLOADING and DOWNLOADED
 * also pass on the target path. ERROR passes on a message when the downloader supplied one.
 */
package com.torroro.com.benjaminfranklin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileDownloaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;
	public FileDownloaderReceiver(AudioCacheService service) {this.service = service;}
	@Override public void onReceive(Context context, Intent intent) {

		// get intent action
		String action = intent.getAction();
		if ("com.torroro.com.benjaminfranklin.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			String uriString = intent.getStringExtra("com.torroro.com.benjaminfranklin.extra.FROM_URI");
			// service.cache is read directly; it becomes null in onDestroy, but only after this
			// receiver has been unregistered there.
			if (uriString != null && uriString.length() > 0 && service.cache.containsItem(uriString)) {
				String filePath = intent.getStringExtra("com.torroro.com.benjaminfranklin.extra.TO_PATH");
				service.cache.setStatus(uriString, DownloadState.DOWNLOADING);
				service.broadcastDownloading(uriString, filePath);
			}
		}
		// A plain if rather than else-if, but since the action can equal only one of these
		// strings, at most one branch runs.
		if ("com.torroro.com.benjaminfranklin.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			String uriString = intent.getStringExtra("com.torroro.com.benjaminfranklin.extra.FROM_URI");
			if (uriString != null && uriString.length() > 0 && service.cache.containsItem(uriString)) {
				String filePath = intent.getStringExtra("com.torroro.com.benjaminfranklin.extra.TO_PATH");
				// The item is flagged completed before its status becomes DOWNLOADED. AUTOPLAY is
				// echoed from the original download request and passed on unchanged.
				service.cache.setCompleted(uriString, true);
				service.cache.setStatus(uriString, DownloadState.DOWNLOADED);
				boolean autoplay = intent.getBooleanExtra("com.torroro.com.benjaminfranklin.extra.AUTOPLAY", false);
				service.broadcastDownloaded(uriString, filePath, autoplay);
			}
		}
		else if ("com.torroro.com.benjaminfranklin.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String uriString = intent.getStringExtra("com.torroro.com.benjaminfranklin.extra.FROM_URI");
			if (uriString != null && uriString.length() > 0 && service.cache.containsItem(uriString)) {
				// Cancellation only updates the status; unlike the other branches, it sends no
				// service broadcast.
				service.cache.setStatus(uriString, DownloadState.CANCELLED);
			}
		}
		else if ("com.torroro.com.benjaminfranklin.FileDownloader.broadcast.ERROR".equals(action)) {
			String uriString = intent.getStringExtra("com.torroro.com.benjaminfranklin.extra.FROM_URI");
			if (uriString != null && uriString.length() > 0 && service.cache.containsItem(uriString)) {
				service.cache.setStatus(uriString, DownloadState.ERROR);
				String errorMessage = intent.getStringExtra("com.torroro.com.benjaminfranklin.extra.ERROR_MESSAGE");
				// Without a message, the generic broadcastError is sent with an empty FILE extra,
				// so the failing URI is reported only when a message exists.
				if (errorMessage != null && errorMessage.length() > 0) service.broadcastErrorMessage(uriString, errorMessage);
				else service.broadcastError();
			}
		}

	}



}
