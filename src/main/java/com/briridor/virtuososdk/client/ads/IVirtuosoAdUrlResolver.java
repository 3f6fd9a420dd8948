package com.briridor.virtuososdk.client.ads;

/**
 * Resolves the ad urls of an asset's client-side ads.
 */
public interface IVirtuosoAdUrlResolver {
}
