package com.torroro.com.benjaminfranklin;

/**
 * Broadcasts the status changes of a cache the loader receiver installed in its service.
 */
public class LoaderCacheListener extends ServiceCacheListener {
	public LoaderCacheListener(AudioCacheLoaderReceiver receiver) {super(receiver.service);}
}
