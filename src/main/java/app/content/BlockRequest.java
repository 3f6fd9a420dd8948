/*
 * Fetches the blocks that make up a catalog page. BlockRequestParams turns the page name,
 * deep-link id, skeletal flag, included content fields and products into the query key, and takes
 * the If-Modified-Since time from the cached page block. When a deep-link id is set, parseResponse
 * first runs a skeletal block request and waits for it. It then reads the block array and collects
 * ids for banner and preview blocks that lack usable content. It fetches those contents together,
 * then passes the list to PageBlock.assignOrder.
 */
package app.content;

import android.content.Context;
import android.text.TextUtils;
import android.util.JsonReader;

import com.lionsgate.norvefen.R;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.account.BaseModel;
import app.account.CachedModel;
import app.account.CatalogContent;
import app.account.PageBlock;
import app.api.BaseApiRequest;
import app.api.RequestManager;
import app.api.ResponseListener;
import app.norvefen.catalog.StreamingService;
import app.config.ContentRequest;
import com.android.volley.toolbox.RequestFuture;
import app.update.LocaleManager;

public class BlockRequest extends ContentRequest {

    public static final int defaultFlags = 0;

    @Override
    public int getAuthMode() {
        return 4;
    }

    @Override
    public boolean supportsIfModifiedSince() {
        return true;
    }

    @Override
    public Object getDebugInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append(params);
        return sb.toString();
    }


    @Override
    public String getDescription() {
        return "Blocks";
    }

    public static class BlockRequestParams implements BaseApiRequest.Keyed, BaseApiRequest.ModifiedSinceProvider {
        public final String page;
        public final String deepLinkId;
        public final boolean skeletal;
        /**
         * Both lists are filled by the caller after construction; each entry adds its listKey or
         * id to the includes or products parameter of the key.
         */
        public final List<CatalogContent.ContentField> includedContents = new ArrayList<>();
        public final List<StreamingService> includedProducts = new ArrayList<>();

        public BlockRequestParams(String page, String deepLinkId, boolean skeletal) {
            this.page = page;
            this.deepLinkId = deepLinkId;
            this.skeletal = skeletal;
        }

        public static BlockRequestParams fromPage(String page) {
            return new BlockRequestParams(page, null, false);
        }

        @Override
        public long getLastModified() {
            // Looks for the cached child of the Page block type titled with this page; without
            // one, 0 is returned as no known modification time.
            BaseModel block = PageBlock.BlockType.Page.findChildByTitle(page);
            if (block == null)
                return 0;
            else {
                long modified = block.getLastUpdated();
                // A Long.MAX_VALUE timestamp is reported as 0, the same as having no cached block.
                return modified >= Long.MAX_VALUE ? 0 : modified;
            }
        }

        @Override
        public boolean equals(Object obj) {
            return BaseApiRequest.sameParams(this, obj);
        }

        @Override
        public String getKey() {
            // Example: page "Home Page", no deep link, skeletal false and empty lists give
            // "?lang=<language>&page=Home+Page&playContents=false&skeletal=false&discovery=true",
            // because URLEncoder turns the space into '+'.
            String key = "?lang=" +LocaleManager.instance.getLanguage().asQueryValue();
            // UTF-8 is a charset every Java platform must support, so the catch is not expected to
            // run; if it did, the key built up to that point would be returned.
            try {
                if (page != null)
                    key += "&page="+ URLEncoder.encode(page, "UTF-8");
                if (deepLinkId != null)
                    key += "&deepLinkId="+deepLinkId;
                key += "&playContents="+ false;
                key += "&skeletal="+skeletal;
                if (!includedContents.isEmpty()) {
                    // Each value gets a leading comma and the first comma is deleted afterward, so
                    // listKeys "a" and "b" produce "includes=a,b".
                    StringBuilder param = new StringBuilder();
                    for (CatalogContent.ContentField include : includedContents) {
                        param.append(",");
                        param.append(URLEncoder.encode(include.listKey, "UTF-8"));
                    }
                    param.delete(0, 1);  // remove leading comma
                    key += "&includes=" + param;
                }
                if (!includedProducts.isEmpty()) {
                    StringBuilder param = new StringBuilder();
                    for (StreamingService product : includedProducts) {
                        param.append(",");
                        param.append(URLEncoder.encode(product.id, "UTF-8"));
                    }
                    param.delete(0, 1);  // remove leading comma
                    key += "&products=" + param;
                }
                key += "&discovery=true";
            } catch (UnsupportedEncodingException e) {
                // do nothing
            }
            return key;
        }

        @Override
        public String toString() {
            return "RequestBlock.Parameters["+page+","+deepLinkId+"]";
        }
    }

    public BlockRequest(Context context, ResponseListener<List<PageBlock>> listener, BlockRequestParams params) {

        super(context, defaultFlags,
                BaseApiRequest.buildUserUrl(context.getResources(), R.string.url2Block), params, listener);
    }

    @Override
    public Object parseResponse(String response) throws IOException {
        BlockRequestParams params = (BlockRequestParams) this.params;

        JsonReader reader = new JsonReader(new StringReader(response));

        // first, capture deeplink block if need it
        if (!TextUtils.isEmpty(params.deepLinkId)) {
            // The nested request has no page or deep-link id and is skeletal; get() blocks this
            // parse until it completes, and any failure or interruption is ignored so parsing
            // continues.
            RequestFuture<List<PageBlock>> builder = RequestFuture.newFuture();
            BlockRequest request = new BlockRequest(appContext, builder, new BlockRequestParams(null, null, true));
            RequestManager.instance.enqueue(null, request);
            try {
                builder.get();
            }
            catch (Exception e) {
                // do nothing
            }
        }

        // populate page blocks
        List<PageBlock> result = new ArrayList<>();
        // The body must be an object whose first member, whatever its name, is the array of
        // blocks.
        reader.beginObject();
        reader.nextName();
        reader.beginArray();
        // A synchronous or canceled request stops reading; the remaining elements are skipped so
        // endArray succeeds.
        while (reader.hasNext() && !synchronous && !isCanceled()) {
            try {
                // The skeletal flag from the params is passed through to the reader; null blocks
                // are left out.
                PageBlock block = CachedModel.readObject(reader, PageBlock.class, false, params.skeletal);
                if (block != null)
                    result.add(block);

            } catch (IllegalAccessException | InstantiationException e) {
                // do nothing
                reader.skipValue();
            }
        }
        while (reader.hasNext())
            reader.skipValue();
        reader.endArray();

        // now acquire contents for banners
        ArrayList<Long> bannerIds = new ArrayList<>();
        // Ids from every parsed block are gathered first, so all banner and preview contents load
        // in one parseContents call.
        for (PageBlock block : result)
            collectBannerIds(block, bannerIds);
        if (!bannerIds.isEmpty()) {
            app.content.ContentRequest.QueryParams qParams = new app.content.ContentRequest.QueryParams();
            // Each id becomes an idKey query parameter, and the fetch is tagged with the log tag
            // plus "-Banner" as its referrer.
            for (Long contentId : bannerIds)
                qParams.addParam(app.content.ContentRequest.QueryKey.idKey, contentId, false);
            String referrer = logTag + "-Banner";
            app.content.ContentRequest.parseContents(qParams, referrer, appContext);
        }

        PageBlock.assignOrder(this, result);

        result.toString();
        return result;
    }

    /**
     * Adds the content ids a block still needs. A Banner adds its entityId when it has no
     * CatalogContent item, or has one that is untyped or expired. A Preview adds each child's
     * previewContentId unless that preview item is untyped and already has a top content. A Page
     * is searched recursively. Ids that are not decimal longs are left out: entityId "1234" adds
     * 1234, while "abc" adds nothing.
     */
    public final void collectBannerIds(PageBlock block, List<Long> bannerIds) {
        if (block.type == PageBlock.BlockType.Banner) {
            CatalogContent bContent = block.findItemOfType(CatalogContent.class);
            if (bContent == null || !bContent.hasType() || bContent.isExpired()) {
                try {
                    long bannerId = Long.parseLong(block.entityId);
                    bannerIds.add(bannerId);
                }
                catch (NumberFormatException e) {
                    block.toString();
                }
            }
        }
        else if (block.type == PageBlock.BlockType.Preview) {
            for (PageBlock pBlock : block.getAllChildren()) {
                String previewContentId = pBlock.previewContentId;
                if (!TextUtils.isEmpty(previewContentId)) {
                    CatalogContent pContent = pBlock.getPreviewItem();
                    // skip untyped preview content that already has a top content
                    if (pContent == null || pContent.hasType() || pContent.getTopContent() == null) {
                        try {
                            long contentId = Long.parseLong(previewContentId);
                            bannerIds.add(contentId);
                        } catch (NumberFormatException e) {
                            Objects.toString(pBlock.getPreviewItem());
                        }
                    }
                }
            }
        }
        else if (block.type == PageBlock.BlockType.Page) {
            for (PageBlock child : block.getAllChildren())
                collectBannerIds(child, bannerIds);
        }
    }

    /**
     * Takes a RequestFuture as the listener so a caller can wait on the result, as the deep-link
     * request above does.
     */
    public BlockRequest(Context context, RequestFuture<List<PageBlock>> listener, BlockRequestParams params) {
        super(context, defaultFlags,
                BaseApiRequest.buildUserUrl(context.getResources(), R.string.url2Block), params, listener);
    }

}
