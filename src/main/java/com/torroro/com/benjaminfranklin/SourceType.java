package com.torroro.com.benjaminfranklin;

/**
 * What kind of source a track is, named by the entries of a playlist's track types array:
 * "audio" is a file to play, "stream" a live stream, "podcast" an RSS feed whose items become
 * the playlist's tracks when it is expanded.
 */
public enum SourceType {
    AUDIO,
    STREAM,
    PODCAST;

    /**
     * The type named by a track types entry; an unknown or missing name is a plain audio file.
     */
    static SourceType fromName(String name) {
        for (SourceType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return AUDIO;
    }

    public boolean isLiveStream() {
        return this == STREAM;
    }

    public boolean isFeed() {
        return this == PODCAST;
    }
}
