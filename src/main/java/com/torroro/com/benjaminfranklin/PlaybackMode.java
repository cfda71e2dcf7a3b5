package com.torroro.com.benjaminfranklin;

/**
 * Where an episode plays from when it is not in the cache: streamed from its source, or
 * downloaded first. Stored by name in PodcastPreferences.
 */
public enum PlaybackMode {
	STREAM,
	DOWNLOAD
}
