package app.account;

import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A downloaded (or queued) title, keyed by its content id. Shares ContentItem2's class id, so its
 * numeric cache key equals the content's.
 */
public class DownloadItem extends CachedModel {
    public static final Parcelable.Creator<DownloadItem> CREATOR = new ModelCreator<>(DownloadItem.class);

    /**
     * Download quality tiers from the partner properties ("download"); replaced as a whole, never
     * modified in place.
     */
    public static volatile List<DownloadTier> tiers = Collections.emptyList();

    /** Seconds between licence refreshes; 0 or less for none. */
    public long refreshInterval;
    /** Time in ms of the last licence refresh. */
    public long lastRefreshTime;
    /** Time in ms the item was queued. */
    public long lastQueuedTime;
    public long lastUsedTime;
    /** Parental PIN the download was started with, if any. */
    public String pin;

    /**
     * The registered item for a content id, created empty when new.
     */
    public static DownloadItem createWithId(String id) {
        try {
            return CachedModel.getOrCreate(id, DownloadItem.class, null, false);
        } catch (IOException | InstantiationException | IllegalAccessException e) {
            return null;
        }
    }

    /**
     * Bytes needed for durationSec seconds at bitrate bits per second.
     */
    public static long bytesForBitrate(long bitrate, long durationSec) {
        return bitrate * durationSec / 8L;
    }

    /** The catalog item this download is for. */
    public ContentItem2 getContentMetadata() {
        return ContentRegistry.getInstance().getByKey(getId(), ContentItem2.class);
    }

    @Override
    public boolean parseField(String tag, JsonReader reader, Object fieldValue, Map<String, Object> dst, boolean readFromCachedOkay, boolean forceFieldRefresh) throws IOException, InstantiationException, IllegalAccessException {
        if ("id".equalsIgnoreCase(tag) || "contentId".equalsIgnoreCase(tag)) {
            final String value = reader != null ? readString(reader, id) : (String) fieldValue;
            if (dst != null) {
                dst.put(tag, value);
            }
            id = value;
            return true;
        }
        return false;
    }

    @Override
    public String getName() {
        final ContentItem2 content = getContentMetadata();
        return content != null ? content.getName() : id;
    }

    /**
     * A download quality: its name and the highest bitrate it allows.
     */
    public static class DownloadTier {
        public final String name;
        public final int maxBitrate;

        public DownloadTier(String name, int maxBitrate) {
            this.name = name;
            this.maxBitrate = maxBitrate;
        }

        @Override
        public String toString() {
            return name + "[" + maxBitrate + "]";
        }
    }
}
