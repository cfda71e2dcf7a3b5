/*
 * Robolectric tests of AudioCacheService, driven by start intents and direct calls against a local
 * HTTP server. They cover a download, a repeated request, refused and missing responses, cancel,
 * delete, switching cache files, a bad cache file and no network. Every AudioCache and
 * FileDownloader broadcast is recorded in arrival order, so a test can take the latest broadcast
 * of an action or the STATUS_CHANGE sequence for one uri. tearDown settles pending service work
 * before closing the server.
 */
package com.torroro.com.benjaminfranklin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Prefix shared by the service's actions, extras and broadcast names.
	 */
	private static final String P = "com.torroro.com.benjaminfranklin.";
	/**
	 * Served as the audio body; after a download the stored bytes are compared with it and its
	 * length with the progress total.
	 */
	private static final byte[] AUDIO = "ID3 some audio bytes".getBytes();

	private final ServiceHost host = new ServiceHost();
	private LocalHttpServer server;
	/** Every AudioCache and FileDownloader broadcast, in the order it arrived. */
	private final List<Intent> received = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the server take any free port; url gives the address to request.
		server = new LocalHttpServer(0);
		IntentFilter filter = new IntentFilter();
		// Registers every AudioCache broadcast the tests look for, alongside the two downloader
		// broadcasts below.
		for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR"}) {
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
		filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		host.settle();
		server.close();
	}

	private AudioCacheService cache() {
		// host.service gives the running service instance, so tests can read its state and call
		// its methods directly.
		return host.service(AudioCacheService.class);
	}

	private void start(String action, String uri) {
		// AUTOPLAY is set to true so a test can check that it is carried through to the DOWNLOADED
		// broadcast.
		host.app.startService(new Intent(P + "AudioCache.action." + action)
				.putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", true));
	}

	private Intent last(String action) {
		// Searches from the end, so the most recent broadcast of that action is returned; null if
		// none has arrived.
		for (int i = received.size() - 1; i >= 0; i--) {
			if (received.get(i).getAction().equals(P + action)) return received.get(i);
		}
		return null;
	}

	private List<String> statuses(String uri) {
		List<String> statuses = new ArrayList<>();
		for (Intent intent : received) {
			// Counts only STATUS_CHANGE broadcasts whose FILE extra equals the uri, giving a
			// sequence such as QUEUED, DOWNLOADING, DOWNLOADED.
			if (intent.getAction().endsWith("STATUS_CHANGE") && uri.equals(intent.getStringExtra(P + "extra.FILE"))) {
				statuses.add(intent.getStringExtra(P + "extra.STATUS"));
			}
		}
		return statuses;
	}

	private String download(String path) {
		server.serve(path, 200, "audio/mpeg", AUDIO);
		final String uri = server.url(path);
		start("DOWNLOAD", uri);
		// Returns only after the DOWNLOADED broadcast, so the file is in place.
		host.await(() -> last("AudioCache.broadcast.DOWNLOADED") != null);
		return uri;
	}

	/** The served bytes land at the cache's path for the uri, with the statuses in order. */
	@Test
	public void downloadLandsAtTheCachePathOfTheUri() throws Exception {
		final String uri = download("/episode1.mp3");

		final Intent downloaded = last("AudioCache.broadcast.DOWNLOADED");
		// createFilePath recomputes the expected path from the uri, and the broadcast's TO_PATH
		// must match it.
		final String path = cache().createFilePath(uri);
		assertEquals(uri, downloaded.getStringExtra(P + "extra.FROM_URI"));
		assertEquals(path, downloaded.getStringExtra(P + "extra.TO_PATH"));
		assertTrue(downloaded.getBooleanExtra(P + "extra.AUTOPLAY", false));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
		assertTrue(cache().isCached(uri));
		final Intent progress = last("FileDownloader.broadcast.PROGRESS");
		// The last progress broadcast's total must equal the served length.
		assertEquals(AUDIO.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
	}

	/** Asked again without overwrite, the cached file is reused. */
	@Test
	public void sameRequestAgainIsAlreadyInCache() {
		final String uri = download("/episode1.mp3");

		start("DOWNLOAD", uri);
		host.await(() -> last("AudioCache.broadcast.ALREADY_IN_CACHE") != null);

		assertEquals(cache().getFilePath(uri), last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
		assertEquals(DownloadState.READY, cache().getStatus(uri));
		// A single server hit shows the second request did not download again.
		assertEquals(1, server.hits("/episode1.mp3"));
	}

	/** An HTML page and a 404 are errors, and no file is kept. */
	@Test
	public void refusedTypeAndMissingPageAreErrors() {
		// /missing.mp3 is never served, so the second uri is the missing page.
		server.serve("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
		for (String uri : new String[] {server.url("/page.mp3"), server.url("/missing.mp3")}) {
			start("DOWNLOAD", uri);
			// The test waits on this uri's own status, so each pass checks the uri just requested.
			host.await(() -> cache().getStatus(uri) == DownloadState.ERROR);

			assertEquals(uri, last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE"));
			// No file may remain at the cache path after an error.
			assertFalse(new File(cache().getFilePath(uri)).exists());
			assertFalse(cache().isCached(uri));
		}
	}

	/** A cancel stops the running download and removes the partial file. */
	@Test
	public void cancelStopsALargeDownloadAndRemovesThePartialFile() {
		// Four MiB of zeros served slowly keeps the download running long enough to cancel it part
		// way.
		server.serveSlowly("/large.mp3", 200, "audio/mpeg", new byte[4 * 1024 * 1024], 20);
		final String uri = server.url("/large.mp3");
		start("DOWNLOAD", uri);
		host.await(() -> last("FileDownloader.broadcast.PROGRESS") != null);
		final File file = new File(cache().getFilePath(uri));
		// The partial file exists once progress is reported, which makes the later check that it
		// is gone meaningful.
		assertTrue(file.exists());

		// The cancel is a direct call on the running service, not a start intent.
		cache().cancelDownload(uri);
		host.await(() -> cache().getStatus(uri) == DownloadState.CANCELLED);

		// The downloader's CANCELLED broadcast names the cancelled uri.
		assertEquals(uri, last("FileDownloader.broadcast.CANCELLED").getStringExtra(P + "extra.FROM_URI"));
		assertFalse(file.exists());
		assertFalse(cache().isCached(uri));
	}

	/** Deleting a downloaded uri removes its file and it is no longer cached. */
	@Test
	public void deleteRemovesTheDownloadedFile() {
		final String uri = download("/episode1.mp3");
		final File file = new File(cache().getFilePath(uri));
		// Deleting the local file needs no network.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		start("DELETE", uri);
		host.await(() -> last("AudioCache.broadcast.DELETED") != null);

		assertFalse(file.exists());
		assertFalse(cache().isCached(uri));
		// After a delete the status returns to READY, not NONE.
		assertEquals(DownloadState.READY, cache().getStatus(uri));
	}

	/** Switching cache files saves the current one and loads the other; a new service gets it back. */
	@Test
	public void selectingAnotherCacheFileSavesAndLoads() {
		// Selecting a cache file finishes later; the change of cacheFileName marks it done.
		cache().selectCacheFile("a.dat");
		host.await(() -> "a.dat".equals(cache().cacheFileName));
		final String uri = download("/episode1.mp3");
		// The 61000 ms of progress is stored with the entry and must come back after a reload.
		cache().setProgress(uri, 61000);
		final String path = cache().getFilePath(uri);

		cache().selectCacheFile("b.dat");
		host.await(() -> "b.dat".equals(cache().cacheFileName));
		// Switching away writes a.dat into the app's files directory.
		assertTrue(new File(host.app.getFilesDir(), "a.dat").exists());
		// The b.dat cache starts without the uri.
		assertFalse(cache().containsItem(uri));

		// The service stops (saving b.dat), and a new instance selects a.dat again.
		final AudioCacheService first = cache();
		host.app.stopService(new Intent(host.app, AudioCacheService.class));
		// dispatch runs the pending stop, so cache() then starts and returns a new instance.
		host.dispatch();
		assertTrue(cache() != first);
		cache().selectCacheFile("a.dat");
		host.await(() -> "a.dat".equals(cache().cacheFileName));

		// Status, progress and path all come back from a.dat.
		assertEquals(DownloadState.DOWNLOADED, cache().getStatus(uri));
		assertEquals(61000, cache().getProgress(uri));
		assertEquals(path, cache().getFilePath(uri));
		assertTrue(cache().isCached(uri));
		// the loaded cache broadcasts its own status changes
		cache().setStatus(uri, DownloadState.PLAYING);
		// dispatch delivers the broadcast before the status list is read.
		host.dispatch();
		assertEquals("PLAYING", statuses(uri).get(statuses(uri).size() - 1));
	}

	/** A missing cache file loads as an empty cache; an unreadable one is an error and keeps the current cache. */
	@Test
	public void loaderReadsMissingFileAsEmptyAndBadFileAsError() throws Exception {
		cache().selectCacheFile("none.dat");
		host.await(() -> "none.dat".equals(cache().cacheFileName));
		// Kept so the test can check by identity that a failed load leaves the same cache object
		// in place.
		final AudioCache loaded = cache().cache;

		try (FileOutputStream out = host.app.openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
			// Writes bytes that cannot be read as a cache.
			out.write("not a cache".getBytes());
		}
		host.app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "bad.dat"));
		// Waits until the load attempt ends, whether it worked or failed.
		host.await(() -> !cache().loading);

		// A failed load broadcasts ERROR with an empty FILE extra, since no uri is involved.
		assertEquals("", last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE"));
		assertEquals("none.dat", cache().cacheFileName);
		assertTrue(loaded == cache().cache);
	}

	/** With no network, no download is queued. */
	@Test
	public void noNetworkStartsNoDownload() {
		final ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network info makes the device look offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		server.serve("/episode1.mp3", 200, "audio/mpeg", AUDIO);

		// requestDownload returns false when nothing is queued.
		assertFalse(cache().requestDownload(server.url("/episode1.mp3"), false, false));
		host.dispatch();

		// The status stays NONE and the server is never hit.
		assertEquals(DownloadState.NONE, cache().getStatus(server.url("/episode1.mp3")));
		assertEquals(0, server.hits("/episode1.mp3"));
	}
}
