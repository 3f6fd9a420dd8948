/*
 * Enumerates streaming services, each with a service id and a play id, and resolves a service from
 * its play id through case-insensitive maps. asQueryValue sends the play id, so fromPlayName
 * reverses it for the registered services. The display name and brand arguments are accepted but
 * not kept.
 */
package app.norvefen.catalog;

import java.util.Map;
import java.util.TreeMap;

import app.content.ContentRequest;

/**
 * Streaming Service is an abstraction of an internet media distribution service
 */
public enum StreamingService implements ContentRequest.QueryKey.QueryValue {

    /**
     * Starz
     */
    Starz("starz", "starzplay", "Starz Play", "Starz"),

    /**
     * Encore
     */
    Encore("encore", "encoreplay", "Encore Play", "Encore"),

    /**
     * MoviePlex
     */
    MoviePlex("movieplex", "movieplexplay", "MoviePlex Play", "MoviePlex"),

    /**
     * Tribeca
     */
    @Deprecated
    Tribeca("tribeca", "tribeca", "Tribeca Shortlist", "Tribeca"),

    /**
     * BigStarz
     */
    BigStarz("bigstarz", "bigstarzplay", "Big Starz", "Big Starz"),

    /**
     * Norvefen
     */
    Norvefen("norvefen", "norvefen", "Norvefen", "Norvefen"),

    /**
     * StarzPlay
     */
    StarzPlay("starzplay", "starzplay", "StarzPlay", "StarzPlay"),

    /**
     * NA has an empty play id and no map entries, and it is what a lookup returns when nothing
     * matches.
     */
    NA("NA", "", "", "");

    final static public Map<String, StreamingService> byPlayName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final static public Map<String, StreamingService> byId = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    static {
        // Only Starz, Encore, MoviePlex, Norvefen and BigStarz are put in these maps; Tribeca,
        // StarzPlay and NA are absent. StarzPlay shares the play id "starzplay" with Starz, so
        // fromPlayName("starzplay") returns Starz.
        byPlayName.put(Starz.playId, Starz);
        byId.put(Starz.id, Starz);
        byPlayName.put(Encore.playId, Encore);
        byId.put(Encore.id, Encore);
        byPlayName.put(MoviePlex.playId, MoviePlex);
        byId.put(MoviePlex.id, MoviePlex);
        byPlayName.put(Norvefen.playId, Norvefen);
        byId.put(Norvefen.id, Norvefen);
        byPlayName.put(BigStarz.playId, BigStarz);
        byId.put(BigStarz.id, BigStarz);
    }
    public final String id;
    public final String playId;

    /**
     * Constructor
     * @param id service identifier
     * @param playId play identifier
     * @param displayName name (not stored)
     * @param brand name (not stored)
     */
    StreamingService(final String id, final String playId, final String displayName, final String brand) {
        this.id = id;
        this.playId = playId;
    }

    /**
     * Returns matching instance
     * @param playName play name
     * @return StreamingService
     */
    static public StreamingService fromPlayName(String playName) {
        final StreamingService streamingService;
        // Null gives NA here, and an unmatched name gives NA through the fallback below. Matching
        // ignores case, so "ENCOREPLAY" resolves to Encore.
        if (playName == null) {
            streamingService = StreamingService.NA;
        } else {
            final StreamingService s = byPlayName.get(playName);
            streamingService = (s == null ? NA : s);

        }
        return streamingService;
    }

    @Override
    public String asQueryValue() {
        // This is the value fromPlayName accepts, so Encore sends "encoreplay".
        return playId;
    }
}
