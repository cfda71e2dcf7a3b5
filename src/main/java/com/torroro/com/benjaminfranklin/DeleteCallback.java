package com.torroro.com.benjaminfranklin;

/**
 * Applies the result of deleting a cached file to the service's cache.
 */
public class DeleteCallback {
	final AudioCacheService service;
	final String uri;
	final String filePath;
	public DeleteCallback(AudioCacheService service, String uri, String filePath) {
		this.service = service;
		this.uri = uri;
		this.filePath = filePath;
	}

	final void onDeleted(boolean deleted) {
		if (deleted) {
			service.setCompleted(uri, false);
			service.setStatus(uri, DownloadState.READY);
			service.broadcastDeleted(uri, filePath);
		}
		else service.broadcastError();
	}
}
