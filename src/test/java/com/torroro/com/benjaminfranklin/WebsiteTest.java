/*
 * Robolectric tests for the two website screens that Launcher rows 2 and 3 open. fromLauncher
 * clicks a row in a set-up Launcher, checks that the started intent targets the expected screen,
 * and hands back that intent's uncreated controller. Tests of what both screens share use row 2
 * through opened(). They drive the WebView's client and download listener through its shadow, then
 * check loaded URLs, reload and go-back counts, started intents and toasts.
 */
package com.torroro.com.benjaminfranklin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The website screens, opened from their launcher rows. The two are the same code but for their
 * page, layout and web client: the tests that go through those run for both.
 */
@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
	/**
	 * Used as the link followed inside the page and as the download URL; only its exact value is
	 * compared.
	 */
	private static final String LINK = "http://127.0.0.1:8088/link.html";

	/** The screen as the launcher's row starts it, not yet created. */
	private static ActivityController<? extends Activity> fromLauncher(int row, Class<? extends Activity> screen) {
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		// The row index is passed as both position and id, so the click reaches the launcher's
		// item handler for that row.
		launcher.getListView().performItemClick(null, row, row);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		// Fails early if the row order no longer matches the screen under test.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent);
	}

	/** Website87893, for the tests of what the two screens share. */
	private static Activity opened() {
		return fromLauncher(2, Website87893.class).setup().get();
	}

	private static WebView webView(Activity activity) {
		return activity.findViewById(R.id.webView1);
	}

	@Test
	public void eachOpensItsPageAndEndsShowingTheHouseAd() {
		opensItsPageAndEndsShowingTheHouseAd(2, Website87893.class, R.string.Website87893_webview_content);
		opensItsPageAndEndsShowingTheHouseAd(3, Website91726.class, R.string.Website91726_webview_content);
	}

	/**
	 * pageUrl is the string resource holding the screen's start URL, which must be the last URL
	 * its WebView loaded.
	 */
	private static void opensItsPageAndEndsShowingTheHouseAd(int row, Class<? extends Activity> screen, int pageUrl) {
		Activity activity = fromLauncher(row, screen).setup().get();
		assertEquals(activity.getString(pageUrl), shadowOf(webView(activity)).getLastLoadedUrl());
		LinearLayout content = activity.findViewById(R.id.contentLayout);
		// The ad area is taken as the content layout's last child; the network ad must be hidden
		// and the house ad shown in its place.
		View adArea = content.getChildAt(content.getChildCount() - 1);
		assertEquals(View.GONE, adArea.findViewById(R.id.adView).getVisibility());
		assertEquals(View.VISIBLE, adArea.findViewById(R.id.andromo_ad).getVisibility());
	}

	@Test
	public void eachShowsTheIndicatorWhilePagesLoadAndRefreshReloads() {
		indicatorShowsWhilePagesLoadAndRefreshReloads(2, Website87893.class);
		indicatorShowsWhilePagesLoadAndRefreshReloads(3, Website91726.class);
	}

	private static void indicatorShowsWhilePagesLoadAndRefreshReloads(int row, Class<? extends Activity> screen) {
		// Only created, so the web client is attached while the options menu does not yet exist.
		ActivityController<? extends Activity> controller = fromLauncher(row, screen).create();
		Activity activity = controller.get();
		WebView web = webView(activity);
		WebViewClient client = shadowOf(web).getWebViewClient();
		String url = shadowOf(web).getLastLoadedUrl();
		// The first page starts before the options menu exists.
		client.onPageStarted(web, url, null);
		// Bringing the screen to visible builds the options menu, where the indicator is then
		// expected.
		controller.start().postCreate(null).resume().visible();
		assertNotNull(activity.findViewById(R.id.refresh_progress));
		client.onPageFinished(web, url);
		assertNull(activity.findViewById(R.id.refresh_progress));

		// clickMenuItem returns true only if the screen handled the refresh item.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
		assertEquals(1, shadowOf(web).getReloadInvocations());
		client.onPageStarted(web, url, null);
		assertNotNull(activity.findViewById(R.id.refresh_progress));
		client.onPageFinished(web, url);
		assertNull(activity.findViewById(R.id.refresh_progress));
	}

	@Test
	public void backGoesBackThroughLinksThenCloses() {
		Activity activity = opened();
		WebView web = webView(activity);
		// A true return means the screen loads the link in its own WebView rather than leaving it
		// to the default handling.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, LINK));
		assertEquals(LINK, shadowOf(web).getLastLoadedUrl());

		// The WebView's history as it records the start page and the link.
		shadowOf(web).pushEntryToHistory(activity.getString(R.string.Website87893_webview_content));
		shadowOf(web).pushEntryToHistory(LINK);
		// With two history entries, the first back press must step the WebView back once and leave
		// the screen open.
		pressBack(activity);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(activity.isFinishing());
		// The count staying at 1 shows the second press closed the screen instead of going back
		// again.
		pressBack(activity);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertTrue(activity.isFinishing());
	}

	private static void pressBack(Activity activity) {
		// A full press, down then up, as a device key delivers it.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void pageDownloadOpensTheBrowser() {
		Activity activity = opened();
		shadowOf(webView(activity)).getDownloadListener()
				.onDownloadStart(LINK, "agent", "attachment", "audio/mpeg", 10);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse(LINK), browser.getData());
	}

	@Test
	public void tappingTheHouseAdOpensTheBrowser() {
		Activity activity = opened();
		assertTrue(activity.findViewById(R.id.andromo_ad).performClick());
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The house ad's target is only checked to be an http link.
		assertEquals("http", browser.getData().getScheme());
	}

	@Test
	public void withNoBrowserDownloadAndHouseAdShowAToast() {
		Activity activity = opened();
		// Robolectric then throws ActivityNotFoundException for any intent no activity resolves,
		// as on a device with no browser.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(webView(activity)).getDownloadListener()
				.onDownloadStart(LINK, "agent", "attachment", "audio/mpeg", 10);
		assertEquals("Error loading URL", ShadowToast.getTextOfLatestToast());
		// Cleared so the next assertion sees only the toast from the ad tap.
		ShadowToast.reset();
		activity.findViewById(R.id.andromo_ad).performClick();
		assertEquals("Error loading URL", ShadowToast.getTextOfLatestToast());
		// Neither failed start may leave a started intent behind.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
