package com.torroro.com.benjaminfranklin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*
 * Handles broadcasts from the playlist manager.
 */
public class Podcast2060_PlaylistManagerReceiver extends BroadcastReceiver {

    final Podcast2060 activity;

    public Podcast2060_PlaylistManagerReceiver(Podcast2060 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean checkSwap = false;
        String action = intent.getAction();

        if ("com.torroro.com.benjaminfranklin.Podcast2060.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
            if ((activity.audioService != null)
                    && ((activity.audioService.getPlaylist() == null || activity.audioService
                    .getPlaylist().isSamePlaylist(activity.playlist)))) {
                checkSwap = true;
            }

            // Repeat mode is reset, shuffle mode is kept
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaybackOrder shuffleMode = activity.getShuffleMode();

            // Get the new playlist from the playlist manager's broadcast
            final Playlist newPlaylist = intent
                    .getParcelableExtra("com.torroro.com.benjaminfranklin.PlaylistManager.extra.PLAYLIST");
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;

                // Restore the shuffle mode and repeat mode settings
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);

                // If the audio player service playlist matches
                // the old playlist, swap in the new playlist
                activity.swapServicePlaylist(activity.playlist);

                // Set up the list adapter
                activity.setupListAdapter(activity.getListView());

                // Save the playlist
                activity.savePlaylist();

                if (checkSwap) {
                    activity.audioService
                            .setPlaylist(activity.playlist);
                    activity.audioService
                            .setPlayerType(2);
                }

                activity.invalidateOptionsMenu();
            }
        } else if ("com.torroro.com.benjaminfranklin.Podcast2060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            activity.expandPlaylist();
        } else if ("com.torroro.com.benjaminfranklin.Podcast2060.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
            // See if the audio service is playing
            if ((activity.audioService != null)
                    && ((activity.audioService.getPlaylist() == null || activity.audioService
                    .getPlaylist().isSamePlaylist(activity.playlist)))) {
                checkSwap = true;
            }

            // Repeat mode is reset, shuffle mode is kept
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaybackOrder shuffleMode = activity.getShuffleMode();

            // Get the new playlist from the playlist manager's broadcast
            final Playlist newPlaylist = intent
                    .getParcelableExtra("com.torroro.com.benjaminfranklin.PlaylistManager.extra.PLAYLIST");
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;

                // Restore the shuffle mode and repeat mode settings
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);

                // If the audio player service playlist matches
                // the old playlist, swap in the new playlist
                activity.swapServicePlaylist(activity.playlist);

                // Set up the list adapter
                activity.setupListAdapter(activity.getListView());

                if (checkSwap) {
                    activity.audioService
                            .setPlaylist(activity.playlist);
                    activity.audioService
                            .setPlayerType(2);
                }

                activity.invalidateOptionsMenu();
            }

            // Hide the refresh progress
            activity.hideRefreshProgress();
        } else if ("com.torroro.com.benjaminfranklin.Podcast2060.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
            // Nothing to do
        } else if ("com.torroro.com.benjaminfranklin.Podcast2060.PlaylistManager.broadcast.ERROR"
                .equals(action)) {
            // Just pull out the error code
            final String errorString = intent
                    .getStringExtra("com.torroro.com.benjaminfranklin.PlaylistManager.extra.STATUS");
            if (errorString != null) {
                PlaylistStatus errorCode = PlaylistStatus
                        .valueOf(errorString);
                switch (errorCode) {
                    case ERROR_EXPANDING:
                        // Hide the refresh progress
                        activity.hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
