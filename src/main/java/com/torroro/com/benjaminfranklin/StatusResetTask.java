package com.torroro.com.benjaminfranklin;

/**
 * Runs after the "deleted" message: shows the shown track's cache status again.
 */
final class StatusResetTask implements Runnable {
	final Podcast2060_Episode_AudioCacheServiceReceiver receiver;
	
	StatusResetTask(final Podcast2060_Episode_AudioCacheServiceReceiver inReceiver) {
		this.receiver = inReceiver;
	}

	@Override
	public final void run() {
		receiver.activity.updateStatus(receiver.activity.getCurrentUrl());
	}
}
