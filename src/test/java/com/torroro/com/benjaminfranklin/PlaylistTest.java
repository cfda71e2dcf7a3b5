/*
 * Exercises the playlist managers as started services and the Playlist model they pass around.
 * listen collects the LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR broadcasts of the Podcast2060
 * and Audio18840 managers into received. await removes the first match it finds, so each call uses
 * up one broadcast and the next call waits for a later one. Podcast tests serve a three-item RSS
 * feed from LocalHttpServer on port 8088, and stopServer closes it after each test. The last two
 * tests check Playlist navigation and parceling and the date and duration helpers, without
 * services.
 */
package com.torroro.com.benjaminfranklin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Action and broadcast prefix of the Podcast2060 manager; the Audio18840 prefix is built from
     * Audio18840_PlaylistManager.Name.
     */
    private static final String PODCAST = "com.torroro.com.benjaminfranklin.Podcast2060.PlaylistManager.";
    /**
     * Extra names are shared by both managers, unlike their action prefixes.
     */
    private static final String EXTRA = "com.torroro.com.benjaminfranklin.PlaylistManager.extra.";
    /**
     * The itunes namespace is declared at the root so the itunes:duration tags inside each item
     * are well-formed XML.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Feed</title>"
            + item(1) + item(2) + item(3) + "</channel></rss>";

    private final ServiceHost host = new ServiceHost();
    private final Application context = host.app;
    private final List<Intent> received = new ArrayList<Intent>();
    private LocalHttpServer server;

    /**
     * Item n gets duration 1:0n, so item 2 has 1:02, that is 62 seconds, and its enclosure points
     * at e2.mp3 on port 8088.
     */
    private static String item(int n) {
        return "<item><title>Episode " + n + "</title><description>About " + n + "</description>"
                + "<pubDate>Tue, 01 Oct 2013 1" + n + ":00:00 +0000</pubDate><itunes:duration>1:0" + n + "</itunes:duration>"
                + "<enclosure url=\"http://127.0.0.1:8088/e" + n + ".mp3\" type=\"audio/mpeg\"/></item>";
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String manager : new String[] { PODCAST, "com.torroro.com.benjaminfranklin." + Audio18840_PlaylistManager.Name + "." }) {
            for (String broadcast : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" }) {
                filter.addAction(manager + "broadcast." + broadcast);
            }
        }
        // With CATEGORY_DEFAULT in the filter, broadcasts carrying that category also match;
        // broadcasts with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.close();
        }
    }

    private void start(Intent intent) {
        // The start and its dispatch always go together, before any wait on broadcasts.
        context.startService(intent);
        host.dispatch();
    }

    /** Waits for the next broadcast of the given kind and takes it. */
    private Intent await(final String broadcast) {
        // A one-slot array lets the lambda hand back the intent it found.
        final Intent[] found = new Intent[1];
        host.await(() -> {
            for (Intent intent : received) {
                if (intent.getAction().endsWith("broadcast." + broadcast)) {
                    // Removing inside the for-each works only because the loop returns straight
                    // after; going on would throw ConcurrentModificationException.
                    received.remove(intent);
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** EXPAND of the playlist with the four arrays, saving it to filename afterwards, as the screens ask for it. */
    private static Intent expand(Intent intent, Playlist playlist, int files, int titles, int descriptions, int types, String filename) {
        // Always asks for a save after expanding, so callers can await PLAYLIST_SAVED after
        // PLAYLIST_EXPANDED.
        return intent.putExtra(EXTRA + "PLAYLIST", playlist).putExtra(EXTRA + "FILES_RES_ID", files)
                .putExtra(EXTRA + "TITLES_RES_ID", titles).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", types).putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent podcastExpand() {
        return expand(new Intent(PODCAST + "action.EXPAND", null, context, Podcast2060_PlaylistManager.class),
                new PlaylistExpander(context).setPlaylistId("Podcast2060/podcast_playlist_196149_2706_2060")
                        .setExpandTrigger(ExpandTrigger.MANUAL).setShuffleMode(PlaybackOrder.SEQUENTIAL).setRepeatMode(RepeatMode.OFF)
                        .setEpisodeActivity("com.torroro.com.benjaminfranklin.Podcast2060_Episode").build(),
                R.array.Podcast2060_track_files, R.array.Podcast2060_track_titles, R.array.Podcast2060_track_descriptions,
                R.array.Podcast2060_track_types, "Podcast2060_playlist.json");
    }

    /**
     * maxAge is how old the saved file may be, in ms, for LOAD to answer LOADED rather than STALE.
     */
    private Intent podcastLoad(String filename, long maxAge) {
        Intent intent = new Intent(PODCAST + "action.LOAD", null, context, Podcast2060_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private Playlist expandPodcast() throws Exception {
        // Fixed at 8088 because the feed's enclosure uris name that port; stopServer frees it for
        // the next test.
        server = new LocalHttpServer(8088);
        server.serve("/podcast.xml", 200, "application/rss+xml", FEED.getBytes("UTF-8"));
        start(podcastExpand());
        // EXPANDED comes first and carries the playlist; SAVED follows and names the file written.
        Playlist playlist = await("PLAYLIST_EXPANDED").getParcelableExtra(EXTRA + "PLAYLIST");
        assertEquals("Podcast2060_playlist.json", await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        return playlist;
    }

    @Test
    public void podcastExpandReadsTheFeedAndSaves() throws Exception {
        Playlist playlist = expandPodcast();
        // isExpandable is answered from the track type and file arrays alone.
        assertTrue(Playlist.isExpandable(context, R.array.Podcast2060_track_types, R.array.Podcast2060_track_files));
        assertEquals(3, playlist.size());
        AudioItem item = playlist.getItem(1);
        assertEquals("Episode 2", item.getTitle());
        assertEquals("http://127.0.0.1:8088/e2.mp3", item.getUri());
        // The feed's 1:02 reads as 62.
        assertEquals(62, item.getDuration());
        // The stored pubDate string must parse back to the instant given in the feed.
        assertEquals(1380628800000L, DateParser.parse(item.getPubDate()).getTime());
        assertTrue(item.isDownloadable());
        // The saved file lands in the app's files dir.
        assertTrue(new File(context.getFilesDir(), "Podcast2060_playlist.json").exists());
    }

    /** A LOAD of a file that holds no playlist: NOT_LOADED with ERROR_LOADING. */
    private void loadsNoPlaylistFrom(Intent load) throws Exception {
        // Writes text that holds no playlist to bad.json in the app's files dir; the putExtra
        // below then points the LOAD at that file, replacing any filename it carried.
        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("no playlist".getBytes("UTF-8"));
        }
        start(load.putExtra(EXTRA + "FILENAME", "bad.json"));
        assertEquals("ERROR_LOADING", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void podcastLoadIsFreshStaleOrNotFound() throws Exception {
        // Loaded back from the saved file, the playlist must match the expanded one, pubDate
        // included.
        Playlist expanded = expandPodcast();
        start(podcastLoad("Podcast2060_playlist.json", 60000));
        Playlist loaded = await("PLAYLIST_LOADED").getParcelableExtra(EXTRA + "PLAYLIST");
        assertTrue(loaded.isIdenticalTo(expanded));
        assertEquals(expanded.getItem(2).getPubDate(), loaded.getItem(2).getPubDate());

        // Sleeping 20 ms makes the file older than the 1 ms max age, so LOAD answers STALE.
        Thread.sleep(20);
        start(podcastLoad("Podcast2060_playlist.json", 1));
        assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // A file never written answers NOT_FOUND.
        start(podcastLoad("missing.json", 60000));
        assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // The empty filename here is replaced by bad.json inside loadsNoPlaylistFrom.
        loadsNoPlaylistFrom(podcastLoad("", 60000));
        // Checked once every LOAD above has answered.
        assertFalse(Podcast2060_PlaylistManager.isLoading(context));
    }

    @Test
    public void podcastExpandFailsOrIsCancelled() throws Exception {
        // First failure: the TITLES_RES_ID extra is removed.
        Intent noTitles = podcastExpand();
        noTitles.removeExtra(EXTRA + "TITLES_RES_ID");
        start(noTitles);
        assertEquals("ERROR_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));

        // Second failure: no server is running yet, so the feed cannot be fetched.
        start(podcastExpand());
        assertEquals("ERROR_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));

        server = new LocalHttpServer(8088);
        // Third failure: a text body that holds no RSS feed.
        server.serve("/podcast.xml", 200, "text/plain", "no feed here".getBytes("UTF-8"));
        start(podcastExpand());
        assertEquals("ERROR_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));

        // A feed in 4 KB pieces a second apart: CANCEL arrives while it is being read.
        server.serveSlowly("/podcast.xml", 200, "application/rss+xml", FEED.replace("<channel>", "<channel><!--" + " ".repeat(8192) + "-->").getBytes("UTF-8"), 1000);
        start(podcastExpand());
        // The failed plain-text expand fetched the feed once, so a second hit means this slow read
        // has begun.
        host.await(() -> server.hits("/podcast.xml") == 2);
        start(new Intent(PODCAST + "action.CANCEL", null, context, Podcast2060_PlaylistManager.class));
        assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        // Once the cancel error is taken, no other broadcast is waiting.
        assertTrue(received.isEmpty());
    }

    @Test
    public void audioManagerExpandsSavesAndLoads() throws Exception {
        // The audio manager expands from its resource arrays alone; no server is started.
        start(expand(new Intent(Audio18840_PlaylistManager.ACTION_EXPAND, null, context, Audio18840_PlaylistManager.class),
                new PlaylistExpander(context).setPlaylistId("Audio18840/audio_playlist_18840").setRepeatMode(RepeatMode.OFF).build(),
                R.array.Audio18840_track_files, R.array.Audio18840_track_titles, R.array.Audio18840_track_descriptions,
                R.array.Audio18840_track_types, "Audio18840_playlist.json"));
        Playlist expanded = await("PLAYLIST_EXPANDED").getParcelableExtra(EXTRA + "PLAYLIST");
        assertEquals(12, expanded.size());
        assertEquals("Track 2", expanded.getItem(1).getTitle());
        await("PLAYLIST_SAVED");

        Intent load = new Intent(Audio18840_PlaylistManager.ACTION_LOAD, null, context, Audio18840_PlaylistManager.class);
        load.putExtra(EXTRA + "FILENAME", "Audio18840_playlist.json");
        start(load);
        assertTrue(expanded.isIdenticalTo((Playlist) await("PLAYLIST_LOADED").getParcelableExtra(EXTRA + "PLAYLIST")));
        // This LOAD has no MAX_AGE_MILLISECS, and loadsNoPlaylistFrom gives it FILENAME bad.json.
        loadsNoPlaylistFrom(new Intent(Audio18840_PlaylistManager.ACTION_LOAD, null, context, Audio18840_PlaylistManager.class));
        assertFalse(Audio18840_PlaylistManager.isLoading(context));

        // EXPAND with a playlist but none of the resource arrays fails.
        start(new Intent(Audio18840_PlaylistManager.ACTION_EXPAND, null, context, Audio18840_PlaylistManager.class)
                .putExtra(EXTRA + "PLAYLIST", expanded));
        assertEquals("ERROR_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatModeAndParcelingKeepsThePlaylist() {
        // Three tracks with the current track at 2, the last, and position 5000; the type strings
        // audio and stream set each item's source type.
        Playlist playlist = new PlaylistExpander("id", "title").setDescription("d").setPosition(5000).setCurrentTrack(2)
                .addTracks(new String[] { "a.mp3", "http://127.0.0.1/b.mp3", "/c.mp3" }, new String[] { "A", "B", "C" },
                        new String[] { "", "", "" }, new String[] { "audio", "stream", "audio" })
                .build();
        // Before any repeat mode is set, a manual next from the last track returns false and the
        // index stays 2.
        assertFalse(playlist.next(AdvanceTrigger.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setRepeatMode(RepeatMode.ONE_TRACK);
        // ONE_TRACK: a completion stays on track 2, but a manual next still moves on, wrapping to
        // 0.
        assertTrue(playlist.next(AdvanceTrigger.COMPLETION));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(AdvanceTrigger.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
        // ALL_TRACKS: previous from 0 wraps to 2, and a completion from 2 wraps to 0.
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(AdvanceTrigger.COMPLETION));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setRepeatMode(RepeatMode.OFF);
        // OFF: previous from 0 returns false and stays put; index 3, one past the end, gives null
        // rather than throwing.
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
        assertNull(playlist.getItem(3));

        playlist.setPlaybackState(PlayerState.Paused);
        // Written to a Parcel and read back, the copy must keep position, description, index,
        // player state and each item's source kind.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(playlist, 0);
        parcel.setDataPosition(0);
        Playlist copy = parcel.readParcelable(Playlist.class.getClassLoader());
        assertTrue(copy.isIdenticalTo(playlist));
        assertEquals(5000, copy.getPosition());
        assertEquals("d", copy.getDescription());
        assertEquals(0, copy.getCurrentIndex());
        assertEquals(PlayerState.Paused, copy.getPlayerState());
        // a.mp3 reads as an asset, the second item, typed stream, as a live stream, and the
        // absolute /c.mp3 as a local file.
        assertTrue(copy.getItem(0).isAsset() && copy.getItem(1).getSourceType().isLiveStream() && copy.getItem(2).isLocalFile());
    }

    @Test
    public void datesAndTimesReadAndShowAsFeedsAndScreensUseThem() {
        // A mail-style date in GMT and an ISO-style time two hours ahead name the same instant and
        // parse to one value; text that is no date gives null.
        assertEquals(1380708000000L, DateParser.parse("Wed, 2 Oct 2013 10:00 GMT").getTime());
        assertEquals(1380708000000L, DateParser.parse("2013-10-02T12:00:00+02:00").getTime());
        assertNull(DateParser.parse("next Tuesday"));
        // 3723000 ms is 1 h 2 min 3 s, shown as 1:02:03; zero seconds shows as 0:00.
        assertEquals("1:02:03", DurationFormatter.formatMillis(3723000));
        assertEquals("0:00", DurationFormatter.formatSeconds(0));
        // 1536 bytes is 1.5 KB and 2097152 is 2.0 MB, filled into the format's two slots in that
        // order.
        assertEquals("1.5 KB of 2.0 MB", DurationFormatter.formatProgress(1536, 2097152, "%1$s of %2$s"));
        // 5000000000 is past Integer.MAX_VALUE and is clamped to it rather than overflowing.
        assertEquals(Integer.MAX_VALUE, DurationFormatter.toProgressValue(5000000000L));
    }
}
