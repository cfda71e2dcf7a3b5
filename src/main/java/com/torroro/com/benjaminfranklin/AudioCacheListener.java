package com.torroro.com.benjaminfranklin;

/**
 * Told by an AudioCache when an item's status changes.
 */
public interface AudioCacheListener {
	void onStatusChanged(String uri, DownloadState status);
}
