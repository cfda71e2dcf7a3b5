// Stand-in for the Google Analytics v3 library: the service manager that would dispatch hits. With
// nothing to send, the dispatch period it is given changes nothing.
package com.google.analytics.tracking.android;

public class v {
	private static final v instance = new v();

	public static v a() {
		return instance;
	}

	public void a(int seconds) {
	}
}
