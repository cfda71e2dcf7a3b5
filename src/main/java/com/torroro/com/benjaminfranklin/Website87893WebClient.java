package com.torroro.com.benjaminfranklin;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Loads links in Website87893's own WebView and shows the refresh indicator while a page loads.
 */
final class Website87893WebClient extends WebViewClient
{
	private final Website87893 activity;
	
	Website87893WebClient(Website87893 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		view.loadUrl(url);
		return true;
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		activity.isLoading = true;
		// Before the options menu exists, onCreateOptionsMenu shows the indicator from this flag.
		activity.refreshRequested = true;
		activity.showRefreshIndicator();
	}
	
	@Override
	public void onPageFinished(WebView view, String url)
	{
		activity.isLoading = false;
		activity.refreshRequested = false;
		activity.hideRefreshIndicator();
	}
}
