/*
 * Fills the list screen's track info fields from the episode item and takes only the stream's
 * station name from the metadata that was read. It then swaps the loading dialog for the info
 * dialog.
 */
package com.torroro.com.benjaminfranklin;

/**
 * Shows the track info dialog for a live stream once the station's name is read.
 */
final class TrackInfoCallback implements MetadataListener {
	final Podcast2060 activity;
	final AudioItem item;

	TrackInfoCallback(final Podcast2060 inActivity, final AudioItem inItem) {
		this.activity = inActivity;
		this.item = inItem;
	}

	@Override
	public final void onMetadataExtracted(final TrackMetadata metadata) {
		activity.trackTitle = item.getTitle();
		activity.trackArtist = item.getArtist();
		activity.trackAlbum = item.getAlbum();
		activity.trackYear = item.getYear();
		// The station name goes into the shoutcast field; the title shown stays the item's own
		// title.
		activity.trackShoutcast = metadata.title;
		activity.trackDescription = item.getDescription();
		// Clearing the task and item marks the fetch as finished.
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.removeDialog(TrackInfoLoadCallback.DIALOG_GETTING_TRACK_INFO);
		activity.showingTrackInfo = true;
		activity.showDialog(TrackInfoLoadCallback.DIALOG_TRACK_INFO);
	}
}
