// Stand-in for the AdMob SDK's ad listener: the one answer a network with no ad to serve gives.
package com.google.ads;

public interface AdListener {
	void onFailedToReceiveAd(AdView ad);
}
