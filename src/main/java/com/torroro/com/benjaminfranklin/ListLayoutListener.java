package com.torroro.com.benjaminfranklin;

import android.view.ViewTreeObserver;

/**
 * Adds the footer view once the episode list is laid out, then removes itself.
 */
final class ListLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	final Podcast2060 activity;

	ListLayoutListener(final Podcast2060 inActivity) {
		this.activity = inActivity;
	}

	@Override
	public final void onGlobalLayout() {
		activity.getListView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
		activity.addFooterView();
	}
}
