package com.torroro.com.benjaminfranklin;

import android.view.View;

/**
 * Pauses the player when it plays the shown track.
 */
final class PauseClickListener implements View.OnClickListener {
	final Podcast2060_Episode activity;
	
	PauseClickListener(final Podcast2060_Episode inActivity) {
		this.activity = inActivity;
	}

	@Override
	public final void onClick(View v) {
		activity.pausePlayback();
	}
}
