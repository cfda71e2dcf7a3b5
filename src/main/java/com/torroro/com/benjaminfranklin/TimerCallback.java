package com.torroro.com.benjaminfranklin;

/**
 * The progress timer's tick, each second while it runs: shows the player's position.
 */
final class TimerCallback implements Runnable {
	final Podcast2060_Episode activity;
	
	TimerCallback(final Podcast2060_Episode inActivity) {
		this.activity = inActivity;
	}

	@Override
	public final void run() {
		activity.progressRunnable.run();
	}
}
