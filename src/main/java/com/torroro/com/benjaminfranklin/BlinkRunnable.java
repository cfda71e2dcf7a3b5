/*
 * Each run flips the activity's blink view between visible and invisible, toggling the shared
 * blinkVisible flag so successive runs alternate.
 */
package com.torroro.com.benjaminfranklin;

import android.view.View;

final class BlinkRunnable implements Runnable {
	final Audio18840 activity;
	
	BlinkRunnable(final Audio18840 inActivity) {
		this.activity = inActivity;
	}

    @Override
    public final void run() {
        // Without a blink view the flag stays as it is, so blinking resumes in the same phase.
        if (activity.blinkView != null) {
            if (activity.blinkVisible) {
                activity.blinkView.setVisibility(View.VISIBLE);
            } else {
                activity.blinkView.setVisibility(View.INVISIBLE);
            }
            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}
