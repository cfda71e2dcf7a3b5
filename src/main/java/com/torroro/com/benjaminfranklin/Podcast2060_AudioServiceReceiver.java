/*
 * Applies audio service broadcasts to the main screen, but only while the activity reports that it
 * is playing its playlist; at any other time every broadcast is dropped. State changes refresh the
 * list, position changes move the seek bar and time text, and errors that carry a message become
 * the status text.
 */
package com.torroro.com.benjaminfranklin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

/*
 * Handle broadcasts from the audio service.
 */
public class Podcast2060_AudioServiceReceiver extends BroadcastReceiver {

    final Podcast2060 activity;

    public Podcast2060_AudioServiceReceiver(Podcast2060 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // This is checked once before the action is tested, so the gate covers every branch.
        final boolean playing = activity.isPlayingPlaylist();
        if (playing) {
            if ("com.torroro.com.benjaminfranklin.broadcast.STATE_CHANGED".equals(action)) {
                final BaseAdapter listAdapter = (BaseAdapter) activity
                        .getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("com.torroro.com.benjaminfranklin.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // Update the user
                if (activity.seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0, which moves the bar and the time
                    // text back to the start.
                    int position = intent.getIntExtra(
                            "com.torroro.com.benjaminfranklin.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);

                    String duration = DurationFormatter
                            .formatMillis(position);
                    // The time view is looked up on first use and kept in the activity field; if
                    // the layout has no time_current view it stays null and only the seek bar
                    // moves.
                    if (activity.timeView == null) {
                        activity.timeView = (TextView) activity.findViewById(R.id.time_current);
                    }
                    if (activity.timeView != null) {
                        activity.timeView.setText(duration);
                    }
                }
            } else if ("com.torroro.com.benjaminfranklin.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {

            } else if ("com.torroro.com.benjaminfranklin.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.torroro.com.benjaminfranklin.broadcast.ERROR".equals(action)) {
                final String error = intent
                        .getStringExtra("com.torroro.com.benjaminfranklin.extra.ERROR_MESSAGE");
                // An ERROR broadcast without a message leaves the status text as it was.
                if (error != null) {
                    activity.setStatusText(error);
                }
            }
        }
    }
}
