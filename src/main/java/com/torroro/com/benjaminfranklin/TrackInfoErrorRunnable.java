package com.torroro.com.benjaminfranklin;

import android.widget.Toast;

/**
 * Closes the "getting track info" dialog and says the track's info could not be read.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Podcast2060 activity;
	final AudioItem item;

	TrackInfoErrorRunnable(final Podcast2060 inActivity, final AudioItem inItem) {
		this.activity = inActivity;
		this.item = inItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(TrackInfoLoadCallback.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, activity.getString(R.string.error_getting_track_info, item.getTitle()),
				Toast.LENGTH_LONG).show();
	}
}
