/*
 * Index-keyed drawable store used by IconLoader's load and QueueRunner's loader thread.
 */
package com.torroro.com.benjaminfranklin;

import android.graphics.drawable.Drawable;

public interface DrawableCache {
	boolean contains(int index);
	Drawable get(int index);
	void put(int index, Drawable newImage);
}
