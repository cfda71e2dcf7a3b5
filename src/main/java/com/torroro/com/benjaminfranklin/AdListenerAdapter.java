package com.torroro.com.benjaminfranklin;

import android.view.View;

import com.google.ads.AdListener;
import com.google.ads.AdView;

/**
 * Hides the ad area (the view with the given id under the given view) when AdMob has no ad for it.
 */
public final class AdListenerAdapter implements AdListener
{
	private final View adParent;
	private final int adAreaId;
	
	public AdListenerAdapter(View adParent, int adAreaId)
	{
		this.adParent = adParent;
		this.adAreaId = adAreaId;
	}
	
	@Override
	public void onFailedToReceiveAd(AdView ad)
	{
		View adArea = adParent.findViewById(adAreaId);
		if(adArea != null)
		{
			adArea.setVisibility(View.GONE);
		}
	}
}
