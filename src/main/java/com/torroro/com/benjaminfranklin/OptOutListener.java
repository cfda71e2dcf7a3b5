package com.torroro.com.benjaminfranklin;

/**
 * Observer for opt-out status.
 * @see AnalyticsManager
 */
public interface OptOutListener {
	/**
	 * isOptedOut true means analytics should be off; implementations store its inverse.
	 */
	public void onOptOutChanged(boolean isOptedOut);
}
