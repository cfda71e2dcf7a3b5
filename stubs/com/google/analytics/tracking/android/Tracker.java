// Stand-in for the Google Analytics SDK for Android: a tracker. It accepts hits and sends them nowhere.
package com.google.analytics.tracking.android;

public class Tracker {
	public void setAnonymizeIp(boolean anonymize) {
	}

	public void setAppVersion(String version) {
	}

	/** A screen view. */
	public void sendView(String screenName) {
	}

	/** An event. */
	public void sendEvent(String category, String action, String label, Long value) {
	}
}
