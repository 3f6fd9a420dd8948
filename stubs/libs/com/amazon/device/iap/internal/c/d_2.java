// Stand-in for the Amazon Appstore SDK (IAP) 3.0.4+ API, modify-subscription included; the SDK at that version is not served. No Appstore is present, so nothing is ever purchased.
package com.amazon.device.iap.internal.c;

import com.amazon.device.iap.internal.e_2;

/** The SDK's internal request handler implementation; the stand-in handles no request. */
public final class d_2 implements e_2 {
}
