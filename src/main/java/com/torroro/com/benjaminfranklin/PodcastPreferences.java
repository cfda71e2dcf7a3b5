package com.torroro.com.benjaminfranklin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * The settings screen: playback mode and the analytics opt-out.
 */
public class PodcastPreferences extends SherlockPreferenceActivity
{
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Analytics.init(this);
		addPreferencesFromResource(R.xml.podcast_preferences);
		
		CheckBoxPreference analyticsPref = (CheckBoxPreference) findPreference("enable_analytics");
		analyticsPref.setOnPreferenceChangeListener(new AnalyticsPreferenceChangeListener(this));
		// The box follows the opt-out state the analytics library reports.
		AnalyticsManager.getInstance().setOptOutListener(new PreferenceOptOutListener(this,
				getPreferenceManager().getSharedPreferences(), analyticsPref));
	}
	
	/**
	 * The stored playback mode; STREAM until the user picks another.
	 */
	public static PlaybackMode getPlaybackMode(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return PlaybackMode.valueOf(prefs.getString("playback_mode", PlaybackMode.STREAM.name()));
	}
}
