package com.torroro.com.benjaminfranklin;

/**
 * The shuffle mode of a playlist.
 */
public enum PlaybackOrder {
    SEQUENTIAL,
    SHUFFLE
}
