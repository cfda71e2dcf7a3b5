package com.torroro.com.benjaminfranklin;

import android.app.Activity;

/**
 * Tracks each screen as it starts: a screen view named after the activity's class.
 */
public final class ActivityTracker {
	private ActivityTracker() {
	}

	public static void onStart(final Activity activity) {
		AnalyticsManager.getInstance().trackScreen(activity.getClass().getName());
	}
}
