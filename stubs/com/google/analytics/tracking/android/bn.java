// Stand-in for the Google Analytics v3 library: a tracker. It accepts hits and keeps them here, in
// memory, instead of sending them; hits made while the app is opted out are dropped.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public class bn {
	private final ap analytics;
	private boolean anonymizeIp;
	private String appVersion;
	/** The hits accepted so far, each as its kind followed by its fields. */
	public final List<String> hits = new ArrayList<String>();

	bn(ap owner) {
		analytics = owner;
	}

	public void a(boolean anonymize) {
		anonymizeIp = anonymize;
	}

	public void b(String version) {
		appVersion = version;
	}

	/** A screen view. */
	public void c(String screenName) {
		hit("screen " + screenName);
	}

	/** An event. */
	public void a(String category, String action, String label, Long value) {
		hit("event " + category + "/" + action + "/" + label + "/" + value);
	}

	/** An exception, from the uncaught exception handler. */
	void a(String description, boolean fatal) {
		hit("exception " + description + (fatal ? " fatal" : ""));
	}

	private synchronized void hit(String hit) {
		if (!analytics.isOptedOut()) {
			hits.add(hit);
		}
	}
}
