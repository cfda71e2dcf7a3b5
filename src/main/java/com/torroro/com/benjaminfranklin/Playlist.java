package com.torroro.com.benjaminfranklin;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of AudioItems with the playback settings that go with it. PlaylistExpander
 * builds it; it travels between the screens, the player and the playlist managers as a Parcelable.
 */
public class Playlist implements Parcelable {
    String id;
    String title;
    String description;
    String author;
    String image;
    /** The asset folder the playlist's bundled tracks are in; null for none. */
    String folder;
    ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();
    /** -1 for no current track. */
    int currentIndex = -1;
    /** Playback position in the current track, in milliseconds. */
    int position;
    RepeatMode repeatMode = RepeatMode.OFF;
    PlaybackOrder shuffleMode = PlaybackOrder.SEQUENTIAL;
    /** The player's state when it was last handed this playlist. */
    PlayerState playerState = PlayerState.Stopped;
    ExpandTrigger expandTrigger = ExpandTrigger.MANUAL;
    /** Class name of the activity that shows one episode. */
    String episodeActivity;

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * True when a track type in the arrays is a feed with a file entry, so the playlist is
     * filled by expanding it.
     */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesId);
        String[] files = resources.getStringArray(filesId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (SourceType.fromName(types[i]).isFeed() && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before isIdenticalTo. The comparison keeps no shared state, so there is nothing to
     * prepare.
     */
    public static void prepareCompare() {
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getAuthor() {
        return author;
    }

    public String getImage() {
        return image;
    }

    public String getFolder() {
        return folder;
    }

    public List<AudioItem> getTracks() {
        return tracks;
    }

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    /** The item at index, or null outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.getUri() : null;
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            if (uri != null && uri.equals(tracks.get(i).getUri())) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentTrack(int index) {
        return index != -1 && index == currentIndex;
    }

    /** An index outside the list leaves no current track. */
    public void setCurrentTrack(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public int getPosition() {
        return position;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public PlaybackOrder getShuffleMode() {
        return shuffleMode;
    }

    public void setShuffleMode(PlaybackOrder shuffleMode) {
        this.shuffleMode = shuffleMode;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public void setPlaybackState(PlayerState playerState) {
        this.playerState = playerState;
    }

    /**
     * Moves to the next track by the repeat mode: a completion under ONE_TRACK stays on the
     * current track; at the last track ALL_TRACKS and ONE_TRACK wrap to the first, OFF stays.
     *
     * @return false when there is no next track to play
     */
    public boolean next(AdvanceTrigger trigger) {
        if (tracks.isEmpty()) {
            return false;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && trigger == AdvanceTrigger.COMPLETION
                && currentIndex != -1) {
            return true;
        }
        if (currentIndex + 1 < tracks.size()) {
            currentIndex++;
        } else if (repeatMode != RepeatMode.OFF) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the previous track: at the first track ALL_TRACKS and ONE_TRACK wrap to the last,
     * OFF stays.
     *
     * @return false when there is no previous track to play
     */
    public boolean previous() {
        if (tracks.isEmpty()) {
            return false;
        }
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode != RepeatMode.OFF) {
            currentIndex = tracks.size() - 1;
        } else {
            return false;
        }
        return true;
    }

    /** The same playlist: the same id. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same id and the same tracks in the same order. */
    public boolean isIdenticalTo(Playlist other) {
        if (!isSamePlaylist(other) || other.tracks.size() != tracks.size()) {
            return false;
        }
        for (int i = 0; i < tracks.size(); i++) {
            if (!tracks.get(i).matches(other.tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean differsFrom(Playlist other) {
        return !isIdenticalTo(other);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(title);
        out.writeString(description);
        out.writeString(author);
        out.writeString(image);
        out.writeString(folder);
        out.writeTypedList(tracks);
        out.writeInt(currentIndex);
        out.writeInt(position);
        out.writeString(repeatMode.name());
        out.writeString(shuffleMode.name());
        out.writeString(playerState.name());
        out.writeString(expandTrigger.name());
        out.writeString(episodeActivity);
    }

    public static final Parcelable.Creator<Playlist> CREATOR = new Parcelable.Creator<Playlist>() {
        @Override
        public Playlist createFromParcel(Parcel in) {
            Playlist playlist = new Playlist(in.readString(), in.readString());
            playlist.description = in.readString();
            playlist.author = in.readString();
            playlist.image = in.readString();
            playlist.folder = in.readString();
            in.readTypedList(playlist.tracks, AudioItem.CREATOR);
            playlist.currentIndex = in.readInt();
            playlist.position = in.readInt();
            playlist.repeatMode = RepeatMode.valueOf(in.readString());
            playlist.shuffleMode = PlaybackOrder.valueOf(in.readString());
            playlist.playerState = PlayerState.valueOf(in.readString());
            playlist.expandTrigger = ExpandTrigger.valueOf(in.readString());
            playlist.episodeActivity = in.readString();
            return playlist;
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };
}
