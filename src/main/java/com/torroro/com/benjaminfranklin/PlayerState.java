package com.torroro.com.benjaminfranklin;

/**
 * State of the player. It travels in STATE_CHANGED broadcasts as its name, which the receivers
 * parse back with valueOf.
 */
public enum PlayerState {
	Stopped,
	Preparing,
	Playing,
	Paused
}
