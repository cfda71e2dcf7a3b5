/*
 * Shows a web page in a WebView inside an ActionBarSherlock activity and adds an ad view below it
 * when one can be created. onCreate chooses and applies the action bar theme and sets up the
 * WebView for JavaScript, DOM storage, plugins and zoom. It then restores page history from the
 * saved bundle, or loads the URL in the Website87893_webview_content string. The Back key steps
 * through WebView history, and the refresh item reloads the page. onPause and onResume pause or
 * resume the WebView through reflection and stop or start cookie syncing.
 */
package com.torroro.com.benjaminfranklin;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.lang.reflect.InvocationTargetException;

public class Website87893 extends SherlockActivity
{
	/**
	 * Stays -1 until onCreate asks ActionBarHelper for the theme. onStart then reapplies the same
	 * index each time the activity becomes visible.
	 */
	int themeIndex = -1;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, so both indicator methods do nothing
	 * before the menu exists.
	 */
	private MenuItem refreshItem;
	protected final void showRefreshIndicator()
	{
		if(refreshItem != null)
		{
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
		}
	}
	protected final void hideRefreshIndicator()
	{
		if(refreshItem != null)
		{
			refreshItem.setActionView(null);
		}
	}
	WebView webView;
	private int menuState = -1;
	private boolean showContentLayout = true;
    @SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set first, because the findViewById calls for webView1 and
        // contentLayout below search this content view.
        setContentView(R.layout.website87893);
        
        Analytics.init(this);
        
        if(themeIndex == -1)
        {
			// Checking for a custom theme option
			themeIndex = ActionBarHelper.getThemeIndex(this);
		}
        
		com.actionbarsherlock.app.ActionBar sherlockActionBar = getSupportActionBar();
		if(sherlockActionBar != null)
		{
			ActionBarHelper.setHomeEnabled(sherlockActionBar, false);
			ActionBarHelper.applyTheme(sherlockActionBar, themeIndex);
		}
        
        CookieSyncManager.createInstance(this);
        
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new Website87893WebClient(this));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		// API level 7 and earlier offer only the boolean setPluginsEnabled. Later levels enable
		// plugins through PluginState.ON.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginsEnabled(true);
		} else
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setDownloadListener(new Website87893DownloadClient(this));
		
		// A recreated activity, for example after rotation, gets back its history from the bundle
		// filled by onSaveInstanceState instead of reloading the start URL.
		if(savedInstanceState != null)
		{
			webView.restoreState(savedInstanceState);
		}
		else
		{
			webView.loadUrl(getString(R.string.Website87893_webview_content));
		}
		
		if(showContentLayout)
		{
			// Verifying that the activity has been configured to use ads
			View adView = AdConfig.createAdView(getLayoutInflater());
			// The ad view is added to the layout whenever it exists, but an ad is requested only
			// when AdConfig reports that ads are enabled for this context.
			if(adView != null)
			{
				LinearLayout wrapperLayout = (LinearLayout) findViewById(R.id.contentLayout);
				if(wrapperLayout != null)
				{
					// Adding ad view to the layout
					wrapperLayout.addView(adView);
					// Verifying if we should request an ad view
					if(AdConfig.isAdEnabled(this) )
					{
						AdConfig.attachAd(adView, AdConfig.getAdSize());
					}
				}
			}
		}
    }
    /**
     * Checked when the menu is built, so a refresh requested before the menu existed still shows
     * the progress indicator.
     */
    boolean refreshRequested = false;
    boolean isLoading = false;
    protected Dialog onCreateDialog(int id)
	{
    	Dialog dialog = null;

    	switch (id)
    	{
    	case 0:
    		dialog = DialogFactory.createDialog(this);
    		break;
    	default:
    		dialog = super.onCreateDialog(id);
    	}

    	return dialog;
	}
	
	public boolean onCreateOptionsMenu(Menu menu)
	{
		com.actionbarsherlock.view.MenuInflater sherlockInflater = getSupportMenuInflater();
		sherlockInflater.inflate(R.menu.webview_options_menu, menu);
		
		ActionBarHelper.addCommonMenuItems(sherlockInflater, menu);
		
		refreshItem = menu.findItem(R.id.refresh);
		if(refreshRequested)
		{
			showRefreshIndicator();
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;
		
		// With history available, Back goes to the previous page and is consumed. With no history,
		// or for any other key, the default activity handling applies.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
		{
			webView.goBack();
			handled = true;
		}
		else
		{
		    handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		
		switch (item.getItemId())
		{
			case R.id.refresh:
			{
				if(webView != null)
				{
					webView.reload();
				}
			}
			break;
			default:
			{
				handled = ActionBarHelper.handleOptionsItem(this, item);
				if(!handled)
				{
					handled = super.onOptionsItemSelected(item);
				}
			}
			break;
		}
		
		return handled;
	}
	
	// Calls a no-argument WebView method by name through reflection
	private void invokeWebViewMethod(String methodName)
	{
		// A missing method or an access or invocation error is swallowed, so the lifecycle
		// callback still goes on to its cookie sync step.
		if(webView != null)
		{
			try
			{
				WebView.class.getMethod(methodName).invoke(webView);
			}
			catch (NoSuchMethodException e)
			{
			}
			catch (IllegalAccessException e)
			{
			}
			catch (InvocationTargetException e)
			{
			}
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		invokeWebViewMethod("onPause");
		
		CookieSyncManager.getInstance().stopSync();
	}
	
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case 0:
			DialogFactory.prepareDialog(dialog);
			break;
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		invokeWebViewMethod("onResume");
		
		CookieSyncManager.getInstance().startSync();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stores the WebView's back-forward list in the same bundle that onCreate passes to
		// restoreState.
		webView.saveState(outState);
	}
    
	@Override
	protected void onStart()
	{
		super.onStart();
		
		ActivityTracker.onStart(this);
		ActionBarHelper.applyTheme(getSupportActionBar(), themeIndex);
		Analytics.trackScreen(this, "Website");
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		Analytics.close(this);
	}
}
