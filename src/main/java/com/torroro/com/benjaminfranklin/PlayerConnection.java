package com.torroro.com.benjaminfranklin;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection of the episode list to the audio player service.
 */
final class PlayerConnection implements ServiceConnection {
	final Podcast2060 activity;

	PlayerConnection(final Podcast2060 inActivity) {
		this.activity = inActivity;
	}

	/**
	 * Keeps the service, then redraws the rows and the menu, which show its state.
	 */
	@Override
	public final void onServiceConnected(ComponentName name, IBinder bind) {
		activity.audioService = (AudioService) ((ServiceBinder) bind).getService();
		activity.playerBound = true;
		activity.refreshRunnable.run();
		activity.invalidateOptionsMenu();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		activity.playerBound = false;
		activity.audioService = null;
	}
}
