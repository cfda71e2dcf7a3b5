package com.torroro.com.benjaminfranklin;

/**
 * Broadcasts the status changes of a cache the loader receiver installed in its service.
 */
public class LoaderCacheListener implements AudioCacheListener {
	final AudioCacheLoaderReceiver receiver;
	public LoaderCacheListener(AudioCacheLoaderReceiver receiver) {this.receiver = receiver;}
	@Override public void onStatusChanged(String uri, DownloadState status) {
		receiver.service.broadcastStatusChange(uri, status);
	}
}
