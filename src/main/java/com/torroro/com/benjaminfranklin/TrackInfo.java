/*
 * Mutable record of one track's title, artist, album and path, all starting as empty strings, plus
 * an initially empty item list.
 */
package com.torroro.com.benjaminfranklin;

import java.util.ArrayList;
import java.util.List;

final class TrackInfo {
	final TrackCatalog owner;
	String title;
	String artist;
	String album;
	String path;
	List items;
	TrackInfo(final TrackCatalog ourCatalog) {
		owner = ourCatalog;
		title = "";
		artist = "";
		album = "";
		path = "";
		items = new ArrayList();
	}
}
