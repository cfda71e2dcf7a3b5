// Stand-in for the Google Analytics v3 library: a tracker. It accepts hits and sends them nowhere.
package com.google.analytics.tracking.android;

public class bn {
	public void a(boolean anonymize) {
	}

	public void b(String version) {
	}

	/** A screen view. */
	public void c(String screenName) {
	}

	/** An event. */
	public void a(String category, String action, String label, Long value) {
	}
}
