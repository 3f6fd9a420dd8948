package com.briridor.virtuososdk.client;

/**
 * Observer the app may give (through its background processing manager) to follow the parsing of
 * an asset's manifest.
 */
public interface IManifestParserObserver {
}
