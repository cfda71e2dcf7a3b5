package com.torroro.com.benjaminfranklin;

import android.content.DialogInterface;

/**
 * Back on the "getting track info" dialog cancels the running task.
 */
final class ProgressCancelListener implements DialogInterface.OnCancelListener {
	final Podcast2060 activity;

	ProgressCancelListener(final Podcast2060 inActivity) {
		this.activity = inActivity;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		if (activity.trackInfoTask != null) {
			activity.trackInfoTask.cancel(true);
			activity.trackInfoTask = null;
		}
		activity.trackInfoItem = null;
	}
}
