/*
 * Does the same as the cancel listener: it clears showingTrackInfo and removes the dialog, so its
 * next showing is created anew.
 */
package com.torroro.com.benjaminfranklin;

import android.content.DialogInterface;

/**
 * OK on the track info dialog closes it.
 */
final class DialogOkListener implements DialogInterface.OnClickListener {
	final Podcast2060 activity;

	DialogOkListener(final Podcast2060 inActivity) {
		this.activity = inActivity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		activity.showingTrackInfo = false;
		activity.removeDialog(TrackInfoLoadCallback.DIALOG_TRACK_INFO);
	}
}
