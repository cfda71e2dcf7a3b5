package com.torroro.com.benjaminfranklin;

import java.util.ArrayList;
import java.util.List;

/*
 * Holds TrackInfo entries; each entry names this catalog as its owner.
 */
final class TrackCatalog {
	final List entries = new ArrayList();
}
