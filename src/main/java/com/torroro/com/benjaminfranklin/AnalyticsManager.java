package com.torroro.com.benjaminfranklin;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

/**
 * Manager for analytics within the app.
 * Singleton - no public constructor. Instead, users should call getInstance().
 */
public final class AnalyticsManager {
	private Context context;
	private GoogleAnalytics analyticsInstance;
	private Tracker tracker;
	private static boolean enabled = true;
	
	//only the holder creates the instance.
	AnalyticsManager() {
	}
	
	//This static method provides an accessor for the singleton instance.
	public static AnalyticsManager getInstance() {
		return AnalyticsHolder.instance;
	}
	
	/**
	 * Safe to call more than once. The one-time setup below runs only on a call made while no
	 * context is stored yet and that ends with a tracker.
	 */
	public final void initialize(final Context inContext) {
		//check whether this is the first initialization
		final boolean isFirstInit = (context == null);
		if (inContext != null && enabled) {
			// Keeps the application context rather than the caller's, so an activity passed in is
			// not held by this singleton.
			this.context = inContext.getApplicationContext();
			analyticsInstance = GoogleAnalytics.getInstance(inContext);
			tracker = analyticsInstance.getTracker("UA-39762320-1");
			tracker.setAnonymizeIp(true);
			tracker.setAppVersion("3.0.6");
		}
		// Runs at most once: context and tracker are set together, so after the first successful
		// setup isFirstInit is false.
		if (isFirstInit && tracker != null) {
			//setup analytics one-time initialization
			setOptOutListener(new AnalyticsOptOutForwarder(this));
			
			GAServiceManager.getInstance().setDispatchPeriod(300);
			// The current default handler is read first and handed to the new one before it is
			// installed.
			Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(this.tracker, GAServiceManager.getInstance(), Thread.getDefaultUncaughtExceptionHandler()));
		}
	}
	public final void setOptOutListener(final OptOutListener target) {
		if (analyticsInstance != null) {
			//wrap the given callback in an adapter for the analytics library.
			analyticsInstance.requestAppOptOut(new TrackerCallbackAdapter(this, target));
		}
	}
	public final void trackScreen(final String screenName) {
		sendScreenView(screenName);
	}
	/**
	 * Does nothing until initialize has produced a tracker, or while enabled is false.
	 */
	public final void trackEvent(final String category, final String action, final String label, final Long value) {
		//There's no need to send events if we're disabled.
		if (tracker != null && enabled) {
			tracker.sendEvent(category, action, label, value);
		}
	}
	public final void setAppOptOut(boolean optOut) {
		if (analyticsInstance != null) {
			analyticsInstance.setAppOptOut(optOut);
			
			saveEnabledPreference(!optOut);
		}
	}
	public final Tracker getTracker() {
		return tracker;
	}
	public final void sendScreenView(final String screenName) {
		if (tracker != null && enabled) {
			tracker.sendView(screenName);
		}
	}
	/**
	 * Written synchronously with commit; does nothing before initialize has stored a context.
	 */
	public final void saveEnabledPreference(final boolean enabled) {
		if (context != null) {
			SharedPreferences prefsOut = context.getSharedPreferences("com.torroro.com.benjaminfranklin.GlobalAnalyticsPreferences",
					Context.MODE_PRIVATE);
			if (prefsOut != null) {
				final SharedPreferences.Editor editor = prefsOut.edit();
				editor.putBoolean("enable_analytics", enabled);
				editor.commit();
			}
		}
	}
	/**
	 * Empty strings and value 0, under the same tracker and enabled checks as trackEvent.
	 */
	public final void trackDefaultEvent() {
		trackEvent("", "", "", 0L);
	}
}
