package com.torroro.com.benjaminfranklin;

import android.widget.SeekBar;

final class SeekChangeListener implements SeekBar.OnSeekBarChangeListener {
	final Podcast2060_Episode activity;
	
	SeekChangeListener(final Podcast2060_Episode inActivity) {
		this.activity = inActivity;
	}
	
	/**
	 * A drag by the user seeks the player when it plays the shown track and shows the new time.
	 * Otherwise only the bar and the time move; startPlayback starts from the bar's position.
	 */
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			AudioService service = activity.audioService;
			if (service != null && service.isPlaying() && activity.playlist != null
					&& activity.playlist.isSamePlaylist(service.getPlaylist())
					&& service.getTrackIndex() == activity.trackIndex) {
				service.seekTo(progress);
			}
			activity.setCurrentTimeText(DurationFormatter.formatMillis(progress));
		}
	}
	
	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}
	
	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
