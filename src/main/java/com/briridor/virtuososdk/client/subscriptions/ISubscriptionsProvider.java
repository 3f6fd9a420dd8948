package com.briridor.virtuososdk.client.subscriptions;

import com.briridor.virtuososdk.client.IIdentifier;

/**
 * The app's hook into subscription downloads: it may adjust each feed item before it is queued.
 */
public interface ISubscriptionsProvider {

    /**
     * @return the item to queue in place of the given one
     */
    IIdentifier prepareForQueue(IIdentifier identifier);
}
