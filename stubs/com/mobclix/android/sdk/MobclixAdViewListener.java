// Stand-in for the Mobclix SDK's ad view listener. onFailedLoad is the SDK's name for the failed
// load; the members the app leaves empty keep the short names it gives them.
package com.mobclix.android.sdk;

public interface MobclixAdViewListener {
	void a();

	void onFailedLoad();

	boolean c();

	void d();

	void e();

	String f();

	String g();
}
