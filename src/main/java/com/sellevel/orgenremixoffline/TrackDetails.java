package com.sellevel.orgenremixoffline;

/**
 * What a track's tag tells of it.
 */
public class TrackDetails {
    /**
     * As built by TrackInfoRequest, each field is trimmed text, possibly empty.
     */
    public final String artist;
    public final String album;
    public final String year;

    public TrackDetails(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
