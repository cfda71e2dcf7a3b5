/*
 * Links the activity to the audio cache service: on connect it stores the service, marks it bound
 * and selects the activity's cache file; on disconnect it clears the flag and notifies the
 * activity.
 */
package com.torroro.com.benjaminfranklin;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
	final Audio18840 activity;
	
    CacheServiceConnection (final Audio18840 inActivity) {
		this.activity = inActivity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder bind) {
        // A binder that is not a ServiceBinder makes this cast throw ClassCastException.
        activity.cacheService = (AudioCacheService) ((ServiceBinder)bind)
                .getService();
        activity.cacheBound = true;
        activity.cacheService.selectCacheFile("Audio18840_cache.dat");
    }

	
	@Override
	public final void onServiceDisconnected(ComponentName name) {
        activity.cacheBound = false;
        activity.onCacheServiceDisconnected();
	}
}
