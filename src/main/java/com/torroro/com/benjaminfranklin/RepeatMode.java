package com.torroro.com.benjaminfranklin;

/**
 * How a playlist advances past its ends: OFF stops after the last track, ONE_TRACK plays the
 * current track again when it completes, ALL_TRACKS wraps around.
 */
public enum RepeatMode {
    OFF,
    ONE_TRACK,
    ALL_TRACKS
}
