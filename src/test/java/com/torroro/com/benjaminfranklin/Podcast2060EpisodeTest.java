/*
 * Drives the episode screen through Robolectric against a feed of three episodes served by a local
 * HTTP server, with the real audio and cache services run by ServiceHost. serveFeed builds the RSS
 * and registers media info for each stream URL and each cache path. It also waits for the cache
 * service to switch to the podcast's cache file before any test opens the screen. Each test opens
 * the screen at a playlist index and acts through buttons, menus or the seek bar, then calls
 * dispatch or await so started services and their broadcasts run before asserting. stopServer
 * settles pending cache work before closing the server.
 */
package com.torroro.com.benjaminfranklin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** The episode screen, opened as Podcast2060 opens it, on a feed of three episodes served locally. */
@RunWith(RobolectricTestRunner.class)
public class Podcast2060EpisodeTest {
	private static final String CACHE_FILE = "Podcast2060_cache.dat";
	private final LocalHttpServer server;
	private ServiceHost host;
	private AudioCacheService cache;
	private Playlist playlist;
	private ActivityController<Podcast2060_Episode> controller;

	public Podcast2060EpisodeTest() throws Exception {
		// Port 0 lets the server pick a free port, which is why every URL here comes from
		// server.url rather than a fixed address.
		server = new LocalHttpServer(0);
	}

	@Before
	public void serveFeed() {
		// RSS pubDate pattern; Locale.US keeps day and month names in English whatever the JVM's
		// default locale is.
		final SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		final StringBuilder feed = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Feed</title>");
		for (int n = 1; n <= 3; n++) {
			// Episode n is published n days back, so the episode at index 1, Episode 2, reads "2
			// days ago". The 1:30 duration matches the 90000 ms media info registered below.
			feed.append("<item><title>Episode ").append(n).append("</title><description>About ").append(n)
					.append("</description><pubDate>").append(rfc822.format(new Date(System.currentTimeMillis() - n * 86400000L)))
					.append("</pubDate><itunes:duration>1:30</itunes:duration><enclosure url=\"").append(uri(n)).append("\" type=\"audio/mpeg\"/></item>");
			// Each file is 40000 bytes, the figure the download test expects as the progress bar's
			// maximum and as the cached file's length.
			server.serve("/e" + n + ".mp3", 200, "audio/mpeg", new byte[40000]);
			// Tells the shadowed player that the stream URL holds a 90 second track.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri(n)), new MediaInfo(90000, 0));
		}
		server.serve("/feed.xml", 200, "application/rss+xml", feed.toString().getBytes());
		// The feed URL is the only track given; the built playlist holds the feed's three
		// episodes, as the "2 of 3" track text shows.
		playlist = new PlaylistExpander("Podcast2060/podcast_playlist_196149_2706_2060", "Podcast")
				.addTracks(new String[] {server.url("/feed.xml")}, new String[] {"Podcast"}, new String[] {""}, new String[] {"podcast"})
				.build();
		// External storage reads as mounted for the cache service created next.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host = new ServiceHost();
		// The cache runs with the podcast's cache file, as the list screen leaves it.
		cache = host.service(AudioCacheService.class);
		cache.selectCacheFile(CACHE_FILE);
		// selectCacheFile takes effect later, so this waits until cacheFileName shows the new name
		// before any cache path is built below.
		host.await(() -> CACHE_FILE.equals(cache.cacheFileName));
		for (int n = 1; n <= 3; n++) {
			// Downloaded copies play from these local paths, which need their own media info just
			// as the URLs do.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.createFilePath(uri(n))), new MediaInfo(90000, 0));
		}
	}

	@After
	public void stopServer() {
		host.settle();
		server.close();
	}

	private String uri(int n) {
		return server.url("/e" + n + ".mp3");
	}

	/**
	 * index goes out as TRACK_INDEX, and -1 opens the screen with no track. The await is needed
	 * because both service bindings reach the activity's fields only as the looper runs.
	 */
	private Podcast2060_Episode open(int index) {
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), Podcast2060_Episode.class)
				.putExtra("TRACK_INDEX", index).putExtra("PLAYLIST", playlist);
		controller = Robolectric.buildActivity(Podcast2060_Episode.class, intent).setup();
		final Podcast2060_Episode screen = controller.get();
		host.await(() -> screen.audioService != null && screen.audioCache != null);
		return screen;
	}

	private static String text(Podcast2060_Episode screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static boolean shown(Podcast2060_Episode screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private AudioService player() {
		return host.service(AudioService.class);
	}

	/**
	 * One more dispatch after the state changes lets the screen receive what the service sent
	 * about it.
	 */
	private void awaitState(PlayerState state) {
		host.await(() -> player().getPlayerState() == state);
		host.dispatch();
	}

	private void play(Podcast2060_Episode screen) {
		screen.findViewById(R.id.play).performClick();
		awaitState(PlayerState.Playing);
	}

	/** Lets the clock run, as a device plays on. */
	private void runFor(int seconds) {
		// idleFor advances the main looper's clock and runs whatever falls due, so three seconds
		// of playback shows "0:03".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		host.dispatch();
	}

	/** Long enough for the downloader, which reports at most once a second, to report twice. */
	private void serveSlowly(int n) {
		server.serveSlowly("/e" + n + ".mp3", 200, "audio/mpeg", new byte[40000], 250);
	}

	private void contextItem(Podcast2060_Episode screen, int id) {
		// Calls the screen's handler directly with an item that carries only the id, without a
		// long press.
		screen.onContextItemSelected(new RoboMenuItem(id));
		host.dispatch();
	}

	/** The titles that a long press on the player buttons offers. */
	private static List<String> offered(Podcast2060_Episode screen) {
		// showContextMenu returns false when no menu is shown, which fails the test here.
		assertTrue(screen.findViewById(R.id.buttons).showContextMenu());
		final ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		final List<String> titles = new ArrayList<>();
		for (int i = 0; i < items.getAdapter().getCount(); i++) titles.add(items.getAdapter().getItem(i).toString());
		ShadowDialog.getLatestDialog().dismiss();
		return titles;
	}

	/** The options menu as the window shows it in the action bar. */
	private static Menu optionsMenu(View view) {
		// Depth-first search of the view tree: the first ActionMenuView found supplies the menu,
		// and null means there is none below this view.
		if (view instanceof ActionMenuView) return ((ActionMenuView) view).getMenu();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			final Menu menu = optionsMenu(((ViewGroup) view).getChildAt(i));
			if (menu != null) return menu;
		}
		return null;
	}

	private Podcast2060_Episode openDownloaded() {
		final Podcast2060_Episode screen = open(1);
		// Index 1 is Episode 2, whose URL is uri(2).
		contextItem(screen, 12); // download
		host.await(() -> cache.isCached(uri(2)));
		return screen;
	}

	private void optionsItem(int id) {
		shadowOf(controller.get()).clickMenuItem(id);
		host.dispatch();
	}

	@Test
	public void showsTheEpisodeAndItsCacheStatus() {
		// The status is set before opening, so the screen shows it as soon as it is created.
		cache.setStatus(uri(2), DownloadState.DOWNLOADED);
		final Podcast2060_Episode screen = open(1);
		assertEquals("Episode 2", text(screen, R.id.title_text));
		assertEquals("2 of 3", text(screen, R.id.track_text));
		assertEquals("2 days ago", text(screen, R.id.date_text));
		assertEquals("About 2", text(screen, R.id.description_text));
		assertEquals("1:30", text(screen, R.id.time_total));
		assertEquals("Downloaded", text(screen, R.id.status_text));

		// Opened with no track, the screen shows none and no status.
		final Podcast2060_Episode noTrack = open(-1);
		// Concatenating both labels checks in one assertion that each is empty.
		assertEquals("", text(noTrack, R.id.title_text) + text(noTrack, R.id.status_text));
	}

	@Test
	public void playStreamsTheEpisodeAndPauseStopsIt() {
		final Podcast2060_Episode screen = open(1);
		play(screen);
		// The default playback mode streams, so the player's source is the remote URL and not a
		// cache path.
		assertEquals(DataSource.toDataSource(uri(2)), shadowOf(player().controller.player).getDataSource());
		assertTrue(player().isStreaming());
		assertTrue(shown(screen, R.id.pause));
		assertFalse(shown(screen, R.id.play));
		runFor(3);
		assertEquals("0:03", text(screen, R.id.time_current));

		screen.findViewById(R.id.pause).performClick();
		awaitState(PlayerState.Paused);
		assertTrue(shown(screen, R.id.play));
		assertFalse(shown(screen, R.id.pause));
		assertEquals("Paused", text(screen, R.id.status_text));

		play(screen);
		assertEquals("Streaming", text(screen, R.id.status_text));
		// Stopping clears the status label and brings the Stream choice back to the long-press
		// menu.
		optionsItem(R.id.stop);
		awaitState(PlayerState.Stopped);
		assertEquals("", text(screen, R.id.status_text));
		assertTrue(offered(screen).contains("Stream"));
	}

	@Test
	public void aDownloadedEpisodeShowsItsPlayerStateAndStaysPlayable() {
		final Podcast2060_Episode screen = openDownloaded();
		play(screen);
		assertTrue(player().isPlayingCachedFile());
		assertEquals("Playing", text(screen, R.id.status_text));
		screen.findViewById(R.id.pause).performClick();
		awaitState(PlayerState.Paused);
		assertEquals("Paused", text(screen, R.id.status_text));
		optionsItem(R.id.stop);
		awaitState(PlayerState.Stopped);
		final List<String> offered = offered(screen);
		assertTrue(offered.toString(), offered.contains("Play") && offered.contains("Delete"));
	}

	@Test
	public void optionsDeleteRemovesADownloadedEpisode() {
		final Podcast2060_Episode screen = openDownloaded();
		// The delete item shows in the action bar's menu once the episode is downloaded.
		assertTrue(optionsMenu(screen.getWindow().getDecorView()).findItem(R.id.delete).isVisible());
		optionsItem(R.id.delete);
		host.await(() -> "Deleted".equals(text(screen, R.id.status_text)));
		assertFalse(new File(cache.getFilePath(uri(2))).exists());
		// "Deleted" stays for a while; five seconds later the label is empty again.
		runFor(5);
		assertEquals("", text(screen, R.id.status_text));
	}

	@Test
	public void downloadModeDownloadsThenPlaysTheCachedFile() {
		// commit writes synchronously, so the mode is in place before the screen opens.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("playback_mode", PlaybackMode.DOWNLOAD.name()).commit();
		// The slow serve keeps the download running long enough for its progress to be seen.
		serveSlowly(2);
		final Podcast2060_Episode screen = open(1);
		final String path = cache.createFilePath(uri(2));
		screen.findViewById(R.id.play).performClick();
		final ProgressBar progress = (ProgressBar) screen.findViewById(R.id.download_progress);
		// Polls until the bar is visible and has advanced and the label reads "Downloading"; its
		// maximum is the 40000 bytes served.
		host.await(() -> progress.getVisibility() == View.VISIBLE && progress.getProgress() > 0 && text(screen, R.id.status_text).startsWith("Downloading "));
		assertEquals(40000, progress.getMax());

		// When the download finishes, the player starts on the cached path, and the finished file
		// holds all 40000 bytes.
		awaitState(PlayerState.Playing);
		assertTrue(player().isPlayingCachedFile());
		assertEquals(DataSource.toDataSource(path), shadowOf(player().controller.player).getDataSource());
		assertEquals(40000, new File(path).length());
		assertFalse(shown(screen, R.id.download_progress));
	}

	@Test
	public void aFailedDownloadShowsItsError() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("playback_mode", PlaybackMode.DOWNLOAD.name()).commit();
		// Replaces episode 2's file with a 404, whose code appears in the status label.
		server.serve("/e2.mp3", 404, "text/plain", new byte[1]);
		final Podcast2060_Episode screen = open(1);
		screen.findViewById(R.id.play).performClick();
		host.await(() -> text(screen, R.id.status_text).equals("Error: HTTP 404"));
	}

	@Test
	public void aDragSeeksThePlayerAndThePositionIsKept() {
		Podcast2060_Episode screen = open(1);
		play(screen);
		final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calls the listener as a user drag would, with fromUser true at 30000 ms, which the label
		// shows as "0:30".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		host.dispatch();
		assertEquals(30000, player().getPosition());
		assertEquals("0:30", text(screen, R.id.time_current));
		// One more second of playback before stopping, so the reopened screen must show at least
		// the dragged 30000 ms.
		runFor(1);
		optionsItem(R.id.stop);
		awaitState(PlayerState.Stopped);
		// The first screen is torn down so the second open builds a new one, which reads the kept
		// position.
		controller.pause().stop().destroy();

		screen = open(1);
		assertTrue(screen.seekBar.getProgress() >= 30000);
		// The time label is the seek bar's progress formatted, so the two agree.
		assertEquals(DurationFormatter.formatMillis(screen.seekBar.getProgress()), text(screen, R.id.time_current));
	}

	@Test
	public void contextMenuItemsActOnTheEpisode() {
		final Podcast2060_Episode screen = open(1);
		contextItem(screen, 14); // stream
		awaitState(PlayerState.Playing);
		assertEquals(uri(2), player().getCurrentItem().getUri());
		contextItem(screen, 16); // pause
		awaitState(PlayerState.Paused);
		contextItem(screen, 15); // play
		awaitState(PlayerState.Playing);
		runFor(2);
		// Rewind after two seconds of playback puts both the player's position and the saved
		// progress back to 0.
		contextItem(screen, 18); // rewind
		assertEquals(0, player().getPosition());
		assertEquals(0, cache.getProgress(uri(2)));
		contextItem(screen, 17); // stop
		awaitState(PlayerState.Stopped);

		contextItem(screen, 12); // download
		host.await(() -> cache.isCached(uri(2)));
		assertEquals("Downloaded", text(screen, R.id.status_text));
		contextItem(screen, 19); // delete
		host.await(() -> "Deleted".equals(text(screen, R.id.status_text)));
		assertFalse(new File(cache.getFilePath(uri(2))).exists());
		runFor(5);
		assertEquals("", text(screen, R.id.status_text)); // READY again, which shows no label

		contextItem(screen, 11); // download and play
		awaitState(PlayerState.Playing);
		assertTrue(player().isPlayingCachedFile());
	}

	@Test
	public void optionsMenuItemsActOnTheEpisode() {
		// The current track is the first episode while the screen shows the second, so
		// goto_current_track visibly changes the title.
		playlist.setCurrentTrack(0);
		// The slow serve keeps the download in DOWNLOADING long enough to cancel it.
		serveSlowly(2);
		final Podcast2060_Episode screen = open(1);
		optionsItem(R.id.download);
		host.await(() -> cache.getStatus(uri(2)) == DownloadState.DOWNLOADING);
		optionsItem(R.id.cancel_download);
		host.await(() -> "Cancelled".equals(text(screen, R.id.status_text)));
		assertFalse(cache.isCached(uri(2)));

		optionsItem(R.id.goto_current_track);
		assertEquals("Episode 1", text(screen, R.id.title_text));
		assertEquals("1 of 3", text(screen, R.id.track_text));

		optionsItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aTallScreenAsksForAnAdAndAShortOneHidesTheStub() {
		Podcast2060_Episode screen = open(1);
		// With the default qualifiers the screen is too short for an ad: there is no ad view and
		// the stub is gone.
		assertNull(screen.findViewById(R.id.adView));
		assertEquals(View.GONE, screen.findViewById(R.id.ad_stub).getVisibility());

		// Qualifiers apply to activities built afterwards, so the next open lays out for an 800dp
		// tall screen and inflates the stub.
		RuntimeEnvironment.setQualifiers("h800dp");
		screen = open(1);
		final View adView = screen.findViewById(R.id.adView);
		assertNotNull(adView);
		// The stand-in has no ad to serve; AdListenerAdapter then hides the ad area.
		assertEquals(View.GONE, ((View) adView.getParent()).getVisibility());
	}
}
