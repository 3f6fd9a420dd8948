package app.norvefen.catalog;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.account.Subscription;

/**
 * Designates a store-provider such as Google Inc. or Amazon.com Inc.
 */
public enum StoreProvider {

    /**
     * Google Inc.
     */
    Google ("google"),

    /**
     * Amazon Inc.
     */
    Amazon ("amazon"),

    NA ("NA");

    /**
     * items offered by this store provider
     */
    public final List<Subscription> items = new ArrayList<>();

    /**
     * store identifier
     */
    public final String key;

    /**
     * Constructor
     * @param key store id
     */
    StoreProvider(String key) {
        this.key = key;
    }

    /**
     * Returns matching instance
     * @param key store id
     * @return StoreProvider instance, NA when no store matches, or null for an empty key
     */
    static public StoreProvider fromKey(final String key) {
        final StoreProvider store;
        // Null and empty keys both return null, while a non-empty unmatched key returns NA.
        // Matching ignores case, so "GOOGLE" gives Google and "na" gives NA.
        if (TextUtils.isEmpty(key)) {
            store = null;
        } else {
            final StoreProvider all[] = StoreProvider.values();
            StoreProvider value = StoreProvider.NA;
            for (final StoreProvider storeProvider : all) {
                if (storeProvider.key.equalsIgnoreCase(key)) {
                    value = storeProvider;
                    break;
                }
            }
            store = value;
        }
        return store;
    }
}
