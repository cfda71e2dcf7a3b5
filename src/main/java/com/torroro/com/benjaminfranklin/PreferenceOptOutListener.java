package com.torroro.com.benjaminfranklin;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;

/**
 * Handler for updating the analytics preference when the opt-out status is reported.
 */
final class PreferenceOptOutListener implements OptOutListener {
	final PodcastPreferences activity;
	final SharedPreferences preferences;
	final CheckBoxPreference preference;
	
	PreferenceOptOutListener(final PodcastPreferences ourActivity,
			final SharedPreferences prefs,
			final CheckBoxPreference pref) {
		activity = ourActivity;
		preferences = prefs;
		preference = pref;
	}
	
	/**
	 * Opting out unchecks the box and saves enable_analytics as false; opting in does the reverse.
	 */
	@Override
	public final void onOptOutChanged(final boolean wantsOptOut) {
		final SharedPreferences.Editor editor = preferences.edit();
		final boolean newValue = !wantsOptOut;
		//save the new preference value, so we stay consistent
		editor.putBoolean("enable_analytics", newValue);
		// commit blocks until written, so the stored value is current before the checkbox changes.
		editor.commit();
		//also, update the displayed value
		preference.setChecked(newValue);
	}
}
