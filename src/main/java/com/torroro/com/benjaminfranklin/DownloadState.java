package com.torroro.com.benjaminfranklin;

import android.content.Context;

/**
 * Status of a cached or downloading audio item, as the cache stores it and the screens show it.
 */
public enum DownloadState {
	NONE(R.string.download_state_none),
	READY(R.string.download_state_ready),
	QUEUED(R.string.download_state_queued),
	DOWNLOADING(R.string.download_state_downloading),
	DOWNLOADED(R.string.download_state_downloaded),
	STREAMING(R.string.download_state_streaming),
	PLAYING(R.string.download_state_playing),
	PAUSED(R.string.download_state_paused),
	STOPPED(R.string.download_state_stopped),
	CANCELLED(R.string.download_state_cancelled),
	ERROR(R.string.download_state_error);

	private final int labelId;

	DownloadState(int labelId) {
		this.labelId = labelId;
	}

	public String getLabel(Context context) {
		return context.getString(labelId);
	}
}
