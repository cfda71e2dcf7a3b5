/*
 * Backs a list with one row per playlist track. The count and items come from the playlist, rows
 * are inflated once and then reused, and each row shows the track title with a now-playing mark
 * only on the playlist's current track. setPlaylist swaps the playlist and triggers a redraw.
 */
package com.torroro.com.benjaminfranklin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/*
 * A row per track of the playlist: its title, and a mark on the current one.
 */
final class TracklistAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private Playlist playlist;

    TracklistAdapter(final Context context, final Playlist inPlaylist) {
        inflater = LayoutInflater.from(context);
        playlist = inPlaylist;
    }

    /**
     * notifyDataSetChanged makes the list rebuild its rows for the new playlist, which may be
     * null.
     */
    final void setPlaylist(final Playlist inPlaylist) {
        playlist = inPlaylist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // With no playlist the list is empty, so getView is never asked for a row.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The row's position doubles as its id, so ids change when the playlist changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is filled again in place, so every field below must be set on every call
        // or old values would remain.
        View row = (convertView != null) ? convertView
                : inflater.inflate(R.layout.audio18840_track, parent, false);
        AudioItem item = playlist.getItem(position);
        ((TextView) row.findViewById(R.id.track_title)).setText(item.getTitle());
        // INVISIBLE rather than GONE keeps the mark's space, so titles stay aligned.
        row.findViewById(R.id.now_playing).setVisibility(
                playlist.isCurrentTrack(position) ? View.VISIBLE : View.INVISIBLE);
        return row;
    }
}
