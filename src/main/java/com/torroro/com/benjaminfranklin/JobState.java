package com.torroro.com.benjaminfranklin;

/**
 * The state of a playlist job (a PlaylistFile load or save, a PlaylistExpander build).
 */
public enum JobState {
    PENDING,
    RUNNING,
    FINISHED,
    CANCELLED,
    FAILED
}
