/*
 * Builds image URLs for catalog, page, carousel, curator, artist and Spotify entities, then loads
 * them with Glide or saves a cover to disk with Volley. resolveImageUrl first takes an aspect
 * ratio and an image key from the singleton instance, then picks a matching asset from the entity
 * or builds one from configuration templates. As a last resort it builds a URL on the image
 * endpoint, and buildImageUrl appends the size and transform query. bindImage shows that URL in an
 * ImageView and falls back to bindTitle's text when there is no URL or the load fails. The static
 * helpers rely on the instance field being set before they run.
 */
package com.alroto.android.starzcommon.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;

import com.android.volley.VolleyError;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.bumptech.glide.load.engine.GlideException;

import app.norvefen.catalog.ContentType;
import app.norvefen.catalog.StreamingService;
import app.update.LocaleManager;
import app.config.AppConfig;
import app.account.Artist;
import app.account.BaseModel;
import app.account.CachedModel;
import app.account.CarouselEntity;
import app.account.ContentItem;
import app.account.CatalogContent;
import app.account.Curator;
import app.account.DownloadItem;
import app.account.EntityHelper;
import app.account.PageBlock;
import app.account.RoleGroup;
import app.account.SpotifyLink;
import player.CodecName;

import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * Static helpers share one concrete subclass instance, which supplies getTargetSize and may
 * override the aspect-ratio and image-key rules.
 */
public abstract class ImageHelper {
    /**
     * Read through getInstance by every static helper that resolves ratios, keys or target sizes;
     * those helpers throw NullPointerException if it is still null.
     */
    public static ImageHelper instance;

    public ImageHelper() {
        new ColorMatrix(
                new float[]{0.2126f, 0.7152f, 0.0722f, 0, 0, 0.2126f, 0.7152f, 0.0722f, 0, 0, 0.2126f, 0.7152f, 0.0722f, 0, 0,
                        0, 0, 0, 0, 255});
        new SparseArray<>();
    }

    /**
     * downloads the cover image of the item and saves it to a private file named after the item id
     */
    public static void saveCoverToFile(final DownloadItem item, final Context appContext, final String memCacheId) {
        // Volley method 0 is GET; the URL asks for a 320-high episodic landscape image, so an
        // episode picks its STUDIO asset.
        Request<Void> getCover = new Request<Void>(0, getImageUrl(item, 320, ImageType.INTEGRATION_LANDSCAPE_EPISODIC, appContext.getResources()), null) {
            @Override
            public Response<Void> parseNetworkResponse(NetworkResponse response) {
                // Only a 200 response is written; any other status is still reported as success
                // below, with nothing saved.
                if (response.statusCode == HttpURLConnection.HTTP_OK) {
                    FileOutputStream fos = null;
                    try {
                        if (response.data != null) {
                            // The file is named after the item id, for example an id of 42 gives
                            // 42.jpg, and a later download for the same id overwrites it in
                            // private app storage.
                            fos = appContext.openFileOutput(item.id + ".jpg", Context.MODE_PRIVATE);
                            fos.write(response.data);
                        }
                    } catch (Exception e) {
                        // saving the cover is best effort
                    } finally {
                        try {
                            if (fos != null) {
                                fos.close();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
                // Success is returned whether or not the write worked, and deliverResponse below
                // does nothing, so callers get no signal about the file.
                return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            public void deliverResponse(Void result) {
            }

            // Errors pass through unchanged; there is no listener to receive them.
            @Override
            public VolleyError parseNetworkError(VolleyError error) {
                return error;
            }
        };
        app.api.RequestManager.instance.enqueue(null, getCover);
    }

    /**
     * Returns a size that covers the target box at the entity's aspect ratio. For example, a
     * 1080x1920 window with Portrait_3_4 gives a width of 1440, which is at least 1080, so the
     * result is (1440, 1920).
     */
    public static Point computeImageSize(Activity activity, BaseModel entity, ImageOptions options, int scaleDepWidth, int scaleDepHeight) {
        int orientation = activity.getResources().getConfiguration().orientation;
        AspectRatio aspectRatio = ImageHelper.getInstance().computeAspectRatio(options, AppUtils.getResourcesFor((LifecycleOwner) activity), entity);
        Point windowSize = AppUtils.getWindowSize(activity);
        // A non-positive dimension means the window dimension is used instead.
        if (scaleDepWidth <= 0) {
            scaleDepWidth = windowSize.x;
        }
        if (scaleDepHeight <= 0) {
            scaleDepHeight = windowSize.y;
        }
        int width = aspectRatio.widthForHeight(scaleDepHeight);
        int height = aspectRatio.heightForWidth(scaleDepWidth);
        Point size = null;
        // The first branch overflows the width and the second overflows the height. For UNKNOWN_1
        // the ratio of -1 makes both sizes negative, so neither branch runs and the method returns
        // null.
        if (width >= scaleDepWidth) {
            size = new Point(width, scaleDepHeight);
        } else if (height >= scaleDepHeight) {
            size = new Point(scaleDepWidth, height);
        }
        return size;
    }

    public static final AspectRatio getAspectRatio(BaseModel entity, ImageOptions options, Resources resources) {
        return getInstance().computeAspectRatio(options, resources, entity);
    }

    /**
     * Passes no options and width -1, so it never appends transforms and never throws.
     */
    public static String buildResizedUrl(final String url, int height) {
        return buildImageUrl(url, null, height, -1);
    }

    /**
     * Builds the sized image URL: it drops any existing query, adds h, and adds transform
     * parameters only for transformed options.
     */
    public static String buildImageUrl(final String url, final ImageOptions options, int height, int width) {
        // A URL that already starts its query with h is treated as already sized and returned as
        // is, so the query is never applied twice.
        if (url == null || url.contains("?h=")) {
            return url;
        }

        String newUrl = url;
        // For example, cover.jpg?v=2 with height 300 becomes cover.jpg?h=300.
        if (url.contains("?")) {
            newUrl = newUrl.substring(0, url.indexOf("?"));
        }

        StringBuilder sb = new StringBuilder(newUrl + "?h=" + height);
        // Each transform is added only when it differs from its neutral value. For TITLE only trim
        // is set, which gives ?h=300&trim=color.
        if (options != null && options.isTransformed()) {
            sb.append(options.getBlur() > 0 ? "&blur=" + options.getBlur() : "");
            sb.append(options.getSaturation() != 0 ? "&sat=" + options.getSaturation() : "");
            sb.append(options.getBrightness() != 0 ? "&bri=" + options.getBrightness() : "");
            sb.append(!TextUtils.isEmpty(options.getCrop()) ? "&crop=" + options.getCrop() : "");
            sb.append(!TextUtils.isEmpty(options.getTrim()) ? "&trim=" + options.getTrim() : "");
            sb.append(!TextUtils.isEmpty(options.getFit()) ? "&fit=" + options.getFit() : "");
            sb.append(!TextUtils.isEmpty(options.getBlend64()) ? "&blend64=" + options.getBlend64() : "");
            sb.append(!TextUtils.isEmpty(options.getBlendMode()) ? "&bm=" + options.getBlendMode() : "");
            sb.append(options.getBlendAlpha() > 0 ? "&balph=" + options.getBlendAlpha() : "");

            // a width is only valid together with a crop on options that allow it
            if (width > 0) {
                // Every ImageType has a null crop and disallows width, so any positive width
                // passed with an ImageType reaches the throw.
                boolean validState = !TextUtils.isEmpty(options.getCrop()) && options.isWidthAllowed();
                if (validState) {
                    sb.append("&w=" + width);
                } else {
                    throw new RuntimeException("DEV ERROR");
                }
            }
        }

        return sb.toString();
    }

    /**
     * Returns the static field as it is; the method does not create or check an instance.
     */
    public static synchronized ImageHelper getInstance() {
        return instance;
    }

    /**
     * TV and VR builds always report landscape. Otherwise null resources give -1, and anything
     * else gives the configuration's orientation.
     */
    public static int getOrientation(Resources resources) {
        return AppUtils.isTv || AppUtils.isVr
                ? Configuration.ORIENTATION_LANDSCAPE
                : resources == null ? -1 : resources.getConfiguration().orientation;
    }

    /**
     * Width -1 keeps buildImageUrl from adding a width or throwing.
     */
    public static String getImageUrl(BaseModel entity, int height, ImageOptions options, Resources resources) {
        return resolveImageUrl(entity, height, options, resources, -1);
    }

    /**
     * Resolve best possible image for entity and additional details related to it
     *
     * @param entity     - entity
     * @param height     - height
     * @param options    - options ( landscape title , episodic)
     * @param resources  -
     * @param scaleWidth - scale width to additionally define
     * @return image url or null
     */
    public static String resolveImageUrl(BaseModel entity, int height, ImageOptions options, Resources resources, int scaleWidth) {
        String imageUrl = null;
        // The ratio only sets the orientation word for ContentItem and PageBlock, and square
        // versus non-square for carousel and curator entities.
        AspectRatio aspectRatio = getInstance().computeAspectRatio(options, resources, entity);
        // use key and aspect ratio to get appropriate image
        CatalogContent contentEntity = entity instanceof CatalogContent ? (CatalogContent) entity : null;
        // For an ImageType the key is never null, so the null check below never matches it. For
        // other options the key is empty, and because every string contains the empty string, the
        // first image with the right orientation wins.
        String imageKey = ImageHelper.getInstance().getImageKey(options, contentEntity == null ? null : contentEntity.contentType, contentEntity == null ? null : contentEntity.getProductType(), resources);
        if (entity instanceof ContentItem) {
            // find first possible image asset for entity
            ContentItem entityCast = (ContentItem) entity;
            // UNKNOWN_1 has a negative ratio, so it counts as portrait, and TITLE therefore
            // searches PORTRAIT images.
            String layoutOrientation = aspectRatio.isLandscape() ? "LANDSCAPE" : "PORTRAIT";

            List<ContentItem.ImageInfo> alternates = new ArrayList<>();
            // The first image whose type has both the orientation and the key is chosen at once.
            // Images that have only the orientation are kept in order as fallbacks.
            for (ContentItem.ImageInfo imageInfo : entityCast.images) {
                if (imageInfo.imageType.contains(layoutOrientation)) {
                    if (imageKey == null || imageInfo.imageType.contains(imageKey)) {
                        imageUrl = imageInfo.url;
                        break;
                    } else {
                        alternates.add(imageInfo);
                    }
                }
            }

            if (imageUrl == null && !alternates.isEmpty()) {
                // use first in list
                imageUrl = alternates.get(0).url;
            }
        } else if (entity instanceof PageBlock) {
            // find first possible image asset for entity
            PageBlock entityCast = (PageBlock) entity;
            String layoutOrientation = aspectRatio.isLandscape() ? "LANDSCAPE" : "PORTRAIT";

            List<PageBlock.ImageEntry> alternates = new ArrayList<>();
            // Same search as for ContentItem, but matching on the entry's layoutType.
            for (PageBlock.ImageEntry imageInfo : entityCast.images) {
                if (imageInfo.layoutType.contains(layoutOrientation)) {
                    if (imageKey == null || imageInfo.layoutType.contains(imageKey)) {
                        imageUrl = imageInfo.url;
                        break;
                    } else {
                        alternates.add(imageInfo);
                    }
                }
            }

            if (imageUrl == null && !alternates.isEmpty()) {
                // use first in list
                imageUrl = alternates.get(0).url;
            }
        } else if (entity instanceof CarouselEntity) {
            // best images we have for carousel
            if (aspectRatio.square) {
                // Only an exact 1:1 ratio picks the mobile image; every other ratio, UNKNOWN_1
                // included, uses imageUrl.
                imageUrl = ((CarouselEntity) entity).mobileImageUrl;
            } else {
                imageUrl = ((CarouselEntity) entity).imageUrl;
            }
        } else if (entity instanceof Curator) {
            // best images we have for curator
            if (aspectRatio.square) {
                imageUrl = ((Curator) entity).mobileImageUrl;
            } else {
                imageUrl = ((Curator) entity).imageUrl;
            }
        } else if (entity instanceof RoleGroup || entity instanceof Artist) {
            // artist headshot
            app.account.AppConfig configuration = AppConfig.getInstance().configuration.getData();
            // A role group is shown by its primary member; the member's id fills the configured
            // headshot template.
            CachedModel model = entity instanceof Artist ? (Artist) entity : ((RoleGroup) entity).getPrimary();
            imageUrl = configuration.headshotImageTemplate.replace("{artist_id}", model.id);
        } else if (entity instanceof SpotifyLink) {
            // spotify artwork, link type 2 is a playlist and 1 an album
            String regex = null;
            // Types other than 1 and 2 leave imageUrl null, so the fallback builder below is tried
            // next.
            if (((SpotifyLink) entity).type == 2) {
                regex = "\\{playlist_id\\}";
                imageUrl = AppConfig.getInstance().configuration.getData().getStringAttribute("spotifyPlaylistImageUrlTemplate");
            } else if (((SpotifyLink) entity).type == 1) {
                regex = "\\{album_id\\}";
                imageUrl = AppConfig.getInstance().configuration.getData().getStringAttribute("spotifyAlbumImageUrlTemplate");
            }

            if (imageUrl != null) {
                // The braces are escaped because replaceFirst reads its first argument as a
                // regular expression. The id is taken from params under album or playlist to match
                // the type.
                imageUrl = imageUrl.replaceFirst(regex, ((SpotifyLink) entity).params.get(((SpotifyLink) entity).type == 1 ? "album" : "playlist"));
            }
        }

        // Fallback to the generated endpoint URL when nothing above produced one.
        if (imageUrl == null) {
            String endpoint;
            String dimension;
            // When this returns null the URL stays null, and buildImageUrl then returns null as
            // well.
            CatalogContent imageEntity = EntityHelper.toEntity(entity);
            if (imageEntity != null) {
                app.account.AppConfig configuration = AppConfig.getInstance().configuration.getData();
                // Throws NullPointerException with this message if configuration has not been
                // loaded yet.
                Objects.requireNonNull(configuration, "Error loading url before configuration fetched");
                // A configured endpoint takes priority; if it is empty, the endpoint string
                // resource is used.
                if (!TextUtils.isEmpty(configuration.imageEndpoint)) {
                    endpoint = configuration.imageEndpoint;
                } else {
                    endpoint = resources.getString(com.lionsgate.norvefen.R.string.urlImageDataEndpointX);
                }

                ContentType type = imageEntity.contentType;
                String typeKey = ImageHelper.getInstance().getImageKey(options, type, imageEntity.getProductType(), resources);
                AspectRatio computedRatio = ImageHelper.getInstance().computeAspectRatio(options, resources, imageEntity);
                // Dimension requested per ratio: 16:9 asks for 2560x1440, UNKNOWN_1 (TITLE) asks
                // for 3000X3000, and every other ratio asks for 1536x2048.
                if (computedRatio == AspectRatio.Landscape_16_9) {
                    dimension = "2560x1440";
                } else if (computedRatio == AspectRatio.UNKNOWN_1) {
                    dimension = "3000X3000";
                } else {
                    dimension = "1536x2048";
                }
                CodecName appLocale = LocaleManager.instance.getLanguage();

                // Path segments are endpoint, service URL, content id, type key, dimension and the
                // base name of the app language.
                imageUrl = endpoint + "/" + configuration.getServiceUrl() + "/contentId/" + imageEntity.id + "/type/" + typeKey + "/dimension/" + dimension + "/lang/" + appLocale.getBaseName();
            }
        }

        // options is dereferenced here and on the next line, so it must not be null.
        int targetHeight = ImageHelper.getInstance().getTargetSize(options, resources, height);
        // When width is not allowed, as for every ImageType, the subclass's target size replaces
        // the caller's height; otherwise the caller's height is used as given.
        imageUrl = ImageHelper.buildImageUrl(imageUrl, options, !options.isWidthAllowed() ? targetHeight : height, scaleWidth);
        return imageUrl;
    }

    /**
     * A null URL becomes the literal NA, so Glide gets a non-null model that will fail to load.
     */
    public static RequestBuilder<Drawable> loadImage(RequestManager requestManager, String imageUrl) {
        if (imageUrl == null) {
            imageUrl = "NA";
        }
        // Local file URIs go straight to Glide. Remote URLs go through UrlModel, with a second
        // UrlCacheKey request that Glide runs if the first fails.
        if (imageUrl.startsWith("file://")) {
            return requestManager.load(imageUrl);
        } else {
            return requestManager.load(new GlideCustomModuleConfiguration.UrlModel(imageUrl)).error(requestManager.load(new GlideCustomModuleConfiguration.UrlCacheKey(imageUrl)));
        }
    }

    /**
     * load image, optionally applying the shared request options to both requests
     *
     * @param requestManager -
     * @param imageUrl       -
     * @param adjust         - apply the shared request options
     * @return - request
     */
    public static RequestBuilder<Drawable> loadImageWithTransform(RequestManager requestManager, String imageUrl, boolean adjust) {
        if (imageUrl == null) {
            imageUrl = "NA";
        }
        // With adjust set, center-crop is applied to both the primary request and the error
        // request, so the fallback is cropped the same way.
        if (adjust) {
            return requestManager.load(new GlideCustomModuleConfiguration.UrlModel(imageUrl)).apply(RequestOptions.centerCropTransform()).error(requestManager.load(new GlideCustomModuleConfiguration.UrlCacheKey(imageUrl)).apply(RequestOptions.centerCropTransform()));
        } else {
            return loadImage(requestManager, imageUrl);
        }
    }

    /**
     * Despite its name, transform only decides whether the UrlCacheKey error request is attached;
     * no transformation is applied here.
     */
    public static RequestBuilder<Bitmap> loadBitmap(RequestManager requestManager, String imageUrl, boolean transform) {
        if (imageUrl == null) {
            imageUrl = "NA";
        }
        RequestBuilder<Bitmap> call = requestManager.asBitmap().load(new GlideCustomModuleConfiguration.UrlModel(imageUrl));
        if (transform) {
            call.error(requestManager.asBitmap().load(new GlideCustomModuleConfiguration.UrlCacheKey(imageUrl)));
        }
        return call;
    }

    /**
     * handle lookup logic for image asset and image view worflow
     *
     * @param requestManager - requestman
     * @param titleView      - target display for text title
     * @param imageView      - target display for image title
     * @param entity         - data resolved entity -- optional
     * @param source         - require source
     */
    public static void bindImage(final RequestManager requestManager, final TextView titleView, final ImageView imageView, final CachedModel entity, final ImageSource source) {
        String imageUrl = null;
        if (imageView != null) {
            // The source URL is sized to the view's maximum height; a null source URL stays null.
            imageUrl = ImageHelper.buildResizedUrl(source.getImageUrl(), imageView.getMaxHeight());
        }

        // titleView must be non-null here because its resources are used, and the TITLE options
        // add the trim transform.
        if (TextUtils.isEmpty(imageUrl) && imageView != null && entity != null) {
            // update source to cover bound entity
            imageUrl = ImageHelper.getImageUrl(entity, imageView.getMaxHeight(), ImageHelper.ImageType.TITLE, titleView.getResources());
        }

        // An image is attempted only with a non-empty URL and a view to show it; otherwise the
        // text title is used.
        boolean imageResult = !TextUtils.isEmpty(imageUrl) && imageView != null;
        if (imageResult) {

            // Bounds are captured before the view changes, so the check below can tell whether
            // something was already drawn.
            Rect drawableBounds = null;
            if (imageView.getDrawable() != null) {
                drawableBounds = imageView.getDrawable().getBounds();
            }

            // update view state first
            imageView.setVisibility(View.VISIBLE);
            // The image view is shown and the title hidden before any early return, so a repeat
            // bind still leaves this layout.
            titleView.setVisibility(View.GONE);

            // already painted for the same tag
            if (drawableBounds != null && imageView.getTag() != null && (imageView.getTag() == entity || (entity == null && (imageView.getTag() == source.getArtist() || (source.getArtist() == null && imageView.getTag() == source.getTitleText()))))) {
                // Skips reloading when a drawable is present and the tag is the same object, by
                // reference, as the one assigned below. The order of that comparison must match
                // the tag assignment.
                return;
            }

            // Tag precedence is entity, then the source's artist, then its title text.
            if (entity != null) {
                imageView.setTag(entity);
            } else if (source.getArtist() != null) {
                imageView.setTag(source.getArtist());
            } else {
                imageView.setTag(source.getTitleText());
            }

            // Both callbacks return false, so Glide still runs its own error or resource handling
            // after this listener.
            RequestListener<Drawable> listener = new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    // fall back to the text title
                    bindTitle(titleView, imageView, source, entity);
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    return false;
                }
            };

            RequestBuilder<Drawable> load = requestManager.load(new GlideCustomModuleConfiguration.UrlModel(imageUrl)).error(requestManager.load(new GlideCustomModuleConfiguration.UrlCacheKey(imageUrl))).listener(listener);

            // fade in
            DrawableTransitionOptions transition = DrawableTransitionOptions.with(new DrawableCrossFadeFactory.Builder(300).setCrossFadeEnabled(false).build());

            // 300 ms fade-in of the new drawable, without cross-fading out the previous one.
            load.transition(transition).into(imageView);
        } else {
            bindTitle(titleView, imageView, source, entity);
        }
    }

    /**
     * Shows the first non-empty text, in this order: source title, entity name, source artist
     * name. Nothing happens when titleText is null.
     */
    public static void bindTitle(TextView titleText, ImageView imageView, ImageHelper.ImageSource source, CachedModel entity) {
        if (titleText != null) {
            if (imageView != null) {
                imageView.setVisibility(View.GONE);
            }
            titleText.setVisibility(View.VISIBLE);

            if (source != null && !TextUtils.isEmpty(source.getTitleText())) {
                CharSequence titleValue = source.getTitleText();

                // A SpannableString is set with the SPANNABLE buffer type so its spans stay
                // editable.
                titleText.setText(titleValue, titleValue instanceof SpannableString ? TextView.BufferType.SPANNABLE : TextView.BufferType.NORMAL);
            } else if (entity != null && !TextUtils.isEmpty(entity.getName())) {
                titleText.setText(entity.getName());
            } else if (source != null && source.getArtist() != null && !TextUtils.isEmpty(source.getArtist().getName())) {
                titleText.setText(source.getArtist().getName());
            } else {
                // With no text available, the title view is hidden too.
                titleText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Parcels as a single float and is restored by exact float comparison.
     */
    public enum AspectRatio implements Parcelable {
        Portrait_3_4(0.75f),
        Portrait_9_16(0.5625f),
        Landscape_16_9(1.77777777778f),
        Square_1_1(1f),
        UNKNOWN_1(-1f);

        public final float ratio;
        public final boolean portrait;
        public final boolean square;

        /**
         * portrait is derived as ratio below 1, so UNKNOWN_1 with ratio -1 also counts as
         * portrait. square needs exactly 1.
         */
        AspectRatio(float ratio) {
            this.ratio = ratio;
            portrait = ratio < 1;
            square = ratio == 1;
        }

        /**
         * Truncates toward zero. For example, Portrait_3_4 with height 400 gives 300.
         */
        public final int widthForHeight(int height) {
            return (int) (ratio * height);
        }

        public final boolean isLandscape() {
            return (!(portrait || square));
        }

        /**
         * Inverse of widthForHeight. For example, Portrait_3_4 with width 300 gives 400.
         */
        public final int heightForWidth(int width) {
            return divideDimension(width, ratio);
        }

        public static int divideDimension(int value, float ratio) {
            return (int) (value / ratio);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeFloat(ratio);
        }

        public static final Parcelable.Creator<AspectRatio> CREATOR
                = new Parcelable.Creator<AspectRatio>() {
            // Returns null when the float read matches no constant's ratio exactly.
            public AspectRatio createFromParcel(Parcel in) {
                float value = in.readFloat();

                AspectRatio result = null;
                for (AspectRatio candidate : values()) {
                    if (candidate.ratio == value) {
                        result = candidate;
                        break;
                    }
                }
                return result;
            }

            public AspectRatio[] newArray(int size) {
                return new AspectRatio[size];
            }
        };
    }

    /**
     * Built-in image options. Only TITLE is transformed, and every other parameter stays at its
     * neutral value.
     */
    public enum ImageType implements ImageOptions {
        INTEGRATION_LANDSCAPE,
        INTEGRATION_PORTRAIT,
        INTEGRATION_LANDSCAPE_EPISODIC,
        /**
         * title screen image
         */
        TITLE("color", true);

        /**
         * Holds the trim value: color for TITLE and null for the others.
         */
        public final String tintColor;

        private ImageType() {
            this.tintColor = null;
        }

        /**
         * @param trim -- trim value passed to the image service
         */
        private ImageType(String trim, boolean transformedAssets) {
            // The second argument is not stored; isTransformed checks for TITLE directly.
            tintColor = trim;
        }

        @Override
        public boolean isTransformed() {
            return this == TITLE;
        }

        @Override
        public String getTrim() {
            return tintColor;
        }

        @Override
        public int getBlur() {
            return 0;
        }

        @Override
        public int getSaturation() {
            return 0;
        }

        @Override
        public int getBrightness() {
            return 0;
        }

        @Override
        public String getCrop() {
            return null;
        }

        @Override
        public String getFit() {
            return null;
        }

        @Override
        public String getBlend64() {
            return null;
        }

        @Override
        public String getBlendMode() {
            return null;
        }

        @Override
        public int getBlendAlpha() {
            return 0;
        }

        /**
         * False for every constant, so buildImageUrl throws on any positive width with an
         * ImageType, and resolveImageUrl always uses getTargetSize.
         */
        @Override
        public boolean isWidthAllowed() {
            return false;
        }
    }

    /**
     * Default ratios: both landscape types map to 16:9, portrait maps to 3:4, and TITLE maps to
     * UNKNOWN_1. Any other options return null.
     */
    public AspectRatio computeAspectRatio(ImageOptions options, Resources resources, BaseModel entity) {
        if (options instanceof ImageType) {
            switch ((ImageType) options) {
                case INTEGRATION_LANDSCAPE_EPISODIC:
                case INTEGRATION_LANDSCAPE:
                    return AspectRatio.Landscape_16_9;
                case INTEGRATION_PORTRAIT:
                    return AspectRatio.Portrait_3_4;
                case TITLE:
                    return AspectRatio.UNKNOWN_1;
                default:
                    return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Maps options to the asset-type key that resolveImageUrl and the endpoint URL use.
     */
    public String getImageKey(ImageOptions options, ContentType contentType, StreamingService productType, Resources resources) {
        if (options instanceof ImageType) {
            switch ((ImageType) options) {
                case INTEGRATION_LANDSCAPE_EPISODIC:
                    // Only an Episode gets STUDIO. Any other content type falls through to KEY,
                    // and so does a null content type.
                    if (contentType == ContentType.Episode) {
                        return "STUDIO";
                    }
                    // falls through
                case INTEGRATION_LANDSCAPE:
                case INTEGRATION_PORTRAIT:
                    return "KEY";
                case TITLE:
                    return "TASEAS";
                default:
                    // An empty key makes every orientation-matched image a match in
                    // resolveImageUrl.
                    return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Height that resolveImageUrl requests when options disallow width; the subclass defines the
     * mapping from baseSize.
     */
    public abstract int getTargetSize(ImageOptions options, Resources resources, int baseSize);

    /**
     * Each getter feeds one query parameter of buildImageUrl (blur, sat, bri, crop, trim, fit,
     * blend64, bm, balph). Width is only allowed together with a crop.
     */
    public interface ImageOptions {

        int getBlur();

        int getSaturation();

        int getBrightness();

        String getCrop();

        String getTrim();

        String getFit();

        String getBlend64();

        String getBlendMode();

        int getBlendAlpha();

        boolean isWidthAllowed();

        boolean isTransformed();
    }

    /**
     * Input to bindImage and bindTitle: a direct image URL, an optional artist and an optional
     * title text, used in that order of fallback.
     */
    public interface ImageSource {

        String getImageUrl();

        CachedModel getArtist();

        CharSequence getTitleText();
    }
}
