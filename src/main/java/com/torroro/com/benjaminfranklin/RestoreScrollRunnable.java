package com.torroro.com.benjaminfranklin;

import android.widget.ScrollView;

/**
 * Once the track info is laid out, scrolls it back to where it was when the screen was saved.
 */
final class RestoreScrollRunnable implements Runnable {
	final Podcast2060 activity;
	final ScrollView scrollView;

	RestoreScrollRunnable(final Podcast2060 inActivity, final ScrollView inScrollView) {
		this.activity = inActivity;
		this.scrollView = inScrollView;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
