// Stand-in for Play Billing 5.0's internal immutable-list helper; the library internals are not served.
package util;

public final class ProductListHelper {
}
