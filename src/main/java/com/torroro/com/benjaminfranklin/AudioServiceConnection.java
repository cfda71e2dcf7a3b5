/*
 * Binds the episode screen to the audio service. On connect it stores the service on the activity,
 * marks it bound and no longer binding, then refreshes the playback controls, status and menus. On
 * disconnect it drops the reference and the bound flag.
 */
package com.torroro.com.benjaminfranklin;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection implements ServiceConnection {
	final Podcast2060_Episode activity;
	
	AudioServiceConnection(final Podcast2060_Episode inActivity) {
		this.activity = inActivity;
	}

	/**
	 * Keeps the service, ends the pending bind, and brings the screen in step with the player.
	 */
	@Override
	public final void onServiceConnected(ComponentName name, IBinder bind) {
		activity.audioService = (AudioService) ((ServiceBinder)bind).getService();
		activity.audioServiceBound = true;
		activity.audioServiceBinding = false;
		
		activity.syncPlaybackUi();
		activity.updateStatus(activity.getCurrentUrl());
		activity.updateMenuItems();
		activity.updateGotoMenuItem();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Only the bound flag and the reference are reset; audioServiceBinding is left as it was.
		activity.audioServiceBound = false;
		activity.audioService = null;
	}
}
