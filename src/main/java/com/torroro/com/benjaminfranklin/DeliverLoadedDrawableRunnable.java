/*
 * Carries a drawable loaded on QueueRunner's thread to the request's callback, run through the
 * loader's handler on that handler's thread.
 */
package com.torroro.com.benjaminfranklin;

import android.graphics.drawable.Drawable;

final class DeliverLoadedDrawableRunnable implements Runnable {
	final Drawable drawable;
	final LoadRequest request;
	final QueueRunner runner;
	
	DeliverLoadedDrawableRunnable(final QueueRunner theRunner, final LoadRequest theRequest, final Drawable theDrawable) {
		runner = theRunner;
		request = theRequest;
		drawable = theDrawable;
	}
	@Override
	public final void run() {
		// A request queued with no callback is still loaded and cached, but nothing is delivered.
		if (request.callback != null) {
			request.callback.onDrawableLoaded(drawable);
		}
	}
}
