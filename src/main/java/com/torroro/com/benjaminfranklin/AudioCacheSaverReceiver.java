/*
 * Handles the SAVED, CANCELLED and ERROR broadcasts from the cache saver for an AudioCacheService,
 * acting only when the reported file name equals savingFile. Every outcome re-broadcasts the
 * result and clears the saving state. It then starts loading pendingFile if one was queued by
 * selectCacheFile, so a switch of cache file goes ahead whether the save succeeded, was cancelled
 * or failed.
 */
package com.torroro.com.benjaminfranklin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheSaverReceiver extends BroadcastReceiver {
	final AudioCacheService service;
	public AudioCacheSaverReceiver(AudioCacheService service) {this.service = service;}
	@Override public void onReceive(Context context, Intent intent) {
		// get intent action
		String action = intent.getAction();

		if ("com.torroro.com.benjaminfranklin.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			String fileName = intent.getStringExtra("com.torroro.com.benjaminfranklin.extra.FILENAME");
			if (fileName != null && fileName.equals(service.savingFile)) {
				service.broadcastSaved(fileName);
				service.saving = false;
				service.savingFile = "";
				// For example, with a.dat loaded, selectCacheFile("b.dat") saves a.dat and parks
				// b.dat in pendingFile; when a.dat is reported here, b.dat is loaded. The saving
				// state is cleared before that load starts.
				if (service.pendingFile != null && service.pendingFile.length() > 0) {
					service.startLoading(service.pendingFile);
					service.pendingFile = "";
				}
			}
		}
		else if ("com.torroro.com.benjaminfranklin.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			String fileName = intent.getStringExtra("com.torroro.com.benjaminfranklin.extra.FILENAME");
			if (fileName != null && fileName.equals(service.savingFile)) {
				service.broadcastCancelled(fileName);
				service.saving = false;
				service.savingFile = "";
				if (service.pendingFile != null && service.pendingFile.length() > 0) {
					service.startLoading(service.pendingFile);
					service.pendingFile = "";
				}
			}
		}
		else if ("com.torroro.com.benjaminfranklin.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			String fileName = intent.getStringExtra("com.torroro.com.benjaminfranklin.extra.FILENAME");
			if (fileName != null && fileName.equals(service.savingFile)) {
				service.broadcastError();
				service.saving = false;
				service.savingFile = "";
				if (service.pendingFile != null && service.pendingFile.length() > 0) {
					service.startLoading(service.pendingFile);
					service.pendingFile = "";
				}
			}
		}
	}
}
