package com.torroro.com.benjaminfranklin;

/**
 * Whether the player holds the audio focus.
 */
public enum FocusState {
	NoFocus,
	Focused
}
