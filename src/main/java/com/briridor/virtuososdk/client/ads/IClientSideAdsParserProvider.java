package com.briridor.virtuososdk.client.ads;

import java.util.List;

/**
 * Supplies the ad parser observers and ad URL resolvers used for client-side ads.
 */
public interface IClientSideAdsParserProvider {
    /**
     * @return list of ad parser observers.
     */
    public List<IVirtuosoAdParserObserver> getAdParserObservers();

    /**
     * @return list of ad url resolvers
     */
    public List<IVirtuosoAdUrlResolver> getAdUrlResolvers();
}
