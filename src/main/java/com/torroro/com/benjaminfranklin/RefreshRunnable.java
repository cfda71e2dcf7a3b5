/*
 * Tells the list screen's adapter that its data changed, so the list redraws its episode rows.
 */
package com.torroro.com.benjaminfranklin;

import android.widget.BaseAdapter;

/**
 * Redraws the episode rows.
 */
final class RefreshRunnable implements Runnable {
	final Podcast2060 activity;

	RefreshRunnable(final Podcast2060 inActivity) {
		this.activity = inActivity;
	}

	@Override
	public final void run() {
		BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
		// Before the screen has a list adapter there is nothing to redraw, so the call is skipped.
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
	}
}
