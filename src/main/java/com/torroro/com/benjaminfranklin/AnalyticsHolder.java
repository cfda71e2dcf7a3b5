package com.torroro.com.benjaminfranklin;

/**
 * Kept apart from AnalyticsManager so the instance is built when this class is first used.
 */
final class AnalyticsHolder {
    //The instance is created once, when this holder class is initialized,
	//  which is threadsafe.
	public static final AnalyticsManager instance = new AnalyticsManager();
}
