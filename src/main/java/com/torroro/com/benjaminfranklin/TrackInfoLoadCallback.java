package com.torroro.com.benjaminfranklin;

/**
 * Shows the track info dialog for a file or asset once its metadata is read; values the file
 * lacks come from the episode.
 */
final class TrackInfoLoadCallback implements MetadataListener {
	// Podcast2060's DIALOG_TRACK_INFO and DIALOG_GETTING_TRACK_INFO
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	final Podcast2060 activity;
	final AudioItem item;

	TrackInfoLoadCallback(final Podcast2060 inActivity, final AudioItem inItem) {
		this.activity = inActivity;
		this.item = inItem;
	}

	@Override
	public final void onMetadataExtracted(final TrackMetadata metadata) {
		activity.trackTitle = (metadata.title != null) ? metadata.title : item.getTitle();
		activity.trackArtist = (metadata.artist != null) ? metadata.artist : item.getArtist();
		activity.trackAlbum = (metadata.album != null) ? metadata.album : item.getAlbum();
		activity.trackYear = item.getYear();
		activity.trackShoutcast = null;
		activity.trackDescription = item.getDescription();
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
		activity.showingTrackInfo = true;
		activity.showDialog(DIALOG_TRACK_INFO);
	}
}
