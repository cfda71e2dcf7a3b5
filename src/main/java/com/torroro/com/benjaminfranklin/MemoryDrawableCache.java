package com.torroro.com.benjaminfranklin;

import android.graphics.drawable.Drawable;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * A DrawableCache that simply caches images in a SoftReference-- 
 * so they will be cleared as memory becomes low.
 */
public final class MemoryDrawableCache implements DrawableCache {
	/**
	 * Boxed index to SoftReference; an entry stays after its image is cleared.
	 */
	private final HashMap entries = new HashMap();
	/**
	 * Call only after contains is true: a missing index leaves ref null.
	 */
	@Override
	public final Drawable get(int index) {
		SoftReference ref = (SoftReference)entries.get(index);
		return (Drawable)ref.get();
	}

	@Override
	public final void put(int index, Drawable newImage) {
		entries.put(index, new SoftReference(newImage));
	}

	@Override
	public final boolean contains(int index) {
		return entries.containsKey(index);
	}
}
