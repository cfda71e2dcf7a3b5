package com.torroro.com.benjaminfranklin;

import android.view.View;

/**
 * Plays the shown track in the playback mode chosen in the preferences.
 */
final class PlayClickListener implements View.OnClickListener {
	final Podcast2060_Episode activity;
	
	PlayClickListener(final Podcast2060_Episode inActivity) {
		this.activity = inActivity;
	}

	@Override
	public final void onClick(View v) {
		activity.startPlayback(activity.playbackMode);
	}
}
