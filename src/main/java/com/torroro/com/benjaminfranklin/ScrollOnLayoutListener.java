/*
 * Estimates the visible rows by dividing the list view's measured height by the theme's preferred
 * item height. It shows the scroll hint when the playlist has more than five tracks and more than
 * one beyond the visible rows. It then unregisters itself after the first layout that has a
 * playlist.
 */
package com.torroro.com.benjaminfranklin;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewTreeObserver;

/**
 * Layout listener that checks once, after the list is laid out, whether the playlist
 *   has more tracks than fit in the list view.
 */
final class ScrollOnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	final Audio18840 activity;
	ScrollOnLayoutListener(final Audio18840 inActivity) {
		this.activity = inActivity;
	}
	@Override
	public final void onGlobalLayout() {
		DisplayMetrics metrics = new DisplayMetrics();
		if (activity.currentPlaylist != null) {
	        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	        final TypedValue outAttr = new TypedValue();
		    activity.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, outAttr, true);
		    // getDimension converts the theme value to pixels with the display metrics.
		    int itemHeight = (int) outAttr.getDimension(metrics);
		    if (itemHeight > 0) {
	        	// For example, a 480-pixel list with 64-pixel rows gives 7 rows, so the hint needs
	        	// at least 9 tracks.
	        	int visibleRows = (activity.getListView().getMeasuredHeight()  / itemHeight);
	        	if (activity.currentPlaylist.size() > 5
	        			&& activity.currentPlaylist.size() > (visibleRows + 1)) {
	        		activity.showScrollHint();
	        	}
	        }
			// While the playlist is null, removal is skipped, so the check repeats on later
			// layouts until a playlist exists.
			activity.getListView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
		}
    }
}
