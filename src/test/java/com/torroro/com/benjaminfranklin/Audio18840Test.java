/*
 * Robolectric tests of the Audio screen. Each test opens the screen through the launcher's second
 * list entry, waits through ServiceHost until the playlist is ready and both services are bound,
 * then drives taps and the main looper's clock. Every track file is registered with
 * ShadowMediaPlayer as 60 seconds long, so the seek bar and time texts are predictable. Playlist
 * manager broadcasts are recorded by action suffix to check the load and save order, and settle
 * lets pending work finish after each test.
 */
package com.torroro.com.benjaminfranklin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio18840Test {
	/**
	 * Supplies the application and the helpers that reach services, wait on conditions and settle
	 * pending work.
	 */
	private final ServiceHost host = new ServiceHost();
	private final List<String> managerBroadcasts = new ArrayList<>();
	private String[] files;
	private ActivityController<Audio18840> controller;

	@Before
	public void mediaAndListener() {
		files = host.app.getResources().getStringArray(R.array.Audio18840_track_files);
		for (String file : files) {
			// MediaInfo(60000, 0) means a 60000 ms duration and no preparation delay, so the seek
			// bar's max is 60000 and the total time reads 1:00.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		IntentFilter filter = new IntentFilter(Audio18840_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audio18840_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audio18840_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addAction(Audio18840_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		// A broadcast that carries the default category matches only if the filter lists that
		// category too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps only the text after the last dot, so an action ending in ".PLAYLIST_SAVED"
				// is stored as PLAYLIST_SAVED.
				managerBroadcasts.add(intent.getAction().replaceAll(".*\\.", ""));
			}
		}, filter);
	}

	@After
	public void settle() {
		host.settle();
	}

	/** Opens the screen with the intent the launcher's Audio section starts; waits for its tracks and services. */
	private Audio18840 open() {
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		// Position 1 is the Audio entry. The click makes the launcher start an activity, and that
		// started intent is replayed into a fresh controller so the screen gets the same extras.
		launcher.getListView().performItemClick(null, 1, 1);
		controller = Robolectric.buildActivity(Audio18840.class, shadowOf(launcher).getNextStartedActivity()).setup();
		Audio18840 audio = controller.get();
		// Tests may act only once the playlist exists and both the playback and cache services are
		// bound.
		host.await(() -> audio.currentPlaylist != null && audio.serviceBound && audio.cacheBound);
		return audio;
	}

	private static void idle(long ms) {
		// Advances the main looper's clock by ms and runs whatever falls due, which drives the
		// screen's timers.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static String text(Audio18840 audio, int id) {
		return ((TextView) audio.findViewById(id)).getText().toString();
	}

	private static boolean shown(Audio18840 audio, int id) {
		return audio.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Plays the second track as a tap on it does, and waits until it plays. */
	private Audio18840 playSecondTrack() {
		Audio18840 audio = open();
		// Index 1 is the second track; the tap goes through the list's own click path.
		shadowOf(audio.getListView()).performItemClick(1);
		host.await(audio::isPlaying);
		return audio;
	}

	@Test
	public void opensWithItsExpandedTrackListSavedThenLoadsItOnTheNextStart() {
		Audio18840 audio = open();
		assertEquals("Audio", audio.getSupportActionBar().getTitle());
		ListView list = audio.getListView();
		assertEquals(files.length, list.getAdapter().getCount());
		assertEquals("Track 1", ((TextView) list.getChildAt(0).findViewById(R.id.track_title)).getText().toString());
		// The save comes after the expand, so the test waits for it before checking the full
		// order.
		host.await(() -> managerBroadcasts.contains("PLAYLIST_SAVED"));
		// A first start finds no saved playlist, expands the track list, then saves it.
		assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts);

		managerBroadcasts.clear();
		Audio18840 again = open();
		// The second start loads the saved list and neither expands nor saves again.
		assertEquals(List.of("PLAYLIST_LOADED"), managerBroadcasts);
		assertEquals(files.length, again.getListView().getAdapter().getCount());
		// Index 11 checks that a late track kept its uri through save and load, which needs at
		// least twelve track files.
		assertEquals(files[11], again.currentPlaylist.getItemUri(11));
	}

	@Test
	public void aTapOnTheSecondTrackPlaysItAndTheSeekBarAndTimeMoveEachSecond() {
		Audio18840 audio = playSecondTrack();
		// The player's data source confirms that the second file was the one set.
		assertEquals(DataSource.toDataSource(files[1]), shadowOf(audio.audioService.controller.player).getDataSource());
		assertTrue(shown(audio, R.id.pause));
		assertFalse(shown(audio, R.id.play));
		ListView list = audio.getListView();
		assertTrue(list.getChildAt(1).findViewById(R.id.now_playing).getVisibility() == View.VISIBLE);
		assertTrue(list.getChildAt(0).findViewById(R.id.now_playing).getVisibility() != View.VISIBLE);

		assertEquals(60000, audio.seekBar.getMax());
		assertEquals("1:00", text(audio, R.id.time_total));
		// Each 1000 ms step must move progress by at least 1000 and the time text to the next
		// second: 0:01, then 0:02, then 0:03.
		for (String time : new String[] {"0:01", "0:02", "0:03"}) {
			int before = audio.seekBar.getProgress();
			idle(1000);
			assertTrue(audio.seekBar.getProgress() >= before + 1000);
			assertEquals(time, text(audio, R.id.time_current));
		}
	}

	@Test
	public void pauseShowsPlayAndBlinksTheTimeAndPlayResumes() {
		Audio18840 audio = playSecondTrack();
		idle(2000);
		audio.findViewById(R.id.pause).performClick();
		host.await(() -> audio.audioService.isPaused());
		assertTrue(shown(audio, R.id.play));
		assertFalse(shown(audio, R.id.pause));
		int position = audio.seekBar.getProgress();

		List<Boolean> visible = new ArrayList<>();
		// Four half-second steps cover two seconds, enough to see the blinking time both shown and
		// hidden.
		for (int i = 0; i < 4; i++) {
			idle(500);
			visible.add(shown(audio, R.id.time_current));
		}
		assertTrue(visible.contains(true) && visible.contains(false));
		// Progress must not move while paused.
		assertEquals(position, audio.seekBar.getProgress());

		audio.findViewById(R.id.play).performClick();
		host.await(audio::isPlaying);
		// Play resumes the same track index instead of starting over.
		assertEquals(1, audio.audioService.getTrackIndex());
		assertTrue(shown(audio, R.id.pause));
		assertTrue(shown(audio, R.id.time_current));
		idle(2000);
		// After resuming, the time text stops blinking: it is still shown two seconds later.
		assertTrue(shown(audio, R.id.time_current));
		assertTrue(audio.seekBar.getProgress() > position);
	}

	@Test
	public void backOnTheScreenTheMarkedTrackResumesWhereItWasPaused() {
		Audio18840 audio = open();
		shadowOf(audio.getListView()).performItemClick(2);
		host.await(audio::isPlaying);
		idle(3000);
		audio.findViewById(R.id.pause).performClick();
		// The test also waits for the save, so the paused position is stored before the screen is
		// destroyed.
		host.await(() -> audio.audioService.isPaused() && managerBroadcasts.contains("PLAYLIST_SAVED"));
		int position = audio.audioService.getPosition();
		controller.pause().stop().destroy();

		Audio18840 again = open();
		assertEquals(View.VISIBLE, again.getListView().getChildAt(2).findViewById(R.id.now_playing).getVisibility());
		again.findViewById(R.id.play).performClick();
		host.await(again::isPlaying);
		assertEquals(2, again.audioService.getTrackIndex());
		int resumed = again.audioService.getPosition();
		// The resumed position must be at or after the paused one and less than a second past it;
		// for example, a pause at 3000 allows 3000 to 3999.
		assertTrue(resumed + " after " + position, resumed >= position && resumed < position + 1000);
	}

	@Test
	public void draggingTheSeekBarSeeksThePlayerAndShowsTheTimeButOnlyMovesTheTimeWhilePaused() {
		Audio18840 audio = playSecondTrack();
		// Calls the listener directly with fromUser true, as a user drag would.
		shadowOf(audio.seekBar).getOnSeekBarChangeListener().onProgressChanged(audio.seekBar, 30000, true);
		// idle(0) runs work already posted without moving the clock.
		idle(0);
		assertEquals(30000, audio.audioService.getPosition());
		assertEquals("0:30", text(audio, R.id.time_current));

		audio.findViewById(R.id.pause).performClick();
		host.await(() -> audio.audioService.isPaused());
		shadowOf(audio.seekBar).getOnSeekBarChangeListener().onProgressChanged(audio.seekBar, 45000, true);
		idle(0);
		// While paused, the player stays at 30000; only the time text follows the bar to 0:45.
		assertEquals(30000, audio.audioService.getPosition());
		assertEquals("0:45", text(audio, R.id.time_current));
	}

	@Test
	public void withMoreTracksThanFitTheScrollHintAppearsOnce() {
		Audio18840 audio = open();
		// Whether the hint shows is decided after layout, so the looper runs for 100 ms first.
		idle(100);
		assertTrue(shown(audio, R.id.scroll_hint));

		audio.findViewById(R.id.scroll_hint).setVisibility(View.GONE);
		// After hiding the hint, showing the same playlist again and laying it out, the hint must
		// stay hidden, so it appears only once.
		audio.showPlaylist(audio.currentPlaylist);
		audio.getListView().requestLayout();
		idle(100);
		assertFalse(shown(audio, R.id.scroll_hint));
	}
}
