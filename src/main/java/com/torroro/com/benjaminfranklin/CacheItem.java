package com.torroro.com.benjaminfranklin;

import java.io.Serializable;

/**
 * One cached uri. An empty item has status NONE, progress -1, no path and is not completed.
 */
public class CacheItem implements Serializable {
	private static final long serialVersionUID = 1L;

	DownloadState status = DownloadState.NONE;
	// playback progress in ms
	int progress = -1;
	String filePath = "";
	// true once the file has downloaded
	boolean completed;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
