package user;

/**
 * Name of the unboxed account request type that UserAccountRequest takes.
 */
public final class AccountRequestType {
    private AccountRequestType() {
    }

    /** Name of an account request type (1 = create/update, others read). */
    public static String name(int type) {
        switch (type) {
            case 1:
                return "UPDATE";
            case 2:
                return "GET";
            default:
                return "null";
        }
    }
}
