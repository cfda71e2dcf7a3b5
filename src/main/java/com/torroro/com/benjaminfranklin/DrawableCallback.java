package com.torroro.com.benjaminfranklin;

import android.graphics.drawable.Drawable;

/**
 * Callback interface for use with IconLoader 
 */
public interface DrawableCallback {
	/**
	 * Called on the loader's handler thread, and only with a non-null drawable.
	 */
	public void onDrawableLoaded(Drawable image);
}
