package user;

/**
 * Helpers for the unboxed user-history list type: 1 = last viewed (continue
 * watching), 2 = in progress, 3 = delete the listed items, 4 = delete all, 5 = put the listed
 * items.
 */
public final class HistoryListType {
    private HistoryListType() {
    }

    /** HTTP method of the list type. */
    public static int httpMethod(int listType) {
        switch (listType) {
            case 3:
            case 4:
                return 3;
            case 5:
                return 2;
            default:
                return 0;
        }
    }

    /** Path segment of the list type, "" for none. */
    public static String pathSegment(int listType) {
        switch (listType) {
            case 1:
                return "lastviewed";
            case 4:
                return "all";
            default:
                return "";
        }
    }

    /** Name of the list type. */
    public static String name(int listType) {
        switch (listType) {
            case 1:
                return "LAST_VIEWED";
            case 2:
                return "IN_PROGRESS";
            case 3:
                return "DELETE";
            case 4:
                return "DELETE_ALL";
            case 5:
                return "PUT";
            default:
                return "null";
        }
    }
}
