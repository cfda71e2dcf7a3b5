/*
 * Swaps a Mobclix banner for a local fallback ad when the banner fails to load. It hides the
 * banner, shows the fallback view from the same root, and makes a tap on that view open a fixed
 * web page in a browser. The root is held weakly, so once it has been collected, a failed load
 * changes nothing.
 */
package com.torroro.com.benjaminfranklin;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.mobclix.android.sdk.MobclixAdViewListener;

import java.lang.ref.WeakReference;

public final class MobclixAdFallbackListener implements View.OnClickListener, MobclixAdViewListener {
    final WeakReference rootRef;
    final int andromoAdId = R.id.andromo_ad;
    final int adViewId = R.id.adView;
    
    /**
     * Held weakly so the listener does not keep the view hierarchy reachable.
     */
    public MobclixAdFallbackListener(View root) {
        rootRef = new WeakReference(root);
    }
    
    @Override
	public final void a() {}

	@Override
	public final void onFailedLoad() {
		//Hide the Mobclix ad, then show the andromo ad hidden behind it and hook it up to onClick event.
        if (rootRef != null) {
            View root = (View)rootRef.get();
            if (root != null) {
                View vMobclixAd = root.findViewById(adViewId);
                if (vMobclixAd != null) {
                    // GONE rather than INVISIBLE frees the banner's layout space for the fallback
                    // view.
                    vMobclixAd.setVisibility(View.GONE);
                }
                View vAndromoAd = root.findViewById(andromoAdId);
                if (vAndromoAd != null) {
                	vAndromoAd.setVisibility(View.VISIBLE);
                    // This listener also handles the tap, through onClick below.
                    vAndromoAd.setOnClickListener(this);
                }
            }
        }
	}

	@Override
	public final boolean c() {
		return false;
	}

	@Override
	public final void d() {}

	@Override
	public final String f() {
		return null;
	}

	@Override
	public final void e() {}

	@Override
	public final String g() {
		return null;
	}

    @Override
    public final void onClick(View v) {
        Context context = v.getContext();
        if (context != null) {
            try {
                BrowserLauncher.launch(context, "http://www.andromo.com");
            } catch (ActivityNotFoundException e) {
                // If no activity can open the page, a short toast is shown and the exception goes
                // no further.
                Toast.makeText(context, "Error loading URL", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
