/*
 * Clears showingTrackInfo and removes the dialog rather than dismissing it, so the next showDialog
 * builds it afresh through onCreateDialog.
 */
package com.torroro.com.benjaminfranklin;

import android.content.DialogInterface;

/**
 * Back on the track info dialog closes it.
 */
final class DialogCancelListener implements DialogInterface.OnCancelListener {
	final Podcast2060 activity;

	DialogCancelListener(final Podcast2060 inActivity) {
		this.activity = inActivity;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		activity.showingTrackInfo = false;
		activity.removeDialog(TrackInfoLoadCallback.DIALOG_TRACK_INFO);
	}
}
