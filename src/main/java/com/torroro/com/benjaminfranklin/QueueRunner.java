package com.torroro.com.benjaminfranklin;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

/**
 * One runner is shared by every thread IconLoader starts; locking on it keeps two threads from
 * draining the queue at once.
 */
final class QueueRunner implements Runnable {
	final IconLoader loader;
	
	QueueRunner(final IconLoader inLoader) {
		loader = inLoader;
	}
	
	@Override
	public final void run() {
		//while there are any pending items in the queue, load their associated bitmaps.
		synchronized (this) {
			// The thread ends when the queue is empty, checked under the lock load queues under;
			// it leaves IconLoader a new thread to start for later requests.
			while (true) {
				//remove the oldest request from the queue.
				final LoadRequest item;
				synchronized (loader) {
					if (loader.pending.size() == 0) {
						loader.loaderThread = new Thread(this);
						break;
					}
					item = (LoadRequest)loader.pending.remove(0);
				}
				if (item != null) {
					//should we load the resource, or has cached it?
					if (loader.cache.contains(item.iconIndex)
							&& loader.cache.get(item.iconIndex) != null) {
						loader.handler.post(new DeliverCachedDrawableRunnable(this, item));
					} else {
						//load the resource.
						Context context = null;
						if (loader.contextRef != null) {
							context = (Context)loader.contextRef.get();
						}
						TypedArray icons = null;
						if (loader.iconsRef != null) {
							icons = (TypedArray)loader.iconsRef.get();
						}
						// Dropped with no callback if the context was collected or the index
						// is outside 0 to length-1; with 4 icons, index 4 is skipped.
						if (context != null
								&& icons != null
								&& item.iconIndex >= 0
								&& item.iconIndex < icons.length()) {
							final Drawable retrievedItem = icons.getDrawable(item.iconIndex);
							//don't cache a null image
							if (retrievedItem != null) {
								//memoize the result, so we don't ask for it again.
								loader.cache.put(item.iconIndex, retrievedItem);
								//deliver the drawable back to its callback on the UI thread.
								loader.handler.post(new DeliverLoadedDrawableRunnable(this, item, retrievedItem));
							}
						}
					}
				}
			}
		}
	}
}
