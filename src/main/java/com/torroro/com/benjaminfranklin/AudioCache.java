package com.torroro.com.benjaminfranklin;

/**
 * Per-uri record of cached audio: download status, playback progress in ms, file path and whether
 * the file finished downloading.
 */
public interface AudioCache {
	CacheItem getItem(String uri);
	DownloadState getStatus(String uri);
	void setStatus(String uri, DownloadState status);
	int getProgress(String uri);
	void setProgress(String uri, int progress);
	void setProgressAndStatus(String uri, int progress, DownloadState status);
	String getCacheDirPath();
	boolean isCached(String uri);
	String getFilePath(String uri);
	String getFileName(String uri);
	String createFilePath(String uri);
	void setFilePath(String uri, String filePath);
	boolean containsItem(String uri);
	void setCompleted(String uri, boolean completed);
	void setListener(AudioCacheListener listener);
}
