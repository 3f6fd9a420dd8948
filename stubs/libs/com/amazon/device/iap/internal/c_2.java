// Stand-in for the Amazon Appstore SDK (IAP) 3.0.4+ API, modify-subscription included; the SDK at that version is not served. No Appstore is present, so nothing is ever purchased.
package com.amazon.device.iap.internal;

/** The SDK's internal registry of implementation classes. */
public interface c_2 {
    <T> Class<T> a(Class<T> clazz);
}
