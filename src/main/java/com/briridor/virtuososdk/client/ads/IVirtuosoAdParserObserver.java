package com.briridor.virtuososdk.client.ads;

/**
 * Observer of the parsing of an asset's client-side ads.
 */
public interface IVirtuosoAdParserObserver {
}
