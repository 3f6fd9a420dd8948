package com.briridor.virtuososdk.client;

import com.briridor.virtuososdk.client.ads.IClientSideAdsParserProvider;
import com.briridor.virtuososdk.client.subscriptions.ISubscriptionsProvider;

/**
 * Management of background processing services available to the SDK
 */
public interface IBackgroundProcessingManager {

    /**
     * @return the observer used for manifest parsing
     */
    IManifestParserObserver getManifestParserObserver();

    /**
     * @return the provider of client side ads parsers
     */
    IClientSideAdsParserProvider getAdsParserProvider();

    /**
     * @return the provider of subscriptions
     */
    ISubscriptionsProvider getSubscriptionsProvider();

}
