/*
 * Saves and restores a Playlist as a JSON document in the app's private files, with a top-level
 * timestamp member beside the playlist object. load and save each set the job to RUNNING, then
 * finish it as FINISHED or FAILED unless it was cancelled meanwhile, in which case CANCELLED
 * stands. File errors are rethrown after marking FAILED, while malformed JSON in load is only
 * marked FAILED, so toPlaylist then returns whatever playlist was held before.
 */
package com.torroro.com.benjaminfranklin;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A playlist saved as JSON in the app's files directory, with the time it was saved.
 *
 * The playlist managers run load and save on their worker thread and may set state to CANCELLED
 * from the main thread.
 */
public class PlaylistFile {
    /** When the playlist was saved, in milliseconds since the epoch. */
    long timestamp;
    /**
     * Volatile because the worker thread writes it while the main thread may set CANCELLED or poll
     * it; each read sees the latest write.
     */
    volatile JobState state = JobState.PENDING;
    private Playlist playlist;

    public PlaylistFile() {
    }

    public PlaylistFile(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Reads the named file. A file that is not a saved playlist leaves the job FAILED.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    public void load(Context context, String filename) throws IOException {
        // Set without checking, so a cancel made before load starts is replaced by RUNNING.
        state = JobState.RUNNING;
        String text;
        try {
            FileInputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads in 8 KB chunks until read returns -1 at the end of the file.
                for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                    bytes.write(buffer, 0, count);
                }
                // Decoding once at the end keeps a multi-byte UTF-8 character from being split
                // across two chunks.
                text = bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            finish(JobState.FAILED);
            // Rethrown so the caller can tell a missing or unreadable file apart from one whose
            // content is bad.
            throw e;
        }
        try {
            JSONObject json = new JSONObject(text);
            timestamp = json.getLong("timestamp");
            // The playlist is replaced only when fromJson returns, so a JSON error leaves the
            // earlier one in place.
            playlist = fromJson(json.getJSONObject("playlist"));
            finish(JobState.FINISHED);
        } catch (JSONException e) {
            e.printStackTrace();
            finish(JobState.FAILED);
        }
    }

    /** Writes the playlist to the named file and stamps it with the current time. */
    public void save(Context context, String filename) throws IOException {
        state = JobState.RUNNING;
        try {
            // Stamped at save time; load reads this same value back.
            timestamp = System.currentTimeMillis();
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("playlist", toJson(playlist));
            // MODE_PRIVATE replaces any earlier content of the file.
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            finish(JobState.FINISHED);
        } catch (JSONException e) {
            finish(JobState.FAILED);
            // JSON errors leave the method as IOException, so callers handle one exception type.
            throw new IOException(e);
        } catch (IOException e) {
            finish(JobState.FAILED);
            throw e;
        }
    }

    /** The playlist that was loaded or given. */
    public Playlist toPlaylist(Context context) {
        return playlist;
    }

    public boolean isPending() {
        return state == JobState.PENDING;
    }

    public boolean isRunning() {
        return state == JobState.RUNNING;
    }

    public boolean isCancelled() {
        return state == JobState.CANCELLED;
    }

    public boolean isFailed() {
        return state == JobState.FAILED;
    }

    /** A job cancelled while it ran stays cancelled. */
    private void finish(JobState next) {
        // Without this check, a worker finishing after a cancel would report FINISHED or FAILED
        // and the cancel would be lost.
        if (state != JobState.CANCELLED) {
            state = next;
        }
    }

    private static JSONObject toJson(Playlist playlist) throws JSONException {
        JSONObject json = new JSONObject();
        // The keys here must match the names fromJson reads, and enums are stored by their
        // constant names.
        json.put("id", playlist.id);
        json.put("title", playlist.title);
        json.put("description", playlist.description);
        json.put("author", playlist.author);
        json.put("image", playlist.image);
        json.put("folder", playlist.folder);
        json.put("currentIndex", playlist.currentIndex);
        json.put("position", playlist.position);
        json.put("repeatMode", playlist.repeatMode.name());
        json.put("shuffleMode", playlist.shuffleMode.name());
        json.put("playerState", playlist.playerState.name());
        json.put("expandTrigger", playlist.expandTrigger.name());
        json.put("episodeActivity", playlist.episodeActivity);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : playlist.tracks) {
            JSONObject track = new JSONObject();
            track.put("uri", item.uri);
            track.put("title", item.title);
            track.put("description", item.description);
            track.put("pubDate", item.pubDate);
            track.put("duration", item.duration);
            track.put("artist", item.artist);
            track.put("album", item.album);
            track.put("year", item.year);
            // name() is called on sourceType and on the four playlist enums above, so all of them
            // must be non-null.
            track.put("sourceType", item.sourceType.name());
            tracks.put(track);
        }
        json.put("tracks", tracks);
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist(text(json, "id"), text(json, "title"));
        playlist.description = text(json, "description");
        playlist.author = text(json, "author");
        playlist.image = text(json, "image");
        playlist.folder = text(json, "folder");
        // Stored as read rather than through setCurrentTrack, so an index outside the tracks stays
        // as saved.
        playlist.currentIndex = json.getInt("currentIndex");
        playlist.position = json.getInt("position");
        // Each enum member must hold the exact constant name that toJson wrote with name().
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = PlaybackOrder.valueOf(json.getString("shuffleMode"));
        playlist.playerState = PlayerState.valueOf(json.getString("playerState"));
        playlist.expandTrigger = ExpandTrigger.valueOf(json.getString("expandTrigger"));
        playlist.episodeActivity = text(json, "episodeActivity");
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"),
                    text(track, "description"), SourceType.valueOf(track.getString("sourceType")));
            item.pubDate = text(track, "pubDate");
            // getInt throws JSONException when duration is missing or not a number, which marks
            // the load FAILED.
            item.duration = track.getInt("duration");
            item.artist = text(track, "artist");
            item.album = text(track, "album");
            item.year = text(track, "year");
            playlist.tracks.add(item);
        }
        return playlist;
    }

    /** A string member; null when it was saved as null (put leaves such a member out). */
    private static String text(JSONObject json, String name) throws JSONException {
        // isNull is true both for an absent member and for an explicit JSON null.
        return json.isNull(name) ? null : json.getString(name);
    }
}
