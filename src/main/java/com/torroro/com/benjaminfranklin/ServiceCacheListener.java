package com.torroro.com.benjaminfranklin;

/**
 * Broadcasts the status changes of the cache AudioCacheService creates.
 */
public class ServiceCacheListener implements AudioCacheListener {
	final AudioCacheService service;
	public ServiceCacheListener(AudioCacheService service) {this.service = service;}
	@Override public void onStatusChanged(String uri, DownloadState status) {
		service.broadcastStatusChange(uri, status);
	}
}
