/*
 * Chooses, for each card image use, which image key to request, which aspect ratio to lay it out
 * at and how wide to fetch it. It overrides the base image helper for CardImageType values and
 * defers to it for anything else. Each CardImageType constant also carries its own image treatment
 * (blur, saturation, brightness, blend and crop settings), fixed when the enum is built. The three
 * overrides are independent lookups: getImageKey and computeAspectRatio switch on the type and may
 * read the tablet flag or orientation, while getTargetSize scales a default dimension down to the
 * requested width.
 */
package app.filterdrawer;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import app.account.BaseModel;
import app.account.CatalogContent;
import app.account.EntityHelper;
import app.config.AppConfig;
import app.norvefen.catalog.ContentType;
import app.norvefen.catalog.StreamingService;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ImageHelper;

/**
 * Aspect ratio, image key and target size selection for card images.
 */
@SuppressWarnings("UnusedDeclaration")
public class CardImageSizing extends ImageHelper {
    public static final int defaultFlags = 0;

    /**
     * Types that this class can handle
     */
    public enum CardImageType implements ImageOptions {
        /**
         * Constants without arguments use the no-argument constructor, so they get blur -1 and
         * empty settings, which hasCustomization treats as untransformed.
         */
        Default,
        Top,
        TopPreview,
        FeaturedBanner,
        Category,
        Recent, Downloads,
        Swimlane,
        ComingSoon,
        Tall,
        Extra,
        /**
         * Argument order is blur, saturation, brightness, the width flag, then the values stored
         * as blendMode, fit and crop, the blend alpha and blend64; a null blend64 counts as empty
         * in hasCustomization.
         */
        Extra_Cropped(0,0,0,true,"faces", "crop","normal",0, null),
        /**
         * Extra_Background and the Detail_Big pair differ from the cropped entries only by a blend
         * alpha of 30 and an empty rather than null blend64.
         */
        Extra_Background(0,0,0,true,"faces", "crop","normal",30, ""),
        Detail,
        Detail_Cropped(0,0,0,true,"faces", "crop","normal",0, null),
        /**
         * Each Grayed variant matches its ungrayed partner except for a saturation of -100, which
         * alone would make hasCustomization true.
         */
        Detail_Cropped_Grayed(0,-100,0,true,"faces", "crop","normal",0,null),
        Detail_Big(0,0,0,true,"faces", "crop","normal",30, ""),
        Detail_Big_Grayed(0,-100,0,true,"faces", "crop","normal",30,""),
        Episode_Detail,
        Series_Detail_MIV,
        Movie_Detail,
        Artist,
        Grid_Port,
        Grid_Land,
        Background,
        Background_NoResize,
        /**
         * Uses the three-argument constructor: a blur of 70 makes this type transformed, with no
         * crop, fit or blend settings and width not allowed.
         */
        SmallBackgroundBlur(70, 0, 0),
        ExpandedPortrait,
        PlayerBackground,
        Player_Spoolup,
        Player_EpisodicAutoroll,
        Thumbnail,
        EpisodeAutoRoll,
        SpoolUpAutoRoll,
        SpoolUp,
        Share,
        Cast_BigImageBlur(30, 0, 0);

        /**
         * Set once in each constructor from hasCustomization; it is public and not final, so code
         * elsewhere can still overwrite it.
         */
        public boolean isTransformed = false;
        public final String blend64;
        public final int blendAlpha;
        public final int brightness;
        public final int blur;
        public final int saturation;
        public final String crop;
        public final String fit;
        public final String blendMode;
        public final boolean isWidthAllowed;


        CardImageType() {
            // Blur -1 means no blur here: hasCustomization only counts a blur above zero, so these
            // defaults yield isTransformed false.
            this(-1,0,0,
                    false, "","","",0, "");
        }


        CardImageType(final int blur, final int saturation, final int brightness) {
            this.brightness = brightness;
            this.saturation = saturation;
            this.blur = blur;
            this.blend64 = "";
            this.crop ="";
            this.fit = "";
            this.blendMode ="";
            this.blendAlpha = 0;
            // Must stay after the assignments above, because hasCustomization reads those fields;
            // called earlier it would see default zeros and nulls.
            this.isTransformed = hasCustomization();
            this.isWidthAllowed = false;

        }


        CardImageType(final int blur, final int saturation, final int brightness,
                      final boolean isWidthAllowed,
                      final String blendMode, final String fit, final String crop,
                      final int blendAlpha,
                      final String blend64) {
            this.brightness = brightness;
            this.saturation = saturation;
            this.blur = blur;
            this.blend64 = blend64;
            this.crop = crop;
            this.fit = fit;
            this.blendMode = blendMode;
            this.blendAlpha = blendAlpha;
            // Same ordering rule as the three-argument constructor; isWidthAllowed is not read by
            // hasCustomization, so assigning it afterwards does not change the result.
            this.isTransformed = hasCustomization();
            this.isWidthAllowed = isWidthAllowed;
        }


        @Override
        public boolean isTransformed() {
            return isTransformed;
        }


        /**
         * @return true if any brightness, saturation, blur, blend, crop or fit transformation is set
         */
        public final boolean hasCustomization() {
            // Any single non-default setting makes this true; for example, SmallBackgroundBlur
            // passes on blur 70 alone, and Extra_Cropped passes on its non-empty string settings
            // although its blur, saturation and brightness are 0.
            return brightness != 0
                    || saturation != 0
                    || blur > 0
                    || !TextUtils.isEmpty(blend64)
                    || !TextUtils.isEmpty(crop)
                    || !TextUtils.isEmpty(fit)
                    || !TextUtils.isEmpty(blendMode)
                    || blendAlpha > 0;
        }


        @Override
        public int getBrightness() {
            return brightness;
        }


        @Override
        public int getSaturation() {
            return saturation;
        }


        @Override
        public int getBlur() {
            return blur;
        }


        @Override
        public boolean isWidthAllowed() {
            return isWidthAllowed;
        }


        @Override
        public String getTrim() {
            // No constant defines a trim, so this is null for every type.
            return null;
        }


        @Override
        public String getCrop() {
            return crop;
        }


        @Override
        public String getFit() {
            return fit;
        }


        @Override
        public String getBlend64() {
            return blend64;
        }


        @Override
        public int getBlendAlpha() {
            return blendAlpha;
        }


        @Override
        public String getBlendMode() {
            return blendMode;
        }
    }


    public CardImageSizing() {

    }


    @Override
    public String getImageKey(ImageOptions imageType, ContentType contentType, StreamingService serviceType, Resources resources) {
        // Only CardImageType values are mapped here; other ImageOptions, and the types with no
        // case below (Default, FeaturedBanner, Tall, Artist, Thumbnail, Player_Spoolup,
        // Player_EpisodicAutoroll), reach the base class.
        if (imageType instanceof CardImageType) {
            final CardImageType cardImageType = (CardImageType) imageType;
            switch (cardImageType) {
                case Top:
                case EpisodeAutoRoll:
                    return "KEY";

                case TopPreview:
                case Category:
                case Recent:
                case Detail_Big:
                case Detail_Big_Grayed:
                    return "STUDIO";

                case Downloads:
                case Swimlane:
                case ComingSoon:
                    // Episodes get the studio key; any other content type, including null, gets
                    // the key image.
                    return contentType == ContentType.Episode ? "STUDIO" : "KEY";

                case Extra:
                case Extra_Cropped:
                case Extra_Background:
                case Detail_Cropped:
                case Detail_Cropped_Grayed:
                case Episode_Detail:
                case Series_Detail_MIV:
                    return "STUDIO";

                case Detail:
                case Movie_Detail:
                    return "KEY";

                case Grid_Port:
                case Grid_Land:
                case ExpandedPortrait:
                case SpoolUpAutoRoll:
                case SpoolUp:
                case Share:
                case Cast_BigImageBlur:
                    return "KEY";

                case Background:
                case Background_NoResize:
                case SmallBackgroundBlur: {
                    // On tablets the choice depends on content, service and locale; on phones it
                    // depends only on whether the content is downloadable.
                    if (AppUtils.hasTabletFlag(resources)) {
                        // S_BG is chosen only when all three conditions hold: seasoned series, the
                        // service constant checked here, and a locale query value with no
                        // underscore. A locale value containing '_' drops to STUDIO.
                        if (contentType == ContentType.SeriesSeasoned
                                && serviceType == StreamingService.Starz
                                && !AppConfig.getInstance().getLocale().asQueryValue().contains("_")) {
                            return "S_BG";
                        }
                        return "STUDIO";
                    }

                    // A null content type counts as not downloadable and so yields STUDIO.
                    return (contentType != null) && contentType.downloadable ? "KEY" : "STUDIO";
                }

                case PlayerBackground: {
                    // getOrientation comes from the base helper; landscape uses the studio image,
                    // and portrait or any other value uses the key image.
                    return getOrientation(resources) == Configuration.ORIENTATION_LANDSCAPE ? "STUDIO" : "KEY";
                }

                default: {
                    break;
                }
            }

        }

        return super.getImageKey(imageType, contentType, serviceType, resources);
    }


    @Override
    public AspectRatio computeAspectRatio(ImageOptions imageType, Resources resources, BaseModel widgetEntitySource) {
        // Converted once up front; only the Swimlane case reads it.
        final CatalogContent widgetEntity = EntityHelper.toEntity(widgetEntitySource);
        if (imageType instanceof CardImageType) {
            final CardImageType cardImageType = (CardImageType) imageType;
            // Types without a case here (Default, Thumbnail, Player_Spoolup,
            // Player_EpisodicAutoroll) and non-card options use the base class ratio.
            switch (cardImageType) {

                case Top:
                case TopPreview: {
                    return AspectRatio.Landscape_16_9;
                }

                case FeaturedBanner:
                case Category:
                case Background:
                case Background_NoResize:
                case SmallBackgroundBlur: {
                    return AspectRatio.Landscape_16_9;
                }

                case Recent:
                case Downloads:
                case ComingSoon:
                case Extra:
                case Extra_Cropped:
                case Extra_Background:
                case Detail:
                case Detail_Cropped:
                case Detail_Cropped_Grayed:
                case Detail_Big:
                case Detail_Big_Grayed:
                case Episode_Detail:
                case Series_Detail_MIV:
                case Grid_Land: {
                    return AspectRatio.Landscape_16_9;
                }


                case Swimlane: {
                    // Episodes are always 16:9; for other content a missing entity or a tablet
                    // also gives 16:9, so only a non-episode entity on a phone gets 3:4.
                    if (widgetEntity != null && widgetEntity.contentType == ContentType.Episode) {
                        return AspectRatio.Landscape_16_9;
                    }
                    return widgetEntity == null || AppUtils.hasTabletFlag(resources) ? AspectRatio.Landscape_16_9 : AspectRatio.Portrait_3_4;
                }

                case Tall:{
                    return AspectRatio.Portrait_9_16;
                }

                case Movie_Detail: {
                    return AspectRatio.Portrait_3_4;
                }

                case Artist:
                case Grid_Port:
                case ExpandedPortrait:
                case Share:
                case Cast_BigImageBlur:
                    return AspectRatio.Portrait_3_4;

                case PlayerBackground:
                    // Uses the same orientation test as getImageKey, so a landscape player
                    // background pairs the studio image with 16:9 and a portrait one pairs the key
                    // image with 3:4.
                    return getOrientation(resources) == Configuration.ORIENTATION_LANDSCAPE ? AspectRatio.Landscape_16_9 : AspectRatio.Portrait_3_4;

                case EpisodeAutoRoll:
                case SpoolUpAutoRoll:
                case SpoolUp:
                    return AspectRatio.Landscape_16_9;

                default: {
                    break;
                }
            }
        }

        return super.computeAspectRatio(imageType, resources, widgetEntitySource);
    }


    @Override
    public int getTargetSize(final ImageOptions inImageType, final Resources resources, final int width) {
        // Background_NoResize keeps the original width
        if (inImageType == CardImageType.Background_NoResize) {
            return width;
        }

        // halve the default size until it fits into the requested width
        int targetWidth = resources.getDimensionPixelSize(R.dimen.default_card_image_height);
        // Integer halving rounds down, so the result can land well under the requested width. It
        // never goes below 1 unless the default itself is below 1.
        if (width > 0) {
            while (
                       targetWidth > 1
                    && (
                            ( targetWidth > width )
                         )
              )
            {
                targetWidth /= 2;
            }
        }

        return targetWidth;
    }
}
