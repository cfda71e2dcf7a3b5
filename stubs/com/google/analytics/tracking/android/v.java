// Stand-in for the Google Analytics v3 library: the service manager that would dispatch hits. With
// nothing to send to, it only keeps the dispatch period it is given.
package com.google.analytics.tracking.android;

public class v {
	private static final v instance = new v();
	private int dispatchPeriodSeconds;

	public static v a() {
		return instance;
	}

	public void a(int seconds) {
		dispatchPeriodSeconds = seconds;
	}
}
