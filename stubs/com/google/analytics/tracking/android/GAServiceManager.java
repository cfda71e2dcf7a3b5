// Stand-in for the Google Analytics SDK for Android: the service manager that would dispatch hits. With
// nothing to send, the dispatch period it is given changes nothing.
package com.google.analytics.tracking.android;

public class GAServiceManager {
	private static final GAServiceManager instance = new GAServiceManager();

	public static GAServiceManager getInstance() {
		return instance;
	}

	public void setDispatchPeriod(int seconds) {
	}
}
