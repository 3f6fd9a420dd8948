/*
 * Holds string constants and one shared date formatter. Six action names share the
 * com.amazon.testclient.iap prefix, and each action has its own input, output and status key
 * names. The remaining constants name fields such as sku, receipt, user, marketplace, price and
 * paging values.
 */
package com.amazon.device.iap.internal.c;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public final class a_2 {
    /**
     * Input, output and status keys for the modify-subscription action in z; they sit here because
     * the constants are ordered by name, not by action.
     */
    public static final String A = "modifySubscriptionInput";
    public static final String B = "modifySubscriptionOutput";
    public static final String C = "modifySubscriptionStatus";
    public static final String D = "packageName";
    public static final String E = "requestId";
    public static final String F = "token";
    public static final String G = "endTime";
    public static final String H = "startTime";
    public static final String I = "purchaseDate";
    public static final String J = "cancelDate";
    public static final String K = "deferredSku";
    public static final String L = "deferredDate";
    public static final String M = "termSku";
    public static final String N = "subscripionPeriod";
    public static final String O = "itemType";
    public static final String P = "responseType";
    public static final String Q = "sku";
    public static final String R = "skus";
    public static final String S = "receipt";
    public static final String T = "receiptId";
    public static final String U = "fulfillmentResult";
    public static final String V = "receipts";
    public static final String W = "userId";
    public static final String X = "marketplace";
    public static final String Y = "unavailableSkus";
    public static final String Z = "unfulfilledReceipts";
    /**
     * Pattern: two-digit month, day, four-digit year, then 24-hour hour, minutes and seconds.
     */
    public static final String a = "MM/dd/yyyy HH:mm:ss";
    public static final String aa = "items";
    public static final String ab = "price";
    public static final String ac = "currency";
    public static final String ad = "value";
    public static final String ae = "title";
    public static final String af = "description";
    public static final String ag = "smallIconUrl";
    public static final String ah = "coinsRewardAmount";
    public static final String ai = "isMore";
    public static final String aj = "revokedSkus";
    public static final String ak = "priceJson";
    public static final String al = "sdkVersion";
    /**
     * There is no "am" string here; that name belongs to the date formatter at the end.
     */
    public static final String an = "offset";
    public static final String ao = "isPurchaseUpdates";
    public static final String ap = "reset";
    public static final String aq = "fetchCountryCode";
    public static final String ar = "prorationMode";
    /**
     * The purchase action, followed by its input, output and status keys; the other actions at n,
     * r, v and z follow the same grouping.
     */
    public static final String b = "com.amazon.testclient.iap.purchase";
    public static final String c = "purchaseInput";
    public static final String d = "purchaseOutput";
    public static final String e = "purchaseStatus";
    public static final String f = "com.amazon.testclient.iap.appUserId";
    public static final String g = "userInput";
    public static final String h = "userOutput";
    /**
     * i, m, q, u and y all hold the same "status" value, so a key read back cannot tell which
     * action it came from.
     */
    public static final String i = "status";
    public static final String j = "com.amazon.testclient.iap.itemData";
    public static final String k = "itemDataInput";
    public static final String l = "itemDataOutput";
    public static final String m = "status";
    public static final String n = "com.amazon.testclient.iap.purchaseUpdates";
    public static final String o = "purchaseUpdatesInput";
    public static final String p = "purchaseUpdatesOutput";
    public static final String q = "status";
    public static final String r = "com.amazon.testclient.iap.purchaseFulfilled";
    public static final String s = "purchaseFulfilledInput";
    public static final String t = "purchaseFulfilledOutput";
    public static final String u = "status";
    public static final String v = "com.amazon.testclient.iap.responseReceived";
    public static final String w = "responseReceivedInput";
    public static final String x = "responseReceivedOutput";
    public static final String y = "status";
    public static final String z = "com.amazon.testclient.iap.modifySubscription";
    /**
     * Repeats the pattern literal rather than using a, so editing one does not change the other;
     * it uses the default locale and time zone.
     */
    public static final DateFormat am = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
}
