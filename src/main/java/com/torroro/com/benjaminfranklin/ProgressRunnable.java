package com.torroro.com.benjaminfranklin;

/**
 * While the player plays the shown track, its position goes to the seek bar and the time text.
 */
final class ProgressRunnable implements Runnable {
	final Podcast2060_Episode activity;
	
	ProgressRunnable(final Podcast2060_Episode inActivity) {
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
