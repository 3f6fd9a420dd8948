package app.events;

/**
 * The outcome of a request; FlushStats starts at SUCCESS.
 */
public enum RequestResult {
    SUCCESS,
    SERVER_ERROR,
    NO_CONNECTIVITY,
    UNKNOWN_ERROR;

    RequestResult() {
    }

}
