/*
 * Collects metadata values through chained setters, each returning the same builder, and build
 * turns them into a TrackMetadata. Any value never set stays null.
 */
package com.torroro.com.benjaminfranklin;

final class TrackMetadataBuilder {
	private String title;
	private String artist;
	private String album;
	private String author;
	private String genre;
	private String trackNumber;

	TrackMetadataBuilder setTitle(final String title) {
		this.title = title;
		return this;
	}

	TrackMetadataBuilder setArtist(final String artist) {
		this.artist = artist;
		return this;
	}

	TrackMetadataBuilder setAlbum(final String album) {
		this.album = album;
		return this;
	}

	TrackMetadataBuilder setAuthor(final String author) {
		this.author = author;
		return this;
	}

	TrackMetadataBuilder setGenre(final String genre) {
		this.genre = genre;
		return this;
	}

	TrackMetadataBuilder setTrackNumber(final String trackNumber) {
		this.trackNumber = trackNumber;
		return this;
	}

	/**
	 * May be called more than once; each call makes a new object from the values set so far.
	 */
	TrackMetadata build() {
		return new TrackMetadata(title, artist, album, author, genre, trackNumber);
	}
}
