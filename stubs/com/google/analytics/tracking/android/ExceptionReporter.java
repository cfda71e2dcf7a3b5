// Stand-in for the Google Analytics SDK for Android: the uncaught exception handler. With nowhere to
// report to, it hands the exception on to the handler that was installed before.
package com.google.analytics.tracking.android;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
	private final Thread.UncaughtExceptionHandler previous;

	public ExceptionReporter(Tracker tracker, GAServiceManager serviceManager, Thread.UncaughtExceptionHandler previous) {
		this.previous = previous;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable error) {
		if (previous != null) {
			previous.uncaughtException(thread, error);
		}
	}
}
