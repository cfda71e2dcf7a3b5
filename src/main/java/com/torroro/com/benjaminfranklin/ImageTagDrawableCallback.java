package com.torroro.com.benjaminfranklin;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.lang.ref.SoftReference;

/**
 * Callback to set an ImageView's image, but only if its tag 
 *  is still the same as when the callback was constructed. 
 */
public final class ImageTagDrawableCallback implements DrawableCallback {
	/**
	 * Soft rather than strong, so a pending load does not keep the view in memory.
	 */
	private final SoftReference imageViewRef;
	private final int tag;
	
	/**
	 * Construct a DrawableCallback that is valid only for the given ImageView and 
	 * for the specified image tag.
	 * @param view the ImageView.
	 */
	public ImageTagDrawableCallback(final ImageView view, final int inTag) {
		imageViewRef = new SoftReference(view);
		tag = inTag;
	}

	@Override
	public final void onDrawableLoaded(final Drawable image) {
		final ImageView imageView = (ImageView)imageViewRef.get();
    	if (imageView != null) {
        	final Object viewTag = imageView.getTag();
        	// The view may have been given another icon's tag meanwhile; the image is applied only
        	// if the tag is still this Integer, otherwise dropped.
        	if (viewTag != null
        			&& viewTag instanceof Integer
        			&& ((Integer)viewTag).intValue() == this.tag) {
        		imageView.setImageDrawable(image);
        		//clear the tag to indicate that we stopped waiting for the image to load.
        		imageView.setTag(null);
    		}
    	}
	}
}
