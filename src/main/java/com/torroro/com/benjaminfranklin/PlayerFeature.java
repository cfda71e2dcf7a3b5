package com.torroro.com.benjaminfranklin;

/**
 * What a PlayerController may or may not do with its source.
 */
public enum PlayerFeature {
	SEEK_TO
}
