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
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
