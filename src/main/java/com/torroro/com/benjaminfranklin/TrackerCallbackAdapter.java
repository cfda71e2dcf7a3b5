package com.torroro.com.benjaminfranklin;

import com.google.analytics.tracking.android.GoogleAnalytics;

/**
 * Passes each reportAppOptOut call on unchanged; a null listener makes that call throw.
 */
final class TrackerCallbackAdapter implements GoogleAnalytics.AppOptOutCallback {
	final AnalyticsManager manager;
	final OptOutListener listener;
	
	TrackerCallbackAdapter(final AnalyticsManager inManager, final OptOutListener target) {
		manager = inManager;
		listener = target;
	}
	
	@Override
	public final void reportAppOptOut(boolean listenerWantsOptOut) {
		listener.onOptOutChanged(listenerWantsOptOut);
	}
}
