package com.torroro.com.benjaminfranklin;

/**
 * Shows the player's position on the seek bar and in the time text, and runs again a second
 * later while the player plays.
 */
final class ProgressRunnable implements Runnable {
	final Podcast2060_Episode activity;
	
	ProgressRunnable(final Podcast2060_Episode inActivity) {
		this.activity = inActivity;
	}

	@Override
	public final void run() {
		if (activity.audioService != null && activity.getSeekBar() != null) {
			int pos = activity.audioService.getPosition();
			if (pos > 0) {
				activity.seekBar.setProgress(pos);
				activity.setCurrentTimeText(DurationFormatter.formatMillis(pos));
			}
			// One pending run at a time, however often syncPlaybackUi posts this.
			activity.seekBar.removeCallbacks(this);
			if (activity.audioService.isPlaying()) {
				activity.seekBar.postDelayed(this, 1000);
			}
		}
	}
}
