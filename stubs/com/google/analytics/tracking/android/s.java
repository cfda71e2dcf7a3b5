// Stand-in for the Google Analytics v3 library: reports an uncaught exception to the tracker, then
// hands it on to the handler that was installed before.
package com.google.analytics.tracking.android;

public class s implements Thread.UncaughtExceptionHandler {
	private final bn tracker;
	private final Thread.UncaughtExceptionHandler previous;

	public s(bn tracker, v serviceManager, Thread.UncaughtExceptionHandler previous) {
		this.tracker = tracker;
		this.previous = previous;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable error) {
		tracker.a(error.getClass().getName() + " in " + thread.getName(), true);
		if (previous != null) {
			previous.uncaughtException(thread, error);
		}
	}
}
