package app.norvefen.catalog;

import java.util.Map;
import java.util.TreeMap;

/**
 * A type of account which could be a Retail Account, a Guest Account, etc..
 */
public enum AccountType {

    /**
     * Online TV provider
     */
    OTT("Subscription"),

    /**
     * TV provider affiliate account
     */
    TVProvider("Affiliate"),

    /**
     * Guest account without any subscription
     */
    Guest("Guest"),

    /**
     * Internal account
     */
    Internal("Internal"),

    /**
     * Unknown account
     */
    NA("NA");

    /**
     * Keys are the labels, compared without case, so "affiliate" gives TVProvider. NA is not a
     * key: an unknown label returns null, and a null label throws.
     */
    public static final Map<String, AccountType> byLabel = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    static {
        byLabel.put(AccountType.OTT.label, AccountType.OTT);
        byLabel.put(AccountType.TVProvider.label, AccountType.TVProvider);
        byLabel.put(AccountType.Guest.label, AccountType.Guest);
        byLabel.put(AccountType.Internal.label, AccountType.Internal);
    }

    public final String label;

    /**
     * Constructor
     */
    AccountType(String label) {
        this.label = label;
    }
}
