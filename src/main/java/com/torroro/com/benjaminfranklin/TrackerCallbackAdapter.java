package com.torroro.com.benjaminfranklin;

import com.google.analytics.tracking.android.as;

/**
 * Passes each a(boolean) call on unchanged; a null listener makes that call throw.
 */
final class TrackerCallbackAdapter implements as {
	final AnalyticsManager manager;
	final OptOutListener listener;
	
	TrackerCallbackAdapter(final AnalyticsManager inManager, final OptOutListener target) {
		manager = inManager;
		listener = target;
	}
	
	@Override
	public final void a(boolean listenerWantsOptOut) {
		listener.onOptOutChanged(listenerWantsOptOut);
	}
}
