/*
 * Returns its GaEvent wrapped in an ObjectHolder as the picker result.
 */
package app.cast.media;

import app.dynamic.ObjectHandle;
import app.dynamic.ObjectHolder;

public final class ImageResultProvider extends RecommendedItem {

    public final GaEvent client;

    public ImageResultProvider(GaEvent client) {
        this.client = client;
    }

    @Override
    public final ObjectHandle createResult() {
        // A new holder is created on every call, each wrapping the same client.
        return new ObjectHolder<>(client);
    }
}
