/*
 * QueueRunner posts this to the loader's handler when an icon is already cached; at run time it
 * reads the cache again and hands any drawable to the request's callback.
 */
package com.torroro.com.benjaminfranklin;

import android.graphics.drawable.Drawable;

final class DeliverCachedDrawableRunnable implements Runnable {
	final LoadRequest request;
	final QueueRunner runner;
	
	DeliverCachedDrawableRunnable(final QueueRunner theRunner, final LoadRequest theRequest) {
		runner = theRunner;
		request = theRequest;
	}
	@Override
	public final void run() {
		if (request.callback != null) {
			// The soft-referenced entry may have been cleared since QueueRunner checked, so a null
			// here delivers nothing.
			Drawable cachedDrawable = runner.loader.cache.get(request.iconIndex);
			if (cachedDrawable != null) {
				request.callback.onDrawableLoaded(cachedDrawable);
			}
		}
	}
}
