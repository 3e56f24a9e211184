package com.sellevel.orgenremixoffline;

/**
 * The result of a TrackInfoRequest: the track's details, or null when the file has no tag.
 */
public class TrackInfoResponse {
    /**
     * Null both for a file under 128 bytes and for one without "TAG".
     */
    public final TrackDetails details;

    public TrackInfoResponse(TrackDetails details) {
        this.details = details;
    }
}
