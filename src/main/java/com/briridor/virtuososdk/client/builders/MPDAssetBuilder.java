package com.briridor.virtuososdk.client.builders;

/**
 * Builder of DASH (MPD) assets; its parameters are handed to IAssetManager.addMpdAsset.
 */
public class MPDAssetBuilder {

    /** Parameters of a DASH asset to be added. */
    public static class MPDAssetParams {
    }
}
