/*
 * Drives AudioService and SoundboardService under Robolectric. The checks cover the data source
 * the media player is given, the state, position, track and error broadcasts in order, and the
 * foreground notification. bindAndListen runs before each test: it registers a receiver that
 * collects the player broadcasts into broadcasts and binds the audio service through ServiceHost.
 * Every track is registered with ShadowMediaPlayer before it is played, and the main looper's
 * clock is advanced with idle so that timed callbacks such as position updates, completions and
 * scheduled errors run. Commands go through startService followed by host.dispatch, and the test
 * asserts straight after.
 */
package com.torroro.com.benjaminfranklin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Prefix shared by every action, broadcast and extra name the services use; names are built by
	 * appending to it, e.g. X + "broadcast.ERROR".
	 */
	private static final String X = "com.torroro.com.benjaminfranklin.";
	/**
	 * ServiceHost supplies the Application used to register, bind and start services; JUnit makes
	 * a new test instance per test, so each test gets a fresh host.
	 */
	private final ServiceHost host = new ServiceHost();
	/**
	 * Every intent the receiver caught, in arrival order; received and states filter it, and a
	 * test may clear it to look only at what comes later.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Set in onServiceConnected; tests call AudioService methods and read its fields through it.
	 */
	private AudioService audio;

	@Before
	public void bindAndListen() {
		IntentFilter filter = new IntentFilter();
		// Only these five actions are collected, so any other broadcast never reaches broadcasts.
		for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
			filter.addAction(X + "broadcast." + action);
		}
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// as the screens bind the player
		host.app.bindService(new Intent(X + "audio.action.START"), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The binder is cast to ServiceBinder to reach the service object itself rather
				// than a remote interface.
				audio = (AudioService) ((ServiceBinder) binder).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Runs after both the receiver and the binding are set up, so that the binding can be
		// delivered before any test body uses audio.
		host.dispatch();
	}

	/**
	 * Registers uri's duration with the shadow player so it can be prepared, and returns the uri
	 * so the call can nest inside others; the 0 is the preparation delay.
	 */
	private static String media(String uri, int durationMs) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
		return uri;
	}

	/**
	 * Every track gets the same duration and the AUDIO source type, with a title of "Title " plus
	 * its uri; each uri is registered through media on the way.
	 */
	private static Playlist playlist(int durationMs, String... uris) {
		Playlist playlist = new Playlist("list", "List");
		for (String uri : uris) {
			playlist.tracks.add(new AudioItem(media(uri, durationMs), "Title " + uri, null, SourceType.AUDIO));
		}
		return playlist;
	}

	/**
	 * Makes count distinct loopback uris numbered from 0, e.g. count 3 gives 0.mp3, 1.mp3 and
	 * 2.mp3.
	 */
	private static String[] remote(int count) {
		String[] uris = new String[count];
		for (int i = 0; i < count; i++) uris[i] = "http://127.0.0.1/" + i + ".mp3";
		return uris;
	}

	/**
	 * A trackIndex below 0 sends the bare action, as PAUSE or STOP are sent here; 0 or more also
	 * adds TRACK_INDEX and PLAYER_TYPE 2.
	 */
	private void start(String action, int trackIndex) {
		Intent intent = new Intent(action);
		if (trackIndex >= 0) intent.putExtra(X + "extra.TRACK_INDEX", trackIndex).putExtra(X + "extra.PLAYER_TYPE", 2);
		host.app.startService(intent);
		host.dispatch();
	}

	/**
	 * Advances the main looper's clock by ms and runs every task that falls due by then; idle(0)
	 * runs only tasks already due.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void assertSource(String expected, AudioService service) {
		// Reads the shadow of the service's controller.player, so it checks the data source the
		// MediaPlayer was last given, not anything the service reports about itself.
		assertEquals(DataSource.toDataSource(expected), shadowOf(service.controller.player).getDataSource());
	}

	private List<Intent> received(String action) {
		List<Intent> found = new ArrayList<>();
		// Matches the full action name, so broadcasts of one kind keep their relative order.
		for (Intent intent : broadcasts) if (intent.getAction().equals(X + "broadcast." + action)) found.add(intent);
		return found;
	}

	/**
	 * The STATE extra of each STATE_CHANGED broadcast in arrival order, e.g. Preparing then
	 * Playing after one PLAY.
	 */
	private List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent intent : received("STATE_CHANGED")) states.add(intent.getStringExtra(X + "extra.STATE"));
		return states;
	}

	@Test
	public void playsTheTrackItIsToldAndReportsItsPosition() {
		// Three 60-second tracks; the one at index 1 is played.
		Playlist playlist = playlist(60000, remote(3));
		audio.setPlaylist(playlist);
		start(X + "audio.action.PLAY", 1);

		assertSource(playlist.getItemUri(1), audio);
		// Exactly two state broadcasts: any extra state sent on PLAY fails this.
		assertEquals(List.of("Preparing", "Playing"), states());
		for (Intent state : received("STATE_CHANGED")) {
			assertEquals(2, state.getIntExtra(X + "extra.PLAYER_TYPE", 0));
			assertTrue(playlist.getItem(1).matches((AudioItem) state.getParcelableExtra(X + "extra.CURRENT_ITEM")));
		}
		// Non-zero flags show that a foreground notification was posted while playing.
		assertTrue(shadowOf(audio).getLastForegroundNotification().flags != 0);

		// Three seconds of simulated time must yield at least three position updates for the
		// playing file, each later than the one before and the last at or past 2000 ms.
		idle(3000);
		List<Intent> positions = received("POSITION_CHANGED");
		assertTrue(positions.size() >= 3);
		int last = -1;
		for (Intent position : positions) {
			assertEquals(playlist.getItemUri(1), position.getStringExtra(X + "extra.FILE"));
			int ms = position.getIntExtra(X + "extra.SEEK_POSITION", -1);
			assertTrue(ms > last);
			last = ms;
		}
		assertTrue(last >= 2000);
	}

	@Test
	public void pausesResumesSeeksAndStops() {
		audio.setPlaylist(playlist(60000, remote(1)));
		start(X + "audio.action.PLAY", 0);
		// Two seconds in, so the position saved at pause is well above zero.
		idle(2000);

		start(X + "audio.action.PAUSE", -1);
		assertEquals(PlayerState.Paused, audio.getPlayerState());
		int paused = audio.getPosition();
		// Time that passes while paused must not move the position: after resuming it still equals
		// the value read at pause.
		idle(2000);
		start(X + "audio.action.PLAY", -1);
		assertEquals(PlayerState.Playing, audio.getPlayerState());
		assertEquals(paused, audio.getPosition());

		audio.seekTo(30000);
		// idle(0) runs the already-due work of the seek before the position is read.
		idle(0);
		assertEquals(30000, audio.getPosition());

		start(X + "audio.action.STOP", -1);
		assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
		// Once stopped, the position reads -1 and the service is out of the foreground.
		assertEquals(-1, audio.getPosition());
		assertTrue(shadowOf(audio).isForegroundStopped());
	}

	@Test
	public void completionMovesOnByTheRepeatMode() {
		// One-second tracks, so each idle(1500) runs past the end of the track that is playing.
		Playlist playlist = playlist(1000, remote(3));
		audio.setPlaylist(playlist);
		// Set before any PLAY; the completion steps below rely on it.
		audio.setContinuousPlay(true);

		audio.setRepeatMode(RepeatMode.ALL_TRACKS);
		start(X + "audio.action.PLAY", 2);
		// Cleared after the PLAY, so the TRACK_CHANGED read below can only come from the
		// completion.
		broadcasts.clear();
		idle(1500);
		// With ALL_TRACKS, completing the last track (index 2) wraps to index 0.
		assertEquals(0, received("TRACK_CHANGED").get(0).getIntExtra(X + "extra.TRACK_INDEX", -1));
		assertSource(playlist.getItemUri(0), audio);
		// the cache keeps each remote item's state: the one left behind reads stopped
		assertEquals(DownloadState.STOPPED, audio.cacheService.getStatus(playlist.getItemUri(2)));
		// The item now playing, index 0, reads as streaming.
		assertEquals(DownloadState.STREAMING, audio.cacheService.getStatus(playlist.getItemUri(0)));

		// ONE_TRACK replays track 0: the source is unchanged and playback goes on.
		audio.setRepeatMode(RepeatMode.ONE_TRACK);
		idle(1500);
		assertSource(playlist.getItemUri(0), audio);
		assertTrue(audio.isPlaying());

		// With OFF, finishing the last track stops the player and leaves the index at 2 instead of
		// wrapping.
		audio.setRepeatMode(RepeatMode.OFF);
		start(X + "audio.action.PLAY", 2);
		idle(1500);
		assertEquals(PlayerState.Stopped, audio.getPlayerState());
		assertEquals(2, audio.getTrackIndex());
	}

	@Test
	public void aDownloadedItemPlaysFromItsCachedFile() throws Exception {
		// Port 0 lets the system choose a free port, and url reads that port back.
		try (LocalHttpServer server = new LocalHttpServer(0)) {
			String uri = server.url("/episode.mp3");
			server.serve("/episode.mp3", 200, "audio/mpeg", new byte[1000]);
			AudioCacheService cache = host.service(AudioCacheService.class);
			// The cache service downloads the 1000-byte body; the test waits until the uri is
			// cached, then registers the cached file's path with the shadow player, because that
			// path is what playback must open.
			cache.requestDownload(uri, false, false);
			host.await(() -> cache.isCached(uri));
			media(cache.getFilePath(uri), 60000);

			Playlist playlist = playlist(60000, uri);
			audio.setPlaylist(playlist);
			start(X + "audio.action.PLAY", 0);
			// The player is given the local file path, not the remote uri.
			assertSource(cache.getFilePath(uri), audio);
			assertTrue(audio.isPlayingCachedFile());
			assertFalse(audio.isStreaming());
		}
	}

	@Test
	public void aMediaErrorIsBroadcastAndStops() {
		Playlist playlist = playlist(60000, remote(1));
		// The error is scheduled 500 ms into playback, so the idle(1000) below runs past it.
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
		info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getItemUri(0)), info);
		audio.setPlaylist(playlist);
		start(X + "audio.action.PLAY", 0);
		idle(1000);

		assertEquals(PlayerState.Stopped, audio.getPlayerState());
		assertEquals("Stopped", states().get(states().size() - 1));
		// The ERROR broadcast must carry a non-empty message.
		assertTrue(received("ERROR").get(0).getStringExtra(X + "extra.ERROR_MESSAGE").length() > 0);
	}

	@Test
	public void aNewTrackStartsAtSeekToALiveStreamCannotSeekAndLostFocusPauses() {
		Playlist playlist = playlist(60000, remote(2));
		// Track 1 becomes a live stream; track 0 stays ordinary audio.
		playlist.tracks.get(1).sourceType = SourceType.STREAM;
		audio.setPlaylist(playlist);
		// Built by hand because it carries SEEK_TO and no PLAYER_TYPE; the new track must start
		// 20000 ms in.
		host.app.startService(new Intent(X + "audio.action.PLAY").putExtra(X + "extra.TRACK_INDEX", 0).putExtra(X + "extra.SEEK_TO", 20000));
		host.dispatch();
		assertEquals(20000, audio.getPosition());

		start(X + "audio.action.PLAY", 1);
		audio.seekTo(30000);
		idle(0);
		// A seek on the live stream has no effect, so the position stays under a second.
		assertTrue(audio.getPosition() < 1000);

		// The focus listener is called directly with AUDIOFOCUS_LOSS, and the player must answer
		// by pausing.
		audio.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertTrue(audio.isPaused());
	}

	@Test
	public void soundboardPlaysUrlsAndObeysItsActionsSilently() {
		// The soundboard is reached through host.service rather than through a binding.
		SoundboardService board = host.service(SoundboardService.class);
		board.setPlaylist(playlist(60000, remote(1)));
		String url = media("http://127.0.0.1/sound.mp3", 60000);
		// The URL action carries the uri as intent data and names SoundboardService explicitly.
		host.app.startService(new Intent(X + "soundboard.action.URL", Uri.parse(url), host.app, SoundboardService.class));
		host.dispatch();
		assertSource(url, board);
		assertTrue(board.isPlaying());
		idle(2000);

		// After two seconds of the URL, PLAY reads position 0, and a second later playback is at
		// 1000 ms or more.
		start(X + "soundboard.action.PLAY", -1);
		assertEquals(0, board.getPosition());
		idle(1000);
		assertTrue(board.isPlaying() && board.getPosition() >= 1000);

		start(X + "soundboard.action.PAUSE", -1);
		assertTrue(board.isPaused());
		start(X + "soundboard.action.REWIND", -1);
		assertEquals(0, board.getPosition());
		// SKIP switches the source to the playlist's first item and keeps playing.
		start(X + "soundboard.action.SKIP", -1);
		assertSource(board.getPlaylist().getItemUri(0), board);
		assertTrue(board.isPlaying());
		start(X + "soundboard.action.STOP", -1);
		assertEquals(PlayerState.Stopped, board.getPlayerState());
		// None of the soundboard actions sent any of the five collected broadcasts.
		assertTrue(broadcasts.isEmpty());
	}
}
