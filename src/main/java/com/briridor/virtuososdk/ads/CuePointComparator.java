/*
 * Sorts cue point lists for AdRefreshWorker's observer by comparing start times as floats; an
 * argument that is not an IServerDAICuePoint fails the cast.
 */
package com.briridor.virtuososdk.ads;

import com.briridor.virtuososdk.client.ads.IServerDAICuePoint;

import java.util.Comparator;

/**
 * Orders cue points by their start time.
 */
public class CuePointComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        IServerDAICuePoint c1 = (IServerDAICuePoint)o1;
        IServerDAICuePoint c2 = (IServerDAICuePoint)o2;
        return Float.compare(c1.getStartTime(), c2.getStartTime());
    }

}
