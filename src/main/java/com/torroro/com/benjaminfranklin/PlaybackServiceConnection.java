/*
 * Syncs the activity with the playback service once it is bound. On connect it stores the service,
 * refreshes the controls and the progress text, and shows the play button when playback is paused.
 * It then reconciles playlists. A non-empty service playlist that differs from the activity's
 * replaces the activity's playlist and the list adapter's. An empty or missing service playlist is
 * replaced by the activity's own. Either replacement rewinds to the first track.
 */
package com.torroro.com.benjaminfranklin;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection implements ServiceConnection {
	final Audio18840 activity;
	
    PlaybackServiceConnection (final Audio18840 inActivity) {
		this.activity = inActivity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder bind) {
        activity.audioService = (AudioService) ((ServiceBinder)bind).getService();
        activity.serviceBound = true;
        activity.updateControls();
	    if (activity.audioService.getPlayerState() == PlayerState.Paused) {
	    	activity.showPlayButton();
	    }
	    
      if (activity.currentPlaylist != null && activity.audioService != null) {
          //Compare the playlist held by the service with the one this activity holds.
          Playlist existingPlaylist = activity.audioService.getPlaylist();
          if (existingPlaylist != null
          		&& existingPlaylist.size() != 0) {
              // Matching playlists leave the service's track index alone, so playback continues
              // where it was.
              if (activity.currentPlaylist
                      .differsFrom(existingPlaylist)) {
                  //Take over the playlist of the service and show it in the list.
                  activity.currentPlaylist = existingPlaylist;
                  activity.audioService.setTrackIndex(0);
                  activity.audioService.setLogTag(Audio18840.TAG);
                  // If no adapter is set yet, only the activity's field takes the service's
                  // playlist.
                  TracklistAdapter tracklistAdapter = (TracklistAdapter)activity.getListAdapter();
                  if (tracklistAdapter != null) {
                      tracklistAdapter
                              .setPlaylist(existingPlaylist);
                  }
              }
          } else {
        	  //The service has no tracks yet, so it gets our playlist.
              activity.audioService.setPlaylist(activity.currentPlaylist);
              // For example, a service holding zero tracks receives the activity's list and starts
              // at index 0.
              activity.audioService.setTrackIndex(0);
              activity.audioService.setLogTag(Audio18840.TAG);
          }
      }
      activity.updateProgressText();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
        // audioService still points at the old service, so code that needs the binding state must
        // test serviceBound rather than null.
        activity.serviceBound = false;
	}
}
