package com.torroro.com.benjaminfranklin;

/**
 * A running track-info task, as the list screen keeps it to cancel it.
 */
interface MetadataTaskCallback {
	boolean cancel(boolean mayInterruptIfRunning);
}
