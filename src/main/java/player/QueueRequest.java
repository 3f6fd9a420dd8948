/*
 * Adapts ExoPlayer's MediaDrmCallback by forwarding provisioning and key requests unchanged to one
 * HttpMediaDrmCallback, built once from the license URL and data source factory given to the
 * constructor.
 */
package player;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.google.android.exoplayer2.upstream.DataSource;

import java.util.UUID;

/**
 * PlayReady license requests. They always go to the session's license URL, never to a default URL
 * that the content's protection header names.
 */
public class QueueRequest implements MediaDrmCallback {
    public final String licenseUrl;
    public final HttpMediaDrmCallback delegate;

    public QueueRequest(String licenseUrl, DataSource.Factory dataSourceFactory) {
        this.licenseUrl = licenseUrl;
        // The true flag makes every key request go to licenseUrl, even when the request names its
        // own URL.
        this.delegate = new HttpMediaDrmCallback(licenseUrl, true, dataSourceFactory);
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws MediaDrmCallbackException {
        // Provisioning goes to the URL the provisioning request carries, not to licenseUrl.
        return this.delegate.executeProvisionRequest(uuid, request);
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws MediaDrmCallbackException {
        return this.delegate.executeKeyRequest(uuid, request);
    }
}
