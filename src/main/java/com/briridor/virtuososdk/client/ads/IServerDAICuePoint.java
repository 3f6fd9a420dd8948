package com.briridor.virtuososdk.client.ads;

/**
 * Interface that provides access to all the cuepoint details for the server DAI Ad breaks.
 */

public interface IServerDAICuePoint {
    /**
     * Get the start time of the this cue point
     */
    public long getStartTime();
    /**
     * Get the end time of the this cue point
     */
    public long getEndTime();
    /**
     * Get the the duration of this cue point
     */
    public long getDuration();
}
