package com.torroro.com.benjaminfranklin;

import android.widget.Toast;

/**
 * Closes the "getting track info" dialog when there was no track to read.
 */
final class NullItemRunnable implements Runnable {
	final Podcast2060 activity;

	NullItemRunnable(final Podcast2060 inActivity) {
		this.activity = inActivity;
	}

	@Override
	public final void run() {
		activity.removeDialog(TrackInfoLoadCallback.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	}
}
