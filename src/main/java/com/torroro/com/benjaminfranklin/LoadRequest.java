/*
 * One queued icon load: the icon index and the callback that receives the drawable.
 */
package com.torroro.com.benjaminfranklin;

final class LoadRequest {
	final IconLoader owner;
	public int iconIndex;
	public DrawableCallback callback;
	LoadRequest(final IconLoader loader) {
		owner = loader;
	}
}
