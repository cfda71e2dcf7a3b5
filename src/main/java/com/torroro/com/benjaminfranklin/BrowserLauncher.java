package com.torroro.com.benjaminfranklin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a URL in the browser. Throws ActivityNotFoundException when no browser is there.
 */
public final class BrowserLauncher {
	private BrowserLauncher() {
	}

	public static void launch(final Context context, final String url) {
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof android.app.Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
