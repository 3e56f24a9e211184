/*
 * Lets a caller be handed the TrackDetails found for a track.
 */
package com.sellevel.orgenremixoffline;

public interface InfoCallback {
    void onInfo(TrackDetails details);
}
