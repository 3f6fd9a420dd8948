package app.util;

import com.android.volley.Request;

/**
 * The action codes of the account-settings calls (cookie choices): 1 updates the stored choices,
 * 2 reads them, 3 resets them. Each action has its own HTTP method (priorityOf, which the
 * request's params hand to BaseApiRequest.getMethod).
 */
public final class OperationAction {
    public static final int UPDATE = 1;
    public static final int GET = 2;
    public static final int RESET = 3;

    /** The HTTP method of the action; -1 (the request's own method) for an unknown action. */
    public static int priorityOf(int action) {
        switch (action) {
            case UPDATE:
                return Request.Method.PUT;
            case GET:
                return Request.Method.GET;
            case RESET:
                return Request.Method.DELETE;
            default:
                return -1;
        }
    }

    public static String nameOf(int action) {
        switch (action) {
            case UPDATE:
                return "UPDATE";
            case GET:
                return "GET";
            case RESET:
                return "RESET";
            default:
                return "ACTION_" + action;
        }
    }

    private OperationAction() {
    }
}
