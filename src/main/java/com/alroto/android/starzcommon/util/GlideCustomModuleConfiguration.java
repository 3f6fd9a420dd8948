package com.alroto.android.starzcommon.util;

import com.bumptech.glide.load.model.GlideUrl;

/**
 * The image models ImageHelper loads through Glide: an image URL, and the same URL keyed without
 * its query (the size and format parameters), so that a copy cached at another size can stand in.
 */
public class GlideCustomModuleConfiguration {

    public static class UrlModel extends GlideUrl {
        public UrlModel(String url) {
            super(url);
        }
    }

    public static class UrlCacheKey extends GlideUrl {
        public UrlCacheKey(String url) {
            super(url);
        }

        @Override
        public String getCacheKey() {
            String key = super.getCacheKey();
            int query = key.indexOf('?');
            return query < 0 ? key : key.substring(0, query);
        }
    }
}
