/*
 * Wraps one MediaPlayer so that start and pause act only when the playing state calls for them,
 * and reports whether seeking applies to its source.
 */
package com.torroro.com.benjaminfranklin;

import android.media.MediaPlayer;

/**
 * The MediaPlayer of one source. A live stream has no position to seek to.
 */
final class PlayerController {
	final MediaPlayer player;
	private final boolean liveStream;

	PlayerController(MediaPlayer player, boolean liveStream) {
		this.player = player;
		this.liveStream = liveStream;
	}

	/**
	 * SEEK_TO is false only for a live stream; every other feature, and every feature of a
	 * non-live source, is true.
	 */
	final boolean supports(PlayerFeature feature) {
		return feature != PlayerFeature.SEEK_TO || !liveStream;
	}

	final void seekTo(int positionMs) {
		player.seekTo(positionMs);
	}

	final void start() {
		if (!player.isPlaying()) player.start();
	}

	final void pause() {
		if (player.isPlaying()) player.pause();
	}

	final int getPosition() {
		return player.getCurrentPosition();
	}

	final int getDuration() {
		return player.getDuration();
	}

	final void release() {
		player.release();
	}
}
