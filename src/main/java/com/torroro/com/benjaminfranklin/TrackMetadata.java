package com.torroro.com.benjaminfranklin;

/**
 * Metadata read from a track; a missing value is null.
 */
final class TrackMetadata {
	final String title;
	final String artist;
	final String album;
	final String author;
	final String genre;
	final String trackNumber;

	TrackMetadata(final String title, final String artist, final String album,
			final String author, final String genre, final String trackNumber) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.author = author;
		this.genre = genre;
		this.trackNumber = trackNumber;
	}

	/** Metadata with no values, for a track that could not be read. */
	static TrackMetadata empty() {
		return new TrackMetadata(null, null, null, null, null, null);
	}
}
