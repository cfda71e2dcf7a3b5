package com.torroro.com.benjaminfranklin;

/**
 * Told the metadata a track-info task found.
 */
interface MetadataListener {
	void onMetadataExtracted(TrackMetadata metadata);
}
