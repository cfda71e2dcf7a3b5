// Stand-in for the Mobclix SDK's ad view listener, with the library's own member names.
package com.mobclix.android.sdk;

public interface MobclixAdViewListener {
	void a();

	void b();

	boolean c();

	void d();

	void e();

	String f();

	String g();
}
