// Stand-in for the Google Analytics v3 library (not served by any registry): the app-wide analytics
// instance. It keeps the app's opt-out flag and hands out trackers; nothing is sent anywhere.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;

public class ap {
	private static ap instance;
	private final HashMap<String, bn> trackers = new HashMap<String, bn>();
	private boolean optedOut;

	/** The one instance for the app. */
	public static synchronized ap a(Context context) {
		if (instance == null) {
			instance = new ap();
		}
		return instance;
	}

	/** The tracker for a property id, made on first use. */
	public synchronized bn a(String trackingId) {
		bn tracker = trackers.get(trackingId);
		if (tracker == null) {
			tracker = new bn(this);
			trackers.put(trackingId, tracker);
		}
		return tracker;
	}

	/** Reports the opt-out flag to the callback. */
	public void a(as callback) {
		callback.a(optedOut);
	}

	/** Sets the opt-out flag: while it is set, trackers drop their hits. */
	public void b(boolean optOut) {
		optedOut = optOut;
	}

	public boolean isOptedOut() {
		return optedOut;
	}
}
