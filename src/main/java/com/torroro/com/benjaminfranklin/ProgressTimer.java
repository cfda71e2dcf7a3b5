package com.torroro.com.benjaminfranklin;

import android.os.Handler;

/**
 * Runs its callback once a second on the thread that created it, from resume() until pause().
 */
final class ProgressTimer implements Runnable {
	private final Runnable callback;
	private final Handler handler = new Handler();
	private boolean running = false;

	ProgressTimer(final Runnable inCallback) {
		this.callback = inCallback;
	}

	/** Starts ticking: a tick now, then one each second. */
	final void resume() {
		if (!running) {
			running = true;
			handler.post(this);
		}
	}

	/** Stops ticking until resumed. */
	final void pause() {
		running = false;
		handler.removeCallbacks(this);
	}

	@Override
	public final void run() {
		if (running) {
			callback.run();
			handler.postDelayed(this, 1000);
		}
	}
}
