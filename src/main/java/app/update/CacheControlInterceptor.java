package app.update;

import java.io.IOException;

import pf.f0_2;
import pf.w_2;

/**
 * Shared through INSTANCE and keeps no state. Each request is passed on unchanged, and the
 * response object received is the one returned.
 */
public final class CacheControlInterceptor implements w_2 {

    public static final CacheControlInterceptor INSTANCE = new CacheControlInterceptor();

    @Override
    public final f0_2 a(w_2.a_2 chain) throws IOException {
        f0_2 response = chain.a(chain.b());
        String cacheControl = f0_2.b(response, "Cache-Control", null, 2);
        if (cacheControl != null && cacheControl.contains(",must-revalidate")) {
            cacheControl.replace(",must-revalidate", "");
        }

        return response;
    }
}
