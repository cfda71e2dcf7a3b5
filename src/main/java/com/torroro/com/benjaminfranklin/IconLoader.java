package com.torroro.com.benjaminfranklin;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Threaded class for loading application icons lazily.
 */
public class IconLoader {
	Thread loaderThread;
	final DrawableCache cache;
	/**
	 * Requests in arrival order, added by load and drained oldest first by QueueRunner on
	 * loaderThread, each under the loader's lock.
	 */
	final ArrayList pending;
	/**
	 * Tied to the looper of the thread that creates the loader; all callbacks are delivered on
	 * that thread.
	 */
	final Handler handler = new Handler();
	private final QueueRunner queueRunner = new QueueRunner(this);
	WeakReference contextRef = null;
	WeakReference iconsRef = null;
	/** Holds the icons for as long as the loader lives; iconsRef alone would let them be collected. */
	private TypedArray icons;
	
	/**
	 * The context must be non-null and is held weakly. Icon indexes are positions in the
	 * activity_icons array.
	 */
	private IconLoader(final DrawableCache inCache, Context context) {
		loaderThread = new Thread(queueRunner);
		cache = inCache;
		pending = new ArrayList();
        contextRef = new WeakReference(context);
        Resources resources = context.getResources();
        if (resources != null) {
            icons = resources.obtainTypedArray(R.array.activity_icons);
            iconsRef = new WeakReference(icons);
        }
	}
	public static IconLoader create(final Context context) {
		return new IconLoader(new MemoryDrawableCache(), context);
	}
	/**
	 * Returns the cached drawable at once, otherwise null; the callback then gets the image later,
	 * or never if loading fails.
	 */
	public final synchronized Drawable load(final int iconIndex, final DrawableCallback callback) {
		//first check the cache.  If the results are there, then we don't need to dispatch to the thread.
		if (cache.contains(iconIndex)) {
			final Drawable cachedImage = cache.get(iconIndex);
			if (cachedImage != null) {
				return cachedImage;
			}
		}
		
		//queue up the request
		final LoadRequest request = new LoadRequest(this);
		request.iconIndex = iconIndex;
		request.callback = callback;
		pending.add(request);
		
		//If the state is new, then we need to start the thread.
		//If it's terminated, it stopped without leaving a new thread, and it needs one.
		switch (loaderThread.getState()) {
		case NEW:
			loaderThread.start();
			break;
		case TERMINATED:
			loaderThread = new Thread(queueRunner);
			loaderThread.start();
			break;
		default:
			break;
		}
		return null;
	}
}
