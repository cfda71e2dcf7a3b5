package com.torroro.com.benjaminfranklin;

/**
 * What moves a playlist on: the user (MANUAL) or the end of the current track (COMPLETION).
 * Under RepeatMode.ONE_TRACK only a completion plays the same track again.
 */
public enum AdvanceTrigger {
    MANUAL,
    COMPLETION
}
