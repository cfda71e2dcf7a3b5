package com.torroro.com.benjaminfranklin;

import android.widget.SeekBar;

final class SeekBarChangeHandler implements SeekBar.OnSeekBarChangeListener {
	final Audio18840 activity;
	
    SeekBarChangeHandler (final Audio18840 inActivity) {
		this.activity = inActivity;
	}
	
    /**
     * When progress is changed by the user, seek and show the new position.
     * @param seekBar the SeekBar
     * @param progress the tracking progress
     * @param fromUser whether progress was changed by the user
     */
    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        // Only user drags act; progress set from code, as ProgressUpdater does, does not trigger a
        // seek.
        if (fromUser && activity.audioService != null) {
            // seek to the new seekbar position if playing music 
            if (activity.isPlaying())
                activity.audioService.seekTo(progress);
            // Progress is in milliseconds; while not playing only the time text moves.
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
