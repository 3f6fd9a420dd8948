package app.tracking;

/**
 * Ad-conversion events of the sign-up and purchase funnel (login, sign-up, checkout start,
 * purchase). They go to an ad network's conversion SDK, which this build does not carry, so each
 * event is accepted and sent nowhere.
 */
public class ConversionTracker {
    private static ConversionTracker instance;

    public static synchronized ConversionTracker getInstance() {
        if (instance == null) {
            instance = new ConversionTracker();
        }
        return instance;
    }

    public void sendLoginSuccessEvent() {
    }

    /** @param signUpType "Affiliate" or "OTT" */
    public void sendSignUpEvent(String signUpType) {
    }

    public void sendStartCheckoutEvent() {
    }

    public void sendPurchaseEvent() {
    }
}
