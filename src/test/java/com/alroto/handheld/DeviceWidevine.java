/*
 * Replaces MediaDrm for Robolectric. It accepts only the Widevine scheme, opens sessions with
 * random IDs and builds key requests that carry the caller's init data. It turns a response
 * beginning with "license:" into a "keyset:" key set ID. The shadow keeps no state between calls:
 * sessions, key sets and listeners are not stored, so every call answers on its own. Status
 * queries and property reads always return fixed values.
 */
package com.alroto.handheld;

import android.media.DeniedByServerException;
import android.media.MediaDrm;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.UUID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's Widevine module, as a phone has it (Robolectric has none): sessions, key requests carrying the
 * stream's init data, and offline key sets made from the licence server's answer. Used by tests through
 * {@code @Config(shadows = DeviceWidevine.class)}.
 */
@Implements(MediaDrm.class)
public class DeviceWidevine {
    /**
     * The Widevine scheme UUID; it is the only one the support checks accept.
     */
    static final UUID WIDEVINE = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");

    /**
     * Empty, so no native DRM setup runs. The constructor accepts any UUID, even one the support
     * checks reject.
     */
    @Implementation
    protected void __constructor__(UUID uuid) {
    }

    /**
     * Compares the UUID only.
     */
    @Implementation
    protected static boolean isCryptoSchemeSupported(UUID uuid) {
        return WIDEVINE.equals(uuid);
    }

    /**
     * The MIME type is ignored; the answer depends only on the UUID.
     */
    @Implementation
    protected static boolean isCryptoSchemeSupported(UUID uuid, String mimeType) {
        return WIDEVINE.equals(uuid);
    }

    /**
     * Listeners are dropped, so no DRM events, key status changes or expiration updates are ever
     * delivered.
     */
    @Implementation
    protected void setOnEventListener(MediaDrm.OnEventListener listener) {
    }

    @Implementation
    protected void setOnKeyStatusChangeListener(MediaDrm.OnKeyStatusChangeListener listener, android.os.Handler handler) {
    }

    @Implementation
    protected void setOnExpirationUpdateListener(MediaDrm.OnExpirationUpdateListener listener, android.os.Handler handler) {
    }

    @Implementation
    protected byte[] openSession() {
        // Each call returns 36 ASCII bytes from a fresh random UUID, so session IDs differ between
        // calls but are never recorded.
        return UUID.randomUUID().toString().getBytes(StandardCharsets.US_ASCII);
    }

    @Implementation
    protected void closeSession(byte[] sessionId) {
    }

    @Implementation
    protected MediaDrm.KeyRequest getKeyRequest(byte[] scope, byte[] init, String mimeType, int keyType,
            HashMap<String, String> optionalParameters) {
        // KeyRequest has no public constructor, so it is built and filled in through reflection.
        MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
        // A null init becomes an empty array, so the request data is never null.
        ReflectionHelpers.setField(request, "mData", init == null ? new byte[0] : init);
        // Empty, so the request offers the caller no licence server address.
        ReflectionHelpers.setField(request, "mDefaultUrl", "");
        // A release key type produces a release request; every other type, streaming or offline,
        // produces an initial request.
        ReflectionHelpers.setField(request, "mRequestType", keyType == MediaDrm.KEY_TYPE_RELEASE ? MediaDrm.KeyRequest.REQUEST_TYPE_RELEASE
                : MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL);
        return request;
    }

    @Implementation
    protected byte[] provideKeyResponse(byte[] scope, byte[] response) throws DeniedByServerException {
        // Decoded as UTF-8. For example, "license:abc" returns the bytes of "keyset:abc". Anything
        // without that prefix, such as "error", throws DeniedByServerException.
        String answer = new String(response, StandardCharsets.UTF_8);
        if (!answer.startsWith("license:")) {
            throw new DeniedByServerException("not a licence: " + answer);
        }
        return ("keyset:" + answer.substring("license:".length())).getBytes(StandardCharsets.UTF_8);
    }

    @Implementation
    protected void restoreKeys(byte[] sessionId, byte[] keySetId) {
    }

    @Implementation
    protected void removeKeys(byte[] keySetId) {
    }

    @Implementation
    protected HashMap<String, String> queryKeyStatus(byte[] sessionId) {
        // The same two remaining durations are returned for any session ID.
        HashMap<String, String> status = new HashMap<>();
        status.put("LicenseDurationRemaining", "2592000");
        status.put("PlaybackDurationRemaining", "172800");
        return status;
    }

    @Implementation
    protected String getPropertyString(String name) {
        // Only "version" and "vendor" have values; every other name returns an empty string.
        return "version".equals(name) ? "16.0.0" : "vendor".equals(name) ? "Google" : "";
    }

    @Implementation
    protected byte[] getPropertyByteArray(String name) {
        // The same bytes are returned whatever property is asked for.
        return "device".getBytes(StandardCharsets.US_ASCII);
    }

    @Implementation
    protected void setPropertyString(String name, String value) {
    }

    /**
     * Does nothing, since no session or native state was kept.
     */
    @Implementation
    protected void close() {
    }

    @Implementation
    protected void release() {
    }
}
