/*
 * Sends any download that a WebView starts to an external browser through BrowserLauncher,
 * ignoring the user agent, type and size. Subclasses only pass in their own screen as the context.
 */
package com.torroro.com.benjaminfranklin;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.webkit.DownloadListener;
import android.widget.Toast;

/**
 * Hands a download a website screen's page starts to the browser.
 */
class WebsiteDownloadClient implements DownloadListener
{
	private final Context context;
	
	WebsiteDownloadClient(Context context)
	{
		this.context = context;
	}
	
	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
	{
		try
		{
			BrowserLauncher.launch(context, url);
		}
		catch (ActivityNotFoundException e)
		{
			// When no app can open the url, a short toast is shown instead of letting the
			// exception escape.
			Toast.makeText(context, "Error loading URL", Toast.LENGTH_SHORT).show();
		}
	}
}
