/*
 * Drives the podcast list screen through Robolectric, opened as the launcher's first item opens
 * it, against an RSS feed served on local port 8088. The real audio and cache services are run by
 * ServiceHost. serveFeed writes the feed and registers media info for each episode, and open waits
 * until the list shows the expected count and both services are bound. Tests act through list
 * clicks, long-press context menus, option items and the button bar, then dispatch or await before
 * checking rows, the player, the cache or started intents. close settles pending cache work before
 * shutting the server.
 */
package com.torroro.com.benjaminfranklin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Podcast2060Test {
	private final ServiceHost host = new ServiceHost();
	private LocalHttpServer server;
	private Podcast2060 screen;

	@Before
	public void serve() throws Exception {
		// The port is fixed because uri writes 8088 into every episode URL.
		server = new LocalHttpServer(8088);
		serveFeed(3);
	}

	@After
	public void close() {
		host.settle();
		server.close();
	}

	private static void media(String source) {
		// Every source registered here plays for 60 seconds, whatever duration the feed lists.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	private static String uri(int episode) {
		return "http://127.0.0.1:8088/e" + episode + ".mp3";
	}

	/**
	 * Episodes count from 0. Calling it again replaces the feed, as the refresh test does with
	 * four episodes.
	 */
	private void serveFeed(int episodes) {
		String items = "";
		for (int n = 0; n < episodes; n++) {
			server.serve("/e" + n + ".mp3", 200, "audio/mpeg", new byte[3000]);
			media(uri(n));
			// Episode n lasts 1:0n, so row 2 reads "Oct 1, 2013  1:02": the date, two spaces, then
			// the duration.
			items += "<item><title>Episode " + n + "</title><pubDate>Tue, 01 Oct 2013 1" + n + ":00:00 +0000</pubDate>"
					+ "<itunes:duration>1:0" + n + "</itunes:duration><enclosure url=\"" + uri(n) + "\" type=\"audio/mpeg\"/></item>";
		}
		server.serve("/podcast.xml", 200, "application/rss+xml", ("<rss version=\"2.0\" xmlns:itunes="
				+ "\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Feed</title>" + items + "</channel></rss>").getBytes());
	}

	/** Starts the screen from the launcher's intent; services run until it lists that many episodes. */
	private ActivityController<Podcast2060> open(int episodes) {
		// Clicking the launcher's first row records the intent it starts, and that same intent
		// opens the list screen.
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		launcher.getListView().performItemClick(null, 0, 0);
		ActivityController<Podcast2060> controller = Robolectric.buildActivity(Podcast2060.class,
				shadowOf(launcher).getNextStartedActivity()).setup();
		screen = controller.get();
		host.await(() -> screen.getListAdapter() != null && screen.getListAdapter().getCount() == episodes
				&& screen.audioService != null && screen.audioCacheService != null);
		return controller;
	}

	private String row(int episode) {
		// Builds a fresh row view from the adapter and joins its two text lines with " | ".
		View row = screen.getListAdapter().getView(episode, null, screen.getListView());
		return ((TextView) row.findViewById(android.R.id.text1)).getText() + " | "
				+ ((TextView) row.findViewById(android.R.id.text2)).getText();
	}

	/** Long-presses the episode's row: the context menu's items. */
	private ListView contextMenu(int episode) {
		ListView list = screen.getListView();
		// Without a measure and layout the list has no child views to long-press; 480 by 1600
		// gives the rows room to be laid out.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		// Children follow the header views, so the episode's child is offset by the header count.
		assertTrue(list.showContextMenuForChild(list.getChildAt(list.getHeaderViewsCount() + episode)));
		return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
	}

	private static List<String> titles(ListView items) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < items.getAdapter().getCount(); i++) titles.add(items.getAdapter().getItem(i).toString());
		return titles;
	}

	/** The titles the episode's context menu offers. */
	private List<String> offered(int episode) {
		List<String> titles = titles(contextMenu(episode));
		ShadowDialog.getLatestDialog().dismiss();
		return titles;
	}

	/** Long-presses the episode's row and picks the context menu item with that title. */
	private void choose(int episode, String title) {
		ListView items = contextMenu(episode);
		int i = titles(items).indexOf(title);
		if (i < 0) fail(title + " is not offered for episode " + episode);
		// Clicking the dialog's item runs the menu action, and dispatch then runs any service it
		// started.
		items.performItemClick(null, i, i);
		host.dispatch();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.dispatch();
	}

	private void awaitPlaying(int episode) {
		// Playing alone is not enough: the current item must also be this episode's URL.
		host.await(() -> screen.audioService.isPlaying() && uri(episode).equals(screen.audioService.getCurrentItem().getUri()));
	}

	@Test
	public void firstStartExpandsTheFeedAndASecondStartLoadsTheSavedList() {
		ActivityController<Podcast2060> first = open(3);
		assertEquals("Episode 0 | Oct 1, 2013  1:00", row(0));
		assertEquals("Episode 2 | Oct 1, 2013  1:02", row(2));
		// The saved list must exist before the first screen is destroyed, so the second start can
		// load it.
		host.await(() -> new File(host.app.getFilesDir(), "Podcast2060_playlist.json").exists());
		first.pause().stop().destroy();

		open(3);
		assertEquals("Episode 1 | Oct 1, 2013  1:01", row(1));
		// Only one hit for two starts shows that the second start read the saved list rather than
		// the feed.
		assertEquals(1, server.hits("/podcast.xml"));
	}

	@Test
	public void refreshShowsProgressAndListsTheNewEpisode() {
		open(3);
		serveFeed(4);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// The refresh progress view appears right after the click and is gone once the fourth
		// episode is listed.
		assertTrue(screen.getWindow().getDecorView().findViewById(R.id.refresh_progress) != null);

		host.await(() -> screen.getListAdapter().getCount() == 4);
		assertEquals("Episode 3 | Oct 1, 2013  1:03", row(3));
		assertEquals(null, screen.getWindow().getDecorView().findViewById(R.id.refresh_progress));
		assertEquals(2, server.hits("/podcast.xml"));
	}

	@Test
	public void tappingAnEpisodeOpensIt() {
		open(3);
		// The position counts the headers and the id is the episode index; the intent carries
		// TRACK_INDEX 1 and the whole three-episode playlist.
		screen.getListView().performItemClick(null, screen.getListView().getHeaderViewsCount() + 1, 1);
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Podcast2060_Episode.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));
		assertEquals(3, ((Playlist) intent.getParcelableExtra("PLAYLIST")).size());
	}

	@Test
	public void eachContextMenuItemDoesItsJob() {
		open(3);
		AudioCacheService cache = screen.audioCacheService;
		choose(0, "Download");
		host.await(() -> cache.isCached(uri(0)));
		assertEquals(3000, new File(cache.getFilePath(uri(0))).length());
		assertTrue(row(0).endsWith("Downloaded"));

		// Registers the path that episode 1's download will take, so the cached file can play.
		media(cache.createFilePath(uri(1)));
		choose(1, "Download & play");
		awaitPlaying(1);
		assertTrue(screen.audioService.isPlayingCachedFile());

		// 400000 bytes served slowly keep the download running long enough to cancel it.
		server.serveSlowly("/e2.mp3", 200, "audio/mpeg", new byte[400000], 50);
		choose(2, "Download");
		host.await(() -> cache.getStatus(uri(2)) == DownloadState.DOWNLOADING);
		choose(2, "Cancel download");
		host.await(() -> cache.getStatus(uri(2)) == DownloadState.CANCELLED);
		assertFalse(cache.isCached(uri(2)));

		choose(2, "Stream");
		awaitPlaying(2);
		assertTrue(screen.audioService.isStreaming());
		choose(2, "Pause");
		host.await(() -> screen.audioService.isPaused());
		choose(2, "Stop");
		host.await(() -> screen.audioService.getPlayerState() == PlayerState.Stopped);
		// Saved progress is set by hand so that Rewind has something to reset to 0.
		cache.setProgress(uri(2), 5000);
		choose(2, "Rewind");
		assertEquals(0, cache.getProgress(uri(2)));

		media(cache.getFilePath(uri(0)));
		choose(0, "Play");
		awaitPlaying(0);
		assertTrue(screen.audioService.isPlayingCachedFile());

		// The path is read before Delete because the wait checks that this file is gone.
		String path = cache.getFilePath(uri(0));
		choose(0, "Delete");
		host.await(() -> !new File(path).exists() && "The downloaded file was deleted".equals(ShadowToast.getTextOfLatestToast()));

		choose(1, "Share");
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("Listening to Episode 1") && text.endsWith(uri(1)));
	}

	@Test
	public void aStreamingEpisodeReadsStreamingUntilStopped() {
		open(3);
		choose(1, "Stream");
		awaitPlaying(1);
		assertTrue(row(1), row(1).endsWith("Streaming"));
		List<String> offered = offered(1);
		// While the episode streams, neither Stream nor Download & play is offered; after Stop
		// both return.
		assertFalse(offered.toString(), offered.contains("Stream") || offered.contains("Download & play"));
		choose(1, "Stop");
		host.await(() -> screen.audioService.getPlayerState() == PlayerState.Stopped);
		offered = offered(1);
		assertTrue(offered.toString(), offered.contains("Stream") && offered.contains("Download & play"));
	}

	@Test
	public void optionsStopRepeatPreferencesAndCurrentTrack() {
		open(3);
		// One next moves the current track to episode 0, which play then starts.
		click(R.id.next);
		click(R.id.play);
		awaitPlaying(0);
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.await(() -> screen.audioService.getPlayerState() == PlayerState.Stopped);

		for (RepeatMode mode : new RepeatMode[] {RepeatMode.ALL_TRACKS, RepeatMode.ONE_TRACK, RepeatMode.OFF}) {
			// Each mode's item must set the mode on the screen's playlist and the service's
			// playlist, and store it by name under REPEAT_MODE.
			shadowOf(screen).clickMenuItem(mode == RepeatMode.OFF ? R.id.repeat_mode_off
					: mode == RepeatMode.ONE_TRACK ? R.id.repeat_mode_single : R.id.repeat_mode_all);
			assertEquals(mode, screen.playlist.getRepeatMode());
			assertEquals(mode, screen.audioService.getPlaylist().getRepeatMode());
			assertEquals(mode.name(), screen.getSharedPreferences("com.torroro.com.benjaminfranklin.SoundBoardActivity", 0)
					.getString("REPEAT_MODE", null));
		}

		shadowOf(screen).clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		Intent episode = shadowOf(screen).getNextStartedActivity();
		assertEquals(Podcast2060_Episode.class.getName(), episode.getComponent().getClassName());
		// goto_current_track opens episode 0, the one just played.
		assertEquals(0, episode.getIntExtra("TRACK_INDEX", -1));
	}

	@Test
	public void buttonsActOnThePlayerOrThePlaylist() {
		open(3);
		click(R.id.next);
		// The current row is marked with U+25B6 before its title.
		assertTrue(row(0).startsWith("\u25B6 Episode 0"));
		click(R.id.play);
		awaitPlaying(0);
		click(R.id.pause);
		assertTrue(screen.audioService.isPaused());
		click(R.id.play);
		awaitPlaying(0);
		click(R.id.next);
		awaitPlaying(1);
		click(R.id.prev);
		awaitPlaying(0);
		click(R.id.stop);
		// Stop is checked straight after dispatch, with no await.
		assertEquals(PlayerState.Stopped, screen.audioService.getPlayerState());

		// Each tap of the repeat box moves on one mode; from the start the toasts run single, all,
		// then off.
		for (String said : new String[] {"Repeating current song.", "Repeating all songs.", "Repeat is off."}) {
			click(R.id.indicator_repeat_box);
			assertEquals(said, ShadowToast.getTextOfLatestToast());
		}
	}
}
