// Stand-in for the Google Analytics SDK for Android (not served by any registry): the app-wide analytics
// instance. It keeps the app's opt-out flag and hands out a tracker; nothing is sent anywhere.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;
	private final Tracker tracker = new Tracker();
	private boolean optedOut;

	/** The callback that is told the opt-out flag. */
	public interface AppOptOutCallback {
		void reportAppOptOut(boolean optOut);
	}

	/** The one instance for the app. */
	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	/** The tracker; the app has one property id. */
	public Tracker getTracker(String trackingId) {
		return tracker;
	}

	/** Reports the opt-out flag to the callback. */
	public void requestAppOptOut(AppOptOutCallback callback) {
		callback.reportAppOptOut(optedOut);
	}

	public void setAppOptOut(boolean optOut) {
		optedOut = optOut;
	}

	public boolean isOptedOut() {
		return optedOut;
	}
}
