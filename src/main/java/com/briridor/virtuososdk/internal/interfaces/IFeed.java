package com.briridor.virtuososdk.internal.interfaces;

import com.briridor.virtuososdk.client.IIdentifier;

/**
 * A feed (subscription) of assets; identified like any other item.
 */
public interface IFeed extends IIdentifier {
}
