package com.torroro.com.benjaminfranklin;

import android.content.Context;

/**
 * The screens' calls into analytics, handed on to AnalyticsManager's singleton.
 */
public final class Analytics {
	private Analytics() {
	}

	public static void init(final Context context) {
		AnalyticsManager.getInstance().initialize(context);
	}

	/** Starts a screen's session: one screen view under the given name. */
	public static void trackScreen(final Context context, final String screenName) {
		AnalyticsManager.getInstance().trackScreen(screenName);
	}

	public static void trackEvent(final String category, final String action, final String label) {
		AnalyticsManager.getInstance().trackEvent(category, action, label, null);
	}

	/**
	 * Ends a screen's session. Hits are dispatched by the library on its own period (set in
	 * AnalyticsManager.initialize), so nothing is left to send here.
	 */
	public static void close(final Context context) {
	}
}
