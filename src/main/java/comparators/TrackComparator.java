package comparators;

import java.util.Comparator;

import player.BasePlayer;

/**
 * Orders tracks by bitrate, lowest first (unknown bitrates, -1, come first).
 */
public final class TrackComparator implements Comparator<BasePlayer.BaseTrack> {
    public static final TrackComparator INSTANCE = new TrackComparator();

    private TrackComparator() {
    }

    @Override
    public int compare(BasePlayer.BaseTrack a, BasePlayer.BaseTrack b) {
        return Integer.compare(a.getBitrate(), b.getBitrate());
    }
}
