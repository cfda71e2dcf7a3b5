/*
 * Checks the podcast preference screen: picking the download playback mode is what
 * PodcastPreferences.getPlaybackMode reads back, and the analytics checkbox both sets and follows
 * the library's opt-out. Each test opens the screen with Robolectric, taps rows by preference key
 * through the list adapter, and idles the main looper so that dialogs and saved choices take
 * effect.
 */
package com.torroro.com.benjaminfranklin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.google.analytics.tracking.android.GoogleAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Runs before and after each test, so no test starts with the shared analytics instance opted
	 * out or leaves it that way.
	 */
	@Before
	@After
	public void optIn() {
		// The analytics stand-in is one instance for the whole run, shared with other test classes.
		GoogleAnalytics.getInstance(app).setAppOptOut(false);
	}

	private PodcastPreferences open() {
		return Robolectric.buildActivity(PodcastPreferences.class, new Intent(app, PodcastPreferences.class)).setup().get();
	}

	/** Taps a row of the screen's list, as the user does. */
	private static void tap(PodcastPreferences screen, String key) {
		final ListView list = screen.getListView();
		// Clicks each row whose preference key matches; a key that is not on the screen clicks
		// nothing.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
				list.performItemClick(null, i, i);
			}
		}
		// Lets a dialog the tap opens appear.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void choosingDownloadModeIsWhatGetPlaybackModeReturns() {
		// With nothing chosen yet, the mode reads as STREAM.
		assertEquals(PlaybackMode.STREAM, PodcastPreferences.getPlaybackMode(app));
		final PodcastPreferences screen = open();
		tap(screen, "playback_mode");
		final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Item 1 of the dialog's list is the download mode, as the assertion below reads back.
		dialog.getListView().performItemClick(null, 1, 1);
		// The choice is kept when the dismissed dialog closes.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PlaybackMode.DOWNLOAD, PodcastPreferences.getPlaybackMode(app));
	}

	@Test
	public void uncheckingAnalyticsOptsOut() {
		final PodcastPreferences screen = open();
		// The box starts checked, so one tap unchecks it, opts out and stores false.
		tap(screen, "enable_analytics");
		assertTrue(GoogleAnalytics.getInstance(app).isOptedOut());
		assertFalse(((CheckBoxPreference) screen.findPreference("enable_analytics")).isChecked());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("enable_analytics", true));
	}

	@Test
	public void boxFollowsTheOptOutTheLibraryReports() {
		// The opt-out is set through the app's own analytics classes before the screen opens, and
		// the screen then shows and stores the box unchecked.
		Analytics.init(app);
		AnalyticsManager.getInstance().setAppOptOut(true);
		final PodcastPreferences screen = open();
		assertFalse(((CheckBoxPreference) screen.findPreference("enable_analytics")).isChecked());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("enable_analytics", true));
	}
}
