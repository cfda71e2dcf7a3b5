/*
 * Collects playlist fields through chained setters, then build() turns them into a Playlist:
 * tracks from setTracks come first, then each entry from addTracks in order, with feed entries
 * downloaded and parsed into one track per playable RSS item. The job state moves from PENDING to
 * RUNNING to FINISHED or FAILED under this object's lock, and a cancel at any point wins, because
 * moveTo never leaves CANCELLED. A feed that cannot be fetched or is not RSS fails the whole build
 * instead of being skipped.
 */
package com.torroro.com.benjaminfranklin;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist. Tracks set with setTracks are taken as they are; entries added with
 * addTracks are expanded by build(): a feed entry (type "podcast") is fetched over HTTP and each
 * RSS 2.0 item with an enclosure becomes a track, any other entry becomes one track.
 *
 * build() runs on a playlist manager's worker thread; cancel() may come from the main thread
 * while it runs: the job is then marked cancelled and build() returns null when it ends.
 */
public class PlaylistExpander {
    private static final String ITUNES_NAMESPACE = "http://www.itunes.com/dtds/podcast-1.0.dtd";

    private String id;
    private final String title;
    private String description;
    private String author;
    private String image;
    /**
     * Tracks that go into the playlist unchanged; build() appends the expanded entries to this
     * same list.
     */
    private final ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();
    /**
     * Each entry holds file, title, description and type, in that order, as build() reads them by
     * index.
     */
    private final ArrayList<String[]> entries = new ArrayList<String[]>();
    /**
     * Passed through Playlist.setCurrentTrack in build(), which turns any index outside the track
     * list into -1.
     */
    private int currentTrack = -1;
    private int position;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlaybackOrder shuffleMode = PlaybackOrder.SEQUENTIAL;
    private ExpandTrigger expandTrigger = ExpandTrigger.MANUAL;
    private String episodeActivity;

    /**
     * Read and written only in synchronized methods, so a cancel from the main thread is seen by
     * the worker's next moveTo.
     */
    private JobState state = JobState.PENDING;

    public PlaylistExpander(Context context) {
        this(null, null);
    }

    public PlaylistExpander(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public PlaylistExpander setPlaylistId(String id) {
        this.id = id;
        return this;
    }

    public PlaylistExpander setDescription(String description) {
        this.description = description;
        return this;
    }

    public PlaylistExpander setAuthor(String author) {
        this.author = author;
        return this;
    }

    public PlaylistExpander setImage(String image) {
        this.image = image;
        return this;
    }

    public PlaylistExpander setCurrentTrack(int currentTrack) {
        this.currentTrack = currentTrack;
        return this;
    }

    public PlaylistExpander setPosition(int position) {
        this.position = position;
        return this;
    }

    public PlaylistExpander setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    public PlaylistExpander setShuffleMode(PlaybackOrder shuffleMode) {
        this.shuffleMode = shuffleMode;
        return this;
    }

    public PlaylistExpander setExpandTrigger(ExpandTrigger expandTrigger) {
        this.expandTrigger = expandTrigger;
        return this;
    }

    public PlaylistExpander setEpisodeActivity(String episodeActivity) {
        this.episodeActivity = episodeActivity;
        return this;
    }

    /** The tracks as they are, e.g. those of the playlist being expanded. */
    public PlaylistExpander setTracks(List<AudioItem> tracks) {
        // The items are added to this object's own list, so later changes to the caller's list do
        // not reach the playlist.
        this.tracks.clear();
        this.tracks.addAll(tracks);
        return this;
    }

    /** One track per entry of the four string arrays, without expanding feeds. */
    public PlaylistExpander setTracks(Context context, int filesId, int titlesId, int descriptionsId,
            int typesId) {
        Resources resources = context.getResources();
        String[] files = resources.getStringArray(filesId);
        String[] titles = resources.getStringArray(titlesId);
        String[] descriptions = resources.getStringArray(descriptionsId);
        String[] types = resources.getStringArray(typesId);
        // Replaces any earlier tracks. Titles, descriptions and types must each be at least as
        // long as files, or the loop throws ArrayIndexOutOfBoundsException; extra elements are
        // ignored.
        tracks.clear();
        for (int i = 0; i < files.length; i++) {
            tracks.add(new AudioItem(files[i], titles[i], descriptions[i], SourceType.fromName(types[i])));
        }
        return this;
    }

    /** Entries that build() expands, in the order given. */
    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
            String[] types) {
        // Files sets the count, with the same length rule as setTracks. Entries accumulate across
        // calls instead of replacing earlier ones.
        for (int i = 0; i < files.length; i++) {
            entries.add(new String[] { files[i], titles[i], descriptions[i], types[i] });
        }
        return this;
    }

    /**
     * @return the playlist, or null when cancelled or when a feed could not be read
     */
    public Playlist build() {
        // A job cancelled before it starts returns null without opening any connection.
        if (!moveTo(JobState.RUNNING)) {
            return null;
        }
        try {
            for (String[] entry : entries) {
                SourceType type = SourceType.fromName(entry[3]);
                if (type.isFeed()) {
                    // A feed adds all its playable items, possibly none, in document order; the
                    // entry's own title and description are not used for them.
                    tracks.addAll(readFeed(entry[0]));
                } else {
                    tracks.add(new AudioItem(entry[0], entry[1], entry[2], type));
                }
            }
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
            // Becomes FAILED unless the job was already cancelled, in which case it stays
            // CANCELLED.
            moveTo(JobState.FAILED);
            return null;
        }

        // Folder and player state are not set here and keep Playlist's defaults, null and Stopped.
        Playlist playlist = new Playlist(id, title);
        playlist.description = description;
        playlist.author = author;
        playlist.image = image;
        playlist.tracks.addAll(tracks);
        // For example, currentTrack 5 with three tracks leaves the playlist with no current track.
        playlist.setCurrentTrack(currentTrack);
        playlist.position = position;
        playlist.repeatMode = repeatMode;
        playlist.shuffleMode = shuffleMode;
        playlist.expandTrigger = expandTrigger;
        playlist.episodeActivity = episodeActivity;
        // A cancel that arrived while the feeds were read makes the finished playlist be dropped
        // and null returned.
        return moveTo(JobState.FINISHED) ? playlist : null;
    }

    /**
     * This also overwrites FINISHED or FAILED, so isCancelled can turn true after build() has
     * returned.
     */
    public synchronized void cancel() {
        state = JobState.CANCELLED;
    }

    public synchronized boolean isPending() {
        return state == JobState.PENDING;
    }

    public synchronized boolean isRunning() {
        return state == JobState.RUNNING;
    }

    public synchronized boolean isCancelled() {
        return state == JobState.CANCELLED;
    }

    /** A cancelled job stays cancelled. */
    private synchronized boolean moveTo(JobState next) {
        if (state == JobState.CANCELLED) {
            return false;
        }
        state = next;
        return true;
    }

    private List<AudioItem> readFeed(String url) throws IOException, XmlPullParserException {
        HttpURLConnection feedConnection = (HttpURLConnection) new URL(url).openConnection();
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces processed, plain RSS elements report an empty namespace and iTunes
            // elements report the iTunes one, which readItems tests.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser take the encoding from the XML declaration.
            parser.setInput(feedConnection.getInputStream(), null);
            return readItems(parser);
        } finally {
            // Runs after parsing whether it returned or threw.
            feedConnection.disconnect();
        }
    }

    private static List<AudioItem> readItems(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        List<AudioItem> items = new ArrayList<AudioItem>();
        // Set by a channel element anywhere in the document; without one the input is rejected
        // even if items were found.
        boolean haveChannel = false;
        // The item being filled, null between items, so tags outside an item, such as the
        // channel's own title, are ignored.
        AudioItem item = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                boolean rss = "".equals(parser.getNamespace());
                if (rss && "channel".equals(name)) {
                    haveChannel = true;
                } else if (rss && "item".equals(name)) {
                    item = new AudioItem(null, null, null, SourceType.AUDIO);
                } else if (item != null) {
                    if (rss && "enclosure".equals(name)) {
                        // The enclosure's url attribute becomes the track's uri; a missing
                        // attribute leaves it null, and the item is then dropped.
                        item.uri = parser.getAttributeValue(null, "url");
                    } else if (rss && "title".equals(name)) {
                        item.title = parser.nextText();
                    } else if (rss && "description".equals(name)) {
                        item.description = parser.nextText();
                    } else if (rss && "pubDate".equals(name)) {
                        item.pubDate = parser.nextText();
                    } else if (ITUNES_NAMESPACE.equals(parser.getNamespace()) && "duration".equals(name)) {
                        item.duration = parseDuration(parser.nextText());
                    } else if ("author".equals(name)) {
                        // Matched by local name in any namespace, so a plain author and an
                        // itunes:author both fill the artist, the later one overwriting the
                        // earlier.
                        item.artist = parser.nextText();
                    }
                }
            } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && item != null) {
                // An item without an enclosure has nothing to play.
                if (item.uri != null) {
                    // Added at the item's end tag, once all its children have been read.
                    items.add(item);
                }
                item = null;
            }
        }
        if (!haveChannel) {
            throw new XmlPullParserException("Not an RSS feed");
        }
        return items;
    }

    /** itunes:duration as seconds: "s", "m:ss" or "h:mm:ss"; 0 when unreadable. */
    private static int parseDuration(String text) {
        int seconds = 0;
        try {
            for (String part : text.trim().split(":")) {
                // Each colon shifts the total by one base-60 place: "1:02:03" gives (1*60+2)*60+3
                // = 3723, and "45" gives 45.
                seconds = seconds * 60 + Integer.parseInt(part);
            }
        } catch (NumberFormatException e) {
            // Any non-numeric part, e.g. "1:ab", makes the whole value 0 rather than a partial
            // sum.
            return 0;
        }
        return seconds;
    }
}
