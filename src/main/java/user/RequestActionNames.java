package user;

/**
 * The names of the request actions that the feedback and playlist requests hold as numbers.
 */
public final class RequestActionNames {
    private RequestActionNames() {
    }

    /** Name of a feedback operation action. */
    public static String feedbackAction(int action) {
        switch (action) {
            case 1:
                return "SEND";
            default:
                return "null";
        }
    }

    /** Name of a playlist action (1 = add, 2 = remove, 3 = reorder, 4 = get). */
    public static String playlistAction(int action) {
        switch (action) {
            case 1:
                return "ADD";
            case 2:
                return "REMOVE";
            case 3:
                return "REORDER";
            case 4:
                return "GET";
            default:
                return "null";
        }
    }
}
