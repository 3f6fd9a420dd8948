/*
 * Holds a fixed set of banner flags, each naming a property key, its value type and default, and
 * the message type and action it belongs to, and links incoming server messages to the flags whose
 * keys they carry. getBannersFor picks the matching flags from the message type and its
 * properties, and attachBanners records the message on each of them. No JSON field is parsed into
 * this model, since parseField declines every tag.
 */
package app.account;

import android.os.Parcelable;
import android.util.JsonReader;

import user.MessageApiRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Known banner flags and the banner sources that carry them.
 */
public class BannerConfig extends BaseModel {

    public static final Parcelable.Creator<BannerConfig> CREATOR = new ModelCreator<>(BannerConfig.class);

    /**
     * Key, type, default and classification are fixed at construction; only banner changes,
     * holding the last message attached to this flag.
     */
    public static class BannerFlag<T> {

        public final String key;
        public final Class<T> valueType;
        public final T defaultValue;
        public final ServerMessage.MessageType location;
        public final ServerMessage.ActionType category;
        public ServerMessage banner;

        private BannerFlag(String key, Class<T> valueType, T defaultValue,
                          ServerMessage.MessageType location, ServerMessage.ActionType category) {
            this.key = key;
            this.valueType = valueType;
            this.defaultValue = defaultValue;
            this.location = location;
            this.category = category;
        }

        @Override
        public String toString() {
            return key + "-" + location + "-" + category + "-[[" + banner + "]]";
        }
    }

    /**
     * The two System configuration flags default to false, while the Popup image flags below
     * default to null.
     */
    public final BannerFlag<Boolean> disableFreeBanners = new BannerFlag<>("DisableFreeBanners", Boolean.class, Boolean.FALSE, ServerMessage.MessageType.System, ServerMessage.ActionType.Configuration);
    public final BannerFlag<Boolean> disableActivate = new BannerFlag<Boolean>("DisableActivate", Boolean.class, Boolean.FALSE, ServerMessage.MessageType.System, ServerMessage.ActionType.Configuration);
    public final BannerFlag<String> horizontalImageUrl = new BannerFlag<String>("ImageUrlHorz1920x1080", String.class, null, ServerMessage.MessageType.Popup, ServerMessage.ActionType.Image);
    public final BannerFlag<String> portraitUrl = new BannerFlag<String>("portrait", String.class, null, ServerMessage.MessageType.Popup, ServerMessage.ActionType.Image);
    public final BannerFlag<String> landscapeUrl = new BannerFlag<String>("landscape", String.class, null, ServerMessage.MessageType.Popup, ServerMessage.ActionType.Image);

    /**
     * Returns null for a null source and an empty list for a message whose type is neither System
     * nor Popup. A flag is included when the content has any non-null property under its key,
     * whatever that value is; for example a System message carrying only DisableActivate yields a
     * list with just disableActivate.
     */
    public final List<BannerFlag> getBannersFor(ServerMessage source) {
        if (source == null) {
            return null;
        }
        List<BannerFlag> bannersForThisSource = new ArrayList<>();
        if (source.content.type == ServerMessage.MessageType.System) {
            if (source.content.getProperty(disableActivate.key) != null) {
                bannersForThisSource.add(disableActivate);
            }
            if (source.content.getProperty(disableFreeBanners.key) != null) {
                bannersForThisSource.add(disableFreeBanners);
            }
        } else if (source.content.type == ServerMessage.MessageType.Popup) {
            // for popup landscape and portrait images
            if (source.content.getProperty(horizontalImageUrl.key) != null) {
                bannersForThisSource.add(horizontalImageUrl);
            }
            if (source.content.getProperty(portraitUrl.key) != null) {
                bannersForThisSource.add(portraitUrl);
            }
            if (source.content.getProperty(landscapeUrl.key) != null) {
                bannersForThisSource.add(landscapeUrl);
            }
        }
        return bannersForThisSource;
    }

    /**
     * Each matching flag's banner is overwritten with this source, so the most recent message
     * carrying a key wins; a null source changes nothing.
     */
    public void attachBanners(ServerMessage source, MessageApiRequest request) {
        List<BannerFlag> banners = getBannersFor(source);
        if (banners == null) {
            return;
        }
        for (BannerFlag flag : banners) {
            flag.banner = source;
        }
    }

    @Override
    public boolean parseField(String tag, JsonReader reader) throws IOException, InstantiationException, IllegalAccessException {
        return false;
    }

    @Override
    public String toString() {
        return disableFreeBanners + " ,,, " + disableActivate + " ,,, " + horizontalImageUrl;
    }
}
