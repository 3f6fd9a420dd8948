package app.update;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Shared through INSTANCE and keeps no state. Each request is passed on unchanged, and the
 * response received is returned, without the must-revalidate directive in its Cache-Control.
 */
public final class CacheControlInterceptor implements Interceptor {

    public static final CacheControlInterceptor INSTANCE = new CacheControlInterceptor();

    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        String cacheControl = response.header("Cache-Control");
        if (cacheControl != null && cacheControl.contains(",must-revalidate")) {
            return response.newBuilder()
                    .header("Cache-Control", cacheControl.replace(",must-revalidate", ""))
                    .build();
        }

        return response;
    }
}
