// Stand-in for the Google Analytics v3 library: the callback that is told the opt-out flag.
package com.google.analytics.tracking.android;

public interface as {
	void a(boolean optedOut);
}
