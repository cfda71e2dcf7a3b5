package com.torroro.com.benjaminfranklin;

/**
 * The progress timer's tick: while the player plays the shown track, its position goes to the
 * seek bar and the time text.
 */
final class TimerCallback implements Runnable {
	final Podcast2060_Episode activity;
	
	TimerCallback(final Podcast2060_Episode inActivity) {
		this.activity = inActivity;
	}

	@Override
	public final void run() {
		AudioService service = activity.audioService;
		if (service != null && service.isPlaying() && activity.playlist != null
				&& activity.playlist.isSamePlaylist(service.getPlaylist())
				&& service.getTrackIndex() == activity.trackIndex
				&& activity.getSeekBar() != null) {
			int pos = service.getPosition();
			activity.seekBar.setProgress(pos);
			activity.setCurrentTimeText(DurationFormatter.formatMillis(pos));
		}
	}
}
