package signin.internal;

import connection.ApiFeature;

/**
 * An {@link AccountDetailsRequest} that carries the builder whose call performs it.
 */
public final class TypedMethodCall extends AccountDetailsRequest {
    /**
     * ResultTaskCall.runOn casts every request to this type and runs this builder's call.
     */
    public final AccountDetailsRequest.Builder callback;

    public TypedMethodCall(AccountDetailsRequest.Builder callback,
                           ApiFeature[] features, boolean autoResolve, int methodKey) {
        super(features, autoResolve, methodKey);
        this.callback = callback;
    }
}
