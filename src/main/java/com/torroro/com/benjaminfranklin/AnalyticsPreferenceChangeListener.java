package com.torroro.com.benjaminfranklin;

import android.preference.Preference;

/**
 * Handler for updating the analytics opt-out with the user's choice.
 */
final class AnalyticsPreferenceChangeListener implements Preference.OnPreferenceChangeListener {
	final PodcastPreferences activity;
	
	AnalyticsPreferenceChangeListener(final PodcastPreferences ourActivity) {
		activity = ourActivity;
	}
	
	/**
	 * newValue must be a Boolean or the cast throws. Returning true lets the preference keep the
	 * new checked state.
	 */
	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue) {
		//If we disable analytics, we opt out.
		final boolean wantsOptOut = !(Boolean) newValue;
		AnalyticsManager.getInstance().setAppOptOut(wantsOptOut);
		return true;
	}
}
