package com.briridor.virtuososdk.client;

/**
 * Represents a single file asset.
 */
public interface IFile extends IAsset {
    /**
     * @return The file name for the content being downloaded.
     */
    String getFileName();

    /**
     * @return the mime type of the content being downloaded.
     */
    String getMimeType();
}
