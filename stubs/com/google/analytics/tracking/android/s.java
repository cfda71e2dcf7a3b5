// Stand-in for the Google Analytics v3 library: the uncaught exception handler. With nowhere to
// report to, it hands the exception on to the handler that was installed before.
package com.google.analytics.tracking.android;

public class s implements Thread.UncaughtExceptionHandler {
	private final Thread.UncaughtExceptionHandler previous;

	public s(bn tracker, v serviceManager, Thread.UncaughtExceptionHandler previous) {
		this.previous = previous;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable error) {
		if (previous != null) {
			previous.uncaughtException(thread, error);
		}
	}
}
