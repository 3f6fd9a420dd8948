/*
 * Mutable flush tally: the event count starts at zero and the result starts as SUCCESS.
 */
package app.events;

public final class FlushStats {
    public int numEvents;

    public RequestResult result;

    public FlushStats() {
        this.numEvents = 0;
        this.result = RequestResult.SUCCESS;
    }
}
