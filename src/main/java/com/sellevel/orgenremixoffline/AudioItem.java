/*
 * Holds one track's path, title, description and track type in final fields that only the
 * constructor sets.
 */
package com.sellevel.orgenremixoffline;

/**
 * One track of a playlist.
 */
public class AudioItem {
    public final String path;
    public final String title;
    public final String description;
    public final String trackType;

    public AudioItem(String path, String title, String description, String trackType) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
