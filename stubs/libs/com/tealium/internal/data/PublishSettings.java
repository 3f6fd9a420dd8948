// Stand-in for com.tealium.internal.data.PublishSettings (com.tealium:library, not served).
package com.tealium.internal.data;

/** The publish settings a Tealium profile serves; none are served here, so the defaults hold. */
public class PublishSettings {
    public boolean enableCollect = true;
    public int dispatchExpiration = -1;
    public int eventBatchSize = 1;
    public boolean wifiOnlySending;
}
