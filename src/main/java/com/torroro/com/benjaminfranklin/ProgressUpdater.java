/*
 * Reposts itself through the seek bar, so one post keeps a one-second chain going until the
 * service stops playing or the service or seek bar is missing.
 */
package com.torroro.com.benjaminfranklin;

// Time updater
  // Updates the seek bar and the time every second while
  // the player is playing
final class ProgressUpdater implements Runnable {
    final Audio18840 activity; 
    
	ProgressUpdater(final Audio18840 inActivity) {
		this.activity = inActivity;
	}

      @Override
      public final void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null)
            {
              int pos = activity.audioService.getPosition();
              // A position of -1 is not formatted; the text shows 0:00 while the bar still
              // receives -1.
              if (pos != -1)
              {
                	activity.seekBar.setProgress(pos);
                	activity.setCurrentTimeText(DurationFormatter.formatMillis(pos));
              } 
              else
              {
              	activity.seekBar.setProgress(pos);
            	activity.setCurrentTimeText("0:00");
              }
              if (activity.audioService.isPlaying()) {
                // Posts activity.progressUpdater rather than this, so the updater the activity
                // currently holds carries the chain on.
                activity.seekBar.postDelayed(activity.progressUpdater, 1000);
              }
            }
        }
      }
}
