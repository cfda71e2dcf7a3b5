// Stand-in for the Mobclix SDK's ad view: the network has no ad to serve, so asking for one reports
// the failed load (onFailedLoad()) to each listener.
package com.mobclix.android.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MobclixAdView extends View {
	private final List<MobclixAdViewListener> listeners = new ArrayList<MobclixAdViewListener>();

	public MobclixAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addMobclixAdViewListener(MobclixAdViewListener listener) {
		listeners.add(listener);
	}

	public void getAd() {
		for (MobclixAdViewListener listener : listeners) {
			listener.onFailedLoad();
		}
	}
}
