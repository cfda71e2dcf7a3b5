/*
 * Feeds the episode list from a Playlist, using the platform's two-line row layout. The playlist
 * and the cache service may each be swapped in or arrive later, and each setter calls
 * notifyDataSetChanged so the rows redraw. The second line is built from parts joined by two
 * spaces, and a part is left out when its data is missing.
 */
package com.torroro.com.benjaminfranklin;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Date;

/**
 * A row per episode of the playlist: its title (the current track marked), then its date, its
 * duration and its download/playback status from the cache service.
 */
final class EpisodeListAdapter extends BaseAdapter {
	private final Podcast2060 activity;
	private Playlist playlist;
	private AudioCacheService audioCacheService;

	EpisodeListAdapter(final Podcast2060 inActivity, final Playlist inPlaylist,
			final AudioCacheService inCacheService) {
		this.activity = inActivity;
		this.playlist = inPlaylist;
		this.audioCacheService = inCacheService;
	}

	final void setPlaylist(final Playlist inPlaylist) {
		this.playlist = inPlaylist;
		notifyDataSetChanged();
	}

	final void setAudioCacheService(final AudioCacheService inCacheService) {
		this.audioCacheService = inCacheService;
		notifyDataSetChanged();
	}

	@Override
	public final int getCount() {
		// A null playlist gives an empty list, so getView is never asked for a row while there is
		// none.
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public final Object getItem(final int position) {
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	@Override
	public final long getItemId(final int position) {
		// Ids are positions, so an id does not stay with its episode when the playlist changes.
		return position;
	}

	@Override
	public final View getView(final int position, View view, final ViewGroup parent) {
		// Only a new row is inflated; a recycled row is reused, and both of its text views are
		// overwritten below.
		if (view == null) {
			view = LayoutInflater.from(activity).inflate(
					android.R.layout.simple_list_item_2, parent, false);
		}
		final AudioItem item = playlist.getItem(position);

		String title = item.getTitle();
		if (title == null || title.length() == 0) {
			title = activity.getString(R.string.no_title);
		}
		if (playlist.isCurrentTrack(position)) {
			title = "\u25B6 " + title;
		}
		((TextView) view.findViewById(android.R.id.text1)).setText(title);

		String details = "";
		final String pubDate = item.getPubDate();
		if (pubDate != null && pubDate.length() > 0) {
			final Date date = DateParser.parse(pubDate);
			// A date that DateParser can't read is shown as the raw pubDate text instead of being
			// dropped.
			details = (date != null) ? DateUtils.formatDateTime(activity, date.getTime(),
					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : pubDate;
		}
		if (item.getDuration() > 0) {
			// The duration is given in seconds, e.g. 3725 shows as "1:02:05".
			details += "  " + DurationFormatter.formatSeconds(item.getDuration());
		}
		if (audioCacheService != null) {
			// The status appears only once the cache service has been set, after its connection.
			details += "  " + audioCacheService.getStatus(item.getUri()).getLabel(activity);
		}
		((TextView) view.findViewById(android.R.id.text2)).setText(details.trim());

		return view;
	}
}
