package com.torroro.com.benjaminfranklin;

/**
 * Tick of the list screen's ProgressTimer: redraws the episode rows.
 */
final class TaskListener implements Runnable {
	final Podcast2060 activity;

	TaskListener(final Podcast2060 inActivity) {
		this.activity = inActivity;
	}

	@Override
	public final void run() {
		activity.refreshRunnable.run();
	}
}
