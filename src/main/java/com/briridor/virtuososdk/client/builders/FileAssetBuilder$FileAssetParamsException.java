package com.briridor.virtuososdk.client.builders;

/**
 * A runtime exception for invalid file asset parameters.
 */
public class FileAssetBuilder$FileAssetParamsException extends	RuntimeException {
}
