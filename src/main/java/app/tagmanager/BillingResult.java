package app.tagmanager;

/**
 * Outcome of a store billing call: the store's response code (0 = success) and its message.
 */
public class BillingResult {

    /** Play Billing's BILLING_UNAVAILABLE, also given when no store account is signed in. */
    public static final int BILLING_UNAVAILABLE = 3;

    public final int responseCode;
    public final String message;
    public final Throwable error;

    public BillingResult(int responseCode, String message) {
        this(responseCode, message, null);
    }

    public BillingResult(int responseCode, String message, Throwable error) {
        this.responseCode = responseCode;
        this.message = message;
        this.error = error;
    }

    public boolean isSuccess() {
        return responseCode == 0;
    }

    public boolean isSignedIn() {
        return responseCode != BILLING_UNAVAILABLE;
    }

    @Override
    public String toString() {
        return message + "[" + responseCode + "]";
    }
}
