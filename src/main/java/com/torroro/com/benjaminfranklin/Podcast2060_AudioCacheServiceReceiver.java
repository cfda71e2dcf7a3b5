/*
 * Reacts to audio cache broadcasts for the main Podcast2060 screen. Status changes and loads of
 * the cache file refresh its list. A download or cache hit for a playlist track with AUTOPLAY set
 * starts that track through the audio service. Deleting a playlist track's file shows a toast. The
 * receiver reads and writes the activity's playlist, audioService and cacheLoadTask fields
 * directly. A URI that is null, empty or not in the activity's playlist is ignored.
 */
package com.torroro.com.benjaminfranklin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast2060_AudioCacheServiceReceiver extends BroadcastReceiver {

    /**
     * The screen this receiver updates; its fields are read anew at each broadcast, so changes the
     * activity makes between broadcasts are seen.
     */
    final Podcast2060 activity;

    public Podcast2060_AudioCacheServiceReceiver(Podcast2060 podcast) {
        activity = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An action outside the matched set, including a null action, falls through every branch
        // and does nothing.
        String action = intent.getAction();
        if ("com.torroro.com.benjaminfranklin.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // The adapter may not be set yet; a null adapter just skips the refresh.
            BaseAdapter listAdapter = (BaseAdapter) activity
                    .getListAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        } else if ("com.torroro.com.benjaminfranklin.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.torroro.com.benjaminfranklin.AudioCache.broadcast.ALREADY_IN_CACHE"
                .equals(action)) {
            final String fromUri = intent
                    .getStringExtra("com.torroro.com.benjaminfranklin.extra.FROM_URI");

            if (fromUri != null && fromUri.length() > 0) {
                // The index stays -1 when the playlist is null, so that case skips autoplay just
                // like a URI missing from the playlist.
                int index = -1;
                final Playlist playlist = activity.playlist;
                if (playlist != null) {
                    index = playlist.indexOfUri(fromUri);
                }
                if (index != -1) {
                    // Check if the download was caused by the user selecting
                    // a file to play
                    boolean autoPlay = intent
                            .getBooleanExtra(
                                    "com.torroro.com.benjaminfranklin.extra.AUTOPLAY", false);
                    // AUTOPLAY defaults to false, so a finished download without it changes
                    // nothing here.
                    if (autoPlay) {
                        // Switch the service to the current playlist
                        if (activity.audioService != null) {
                            activity.audioService.setPlaylist(activity.playlist);
                            activity.audioService
                                    .setPlayerType(2);
                            activity.audioService.setAutoPlay(true);
                        }
                        // The track index is the playlist position found above; for example, a URI
                        // at position 3 sends TRACK_INDEX 3.
                        Intent serviceIntent = new Intent(
                                "com.torroro.com.benjaminfranklin.audio.action.PLAY");
                        serviceIntent.putExtra(
                                "com.torroro.com.benjaminfranklin.extra.TRACK_INDEX", index);
                        serviceIntent
                                .putExtra(
                                        "com.torroro.com.benjaminfranklin.extra.PLAYER_TYPE",
                                        2);
                        activity.startService(serviceIntent);

                        // Make sure we are bound to the service
                        // so we get the callbacks
                        activity.bindPlayerService();
                    }
                }
            }
        } else if ("com.torroro.com.benjaminfranklin.AudioCache.broadcast.DELETED".equals(action)) {
            final String fromUri = intent
                    .getStringExtra("com.torroro.com.benjaminfranklin.extra.FROM_URI");
            // The toast appears only for the file of a track in the current playlist; other
            // deletions pass silently.
            if (fromUri != null && fromUri.length() > 0 && activity.playlist != null) {
                int index = activity.playlist
                        .indexOfUri(fromUri);
                if (index != -1) {
                    Toast.makeText(
                            activity,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if ("com.torroro.com.benjaminfranklin.AudioCache.broadcast.LOADED".equals(action)) {
            String filename = intent
                    .getStringExtra("com.torroro.com.benjaminfranklin.extra.FILENAME");
            // Only the load of the file named by Podcast2060.CACHE_FILENAME matters; loads of
            // other cache files are ignored.
            if (filename != null
                    && filename.equals(Podcast2060.CACHE_FILENAME)) {
                // Each such broadcast creates a new task and replaces the one held in the
                // activity's field before running it.
                activity.cacheLoadTask = new CacheLoadTask(
                        activity);
                if (activity.cacheLoadTask != null) {
                    activity.cacheLoadTask.execute();
                }
                // The list is refreshed right after the task is started.
                BaseAdapter listAdapter = (BaseAdapter) activity
                        .getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        } else if ("com.torroro.com.benjaminfranklin.AudioCache.broadcast.CANCELLED".equals(action)) {

        } else if ("com.torroro.com.benjaminfranklin.AudioCache.broadcast.ERROR".equals(action)) {
            // Don't show error
        }
    }
}
