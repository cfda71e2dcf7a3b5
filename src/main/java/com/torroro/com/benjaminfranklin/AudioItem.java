package com.torroro.com.benjaminfranklin;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri tells where it is: "http://" or "https://" is remote, a path
 * ("/..." or "file:...") a local file, anything else an asset in the playlist's folder.
 */
public class AudioItem implements Parcelable {
    String uri;
    String title;
    String description;
    String pubDate;
    /** In seconds; 0 when unknown. */
    int duration;
    String artist;
    String album;
    String year;
    SourceType sourceType = SourceType.AUDIO;

    AudioItem(String uri, String title, String description, SourceType sourceType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.sourceType = sourceType;
    }

    public String getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPubDate() {
        return pubDate;
    }

    public int getDuration() {
        return duration;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    public SourceType getSourceType() {
        return sourceType;
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isLocalFile() {
        return uri != null && (uri.startsWith("/") || uri.startsWith("file:"));
    }

    public boolean isAsset() {
        return uri != null && !isRemote() && !isLocalFile();
    }

    /** Bundled with the app, that is an asset. */
    public boolean isBundled() {
        return isAsset();
    }

    /** A remote file can be downloaded to the cache; a live stream cannot. */
    public boolean isDownloadable() {
        return isRemote() && !sourceType.isLiveStream();
    }

    /** Always false: an item carries no download mark; the cache keeps each download's status. */
    public boolean isDownloadPending() {
        return false;
    }

    /** The same track: same uri and same title. */
    public boolean matches(AudioItem other) {
        return other != null && equal(uri, other.uri) && equal(title, other.title);
    }

    public static boolean matches(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(pubDate);
        out.writeInt(duration);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(sourceType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.pubDate = in.readString();
            item.duration = in.readInt();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.sourceType = SourceType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
