// Stand-in for the Google Analytics v3 library (not served by any registry): the app-wide analytics
// instance. It keeps the app's opt-out flag and hands out a tracker; nothing is sent anywhere.
package com.google.analytics.tracking.android;

import android.content.Context;

public class ap {
	private static ap instance;
	private final bn tracker = new bn();
	private boolean optedOut;

	/** The one instance for the app. */
	public static synchronized ap a(Context context) {
		if (instance == null) {
			instance = new ap();
		}
		return instance;
	}

	/** The tracker; the app has one property id. */
	public bn a(String trackingId) {
		return tracker;
	}

	/** Reports the opt-out flag to the callback. */
	public void a(as callback) {
		callback.a(optedOut);
	}

	public void b(boolean optOut) {
		optedOut = optOut;
	}

	public boolean isOptedOut() {
		return optedOut;
	}
}
