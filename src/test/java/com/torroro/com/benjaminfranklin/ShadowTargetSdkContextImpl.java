package com.torroro.com.benjaminfranklin;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Android refuses a service intent that names no service only for apps that target Lollipop or
 * later; Robolectric refuses it always. This keeps Android's rule, so the app's implicit service
 * intents work as they do on a device for its target SDK.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowTargetSdkContextImpl extends ShadowContextImpl {
	@Implementation
	@Override
	protected void validateServiceIntent(Intent service) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(service);
		}
	}
}
