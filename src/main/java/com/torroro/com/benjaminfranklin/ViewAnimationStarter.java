package com.torroro.com.benjaminfranklin;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * Convenience runnable for starting an animation on a view, unless the view is gone.
 */
final class ViewAnimationStarter implements Runnable {
	/**
	 * Weak, so a posted runnable does not keep a detached view alive.
	 */
	private final WeakReference viewRef;
	private final Animation animation;
	
	public ViewAnimationStarter(final View inView, final Animation inAnimation) {
		viewRef = new WeakReference(inView);
		animation = inAnimation;
	}
	
    /**
     * Does nothing if the view was collected, the animation is null, or the view is gone.
     */
    @Override
    public final void run() {
        final View view = (View)viewRef.get();
        final Animation anim = this.animation;
        if (view != null && anim != null) {
        	if (view.getVisibility() == View.GONE) {
        		//Don't bother trying to animate a gone view.
        		return;
        	}
            view.startAnimation(anim);
        }
    }
}
