package com.torroro.com.benjaminfranklin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.google.ads.AdRequest;
import com.mobclix.android.sdk.MobclixAdView;

/**
 * The ad area the screens show: a Mobclix ad view with the house ad hidden behind it (ad_layout),
 * or an AdMob ad view (ad_layout_admob) for the episode screen.
 */
public final class AdConfig
{
	private AdConfig()
	{
	}
	
	public static View createAdView(LayoutInflater inflater)
	{
		return inflater.inflate(R.layout.ad_layout, null);
	}
	
	public static boolean isAdEnabled(Context context)
	{
		return context.getResources().getBoolean(R.bool.ads_enabled);
	}
	
	/** The banner height the ad area asks for, in dp. */
	public static int getAdSize()
	{
		return 50;
	}
	
	/**
	 * Asks Mobclix for an ad of the given height in the ad view of the layout. When no ad comes,
	 * MobclixAdFallbackListener shows the house ad instead.
	 */
	public static void attachAd(View adLayout, int adSize)
	{
		MobclixAdView adView = (MobclixAdView) adLayout.findViewById(R.id.adView);
		if(adView != null)
		{
			float density = adLayout.getResources().getDisplayMetrics().density;
			adView.setMinimumHeight((int)(adSize * density + 0.5f));
			adView.addMobclixAdViewListener(new MobclixAdFallbackListener(adLayout));
			adView.getAd();
		}
	}
	
	public static int getAdLayout()
	{
		return R.layout.ad_layout_admob;
	}
	
	public static AdRequest createAdRequest()
	{
		return new AdRequest();
	}
}
