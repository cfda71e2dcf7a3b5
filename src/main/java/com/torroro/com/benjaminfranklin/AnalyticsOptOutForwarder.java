/*
 * Persists each analytics opt-out report as the inverse enabled preference; AnalyticsManager
 * registers it on a first initialization that yields a tracker.
 */
package com.torroro.com.benjaminfranklin;

final class AnalyticsOptOutForwarder implements OptOutListener {
    final AnalyticsManager manager;

    AnalyticsOptOutForwarder(AnalyticsManager analyticsManager) {
        this.manager = analyticsManager;
    }

    @Override
    public final void onOptOutChanged(boolean isOptedOut) {
        // Opted out maps to enabled false, and the reverse.
        AnalyticsManager.getInstance().saveEnabledPreference(!isOptedOut);
    }
}
