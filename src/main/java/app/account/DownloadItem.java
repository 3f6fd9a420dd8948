package app.account;

import android.os.Parcelable;
import android.text.TextUtils;
import android.util.JsonReader;

import com.google.android.exoplayer2.MediaItem;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import player.BasePlayer;

/**
 * A downloaded (or queued) title, keyed by its content id. Shares CatalogContent's class id, so its
 * numeric cache key equals the content's.
 */
public class DownloadItem extends CachedModel implements BasePlayer.PlaySession {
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
    public CatalogContent getContentMetadata() {
        return ContentRegistry.getInstance().getByKey(getId(), CatalogContent.class);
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
        final CatalogContent content = getContentMetadata();
        return content != null ? content.getName() : id;
    }

    /**
     * A download quality: its name and the highest bitrate it allows (value, from "maxBitrate").
     */
    public static class DownloadTier {
        public final String name;
        public final int value;

        public DownloadTier(String name, int value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public String toString() {
            return name + "[" + value + "]";
        }
    }

    /** Download state, restored from and saved to "<id>.json" by app.download.JsonCache. */
    public DownloadTier tier;
    public int bitrate;
    /** Media URL of the download request. */
    public String tag;
    public long resumePosition;
    public byte[] keysetId;
    public long keysetIdTime;
    public int keysetCount;
    public Date expiration, expirationAfterDownload, expirationAfterPlay, lastPlayed, lastInitiatedPlay;
    public long expectedSize, currentSize, secondsToExpireAfterPlay, secondsToExpireLicense;
    /** Expires by changing its stop reason only, without being removed and re-added. */
    public boolean flagged;
    public long firstDownloadedTime, downloadedTime, lastExpirationRefresh, startExpiringTime;
    public int progressPercent;
    public boolean queued, downloaded, startedDownload, deferDownload;
    /** Expiration code (see BaseDownloadManager.getExpirationTag); null or 0 when not expired. */
    public Integer expiredReason;
    /** Local playback URI once the download can be played. */
    public String resultMessage;
    /** Selected tracks: video, audio and subtitles. */
    public BasePlayer.VideoTrack parentListener;
    public final List<BasePlayer.AudioTrack> contentListeners = new ArrayList<>();
    public final List<BasePlayer.SubtitleTrack> dataListeners = new ArrayList<>();
    /** Episodes grouped under a series item. */
    public final List<DownloadItem> subItems = new ArrayList<>();

    /** A new item for the content with the given tier; justStarted stamps the queue time. */
    public static DownloadItem startDownload(CatalogContent content, DownloadTier tier, boolean justStarted) {
        final DownloadItem item = createWithId(content.getId());
        item.tier = tier;
        if (justStarted) {
            item.lastQueuedTime = System.currentTimeMillis();
        }
        return item;
    }

    /** The content for an id; with create a placeholder is registered when unknown. */
    public static CatalogContent findContent(boolean create, String id) {
        try {
            return CachedModel.getOrCreate(id, CatalogContent.class, null, !create);
        } catch (IOException | InstantiationException | IllegalAccessException e) {
            return null;
        }
    }

    public CatalogContent getContent() {
        return getContentMetadata();
    }

    /* BasePlayer.PlaySession of an offline copy: no server session, no spots, no CDN; it stays
       playable until it expires, and the player's position (seconds) is its resume position. */
    @Override
    public boolean isAlive() {
        return !isExpired2();
    }

    @Override
    public String getSessionId() {
        return null;
    }

    @Override
    public long getPosition() {
        return resumePosition;
    }

    @Override
    public PromotedLink getCurrentSpot() {
        return null;
    }

    @Override
    public long getElapsed(Object owner) {
        return 0L;
    }

    @Override
    public void updatePosition(long position, Object owner) {
        resumePosition = position;
    }

    @Override
    public Object getOwnerState() {
        return null;
    }

    @Override
    public void setStartPosition(long position, Object owner) {
    }

    @Override
    public String onCdnChanged(String errorMessage) {
        return resultMessage;
    }

    @Override
    public boolean hasCurrentSpot() {
        return false;
    }

    @Override
    public boolean isFirstSpot() {
        return false;
    }

    @Override
    public List<player.Caption> getCaptions(android.content.Context context) {
        return new ArrayList<>();
    }

    @Override
    public boolean isPlayingLive() {
        return false;
    }

    @Override
    public boolean isOffline() {
        return true;
    }

    /** The item of the series an episode belongs to, or null. */
    public DownloadItem getLinkedItem() {
        final CatalogContent content = getContentMetadata();
        return content == null || TextUtils.isEmpty(content.topId) ? null : createWithId(content.topId);
    }

    /** Restored or started in this process. */
    public boolean isActive() {
        return lastQueuedTime > 0;
    }

    public boolean needsRefresh() {
        return !isActive();
    }

    public boolean isDownloadStarted() {
        return downloaded;
    }

    public boolean isDownloadComplete(boolean checkProgress) {
        return downloaded && (!checkProgress || progressPercent >= 100);
    }

    public boolean isExpired2() {
        return expiredReason != null && expiredReason > 0;
    }

    /** Being removed and re-added to refresh its expiration. */
    public boolean hasRetries() {
        return startExpiringTime > 0;
    }

    public void setDeferDownload(boolean defer) {
        deferDownload = defer;
    }

    /** Exo reports -1 while the percentage is unknown; that keeps the last value. */
    public void setProgressPercent(int percent) {
        if (percent >= 0) {
            progressPercent = percent;
        }
    }

    public void resetProgress() {
        progressPercent = 0;
        currentSize = 0;
        queued = false;
        startedDownload = false;
        downloaded = false;
    }

    public void setResultMessage(String uri, MediaItem mediaItem) {
        resultMessage = uri;
        this.mediaItem = mediaItem;
    }

    /** The stored download's media item, which the player reads through the download cache. */
    public MediaItem mediaItem;

    @Override
    public Object getMediaItem() {
        return mediaItem;
    }

    /** restored: read back from the cache, so time and count come from there too. */
    public void setKeysetId(byte[] id, boolean restored) {
        keysetId = id;
        if (!restored) {
            keysetIdTime = System.currentTimeMillis();
            keysetCount++;
        }
    }

    public Date getEarliestExpiration() {
        Date earliest = null;
        for (Date date : new Date[]{expiration, expirationAfterDownload, expirationAfterPlay}) {
            if (date != null && (earliest == null || date.before(earliest))) {
                earliest = date;
            }
        }
        return earliest;
    }

    /**
     * Milliseconds left before the expiry of the given type (21 after download, 22 after play,
     * otherwise the download's own expiry), null when that expiry is not set. For 22, current
     * false gives the whole after-play window, and true the time left in it, which is the whole
     * window until playback starts it.
     */
    public Long getRemainingTime(int type, boolean current) {
        final long now = System.currentTimeMillis();
        switch (type) {
            case 21:
                return expirationAfterDownload == null ? null : expirationAfterDownload.getTime() - now;
            case 22:
                if (expirationAfterPlay == null && secondsToExpireAfterPlay <= 0) return null;
                return (!current || expirationAfterPlay == null) ? secondsToExpireAfterPlay * 1000L : expirationAfterPlay.getTime() - now;
            default:
                return expiration == null ? null : expiration.getTime() - now;
        }
    }

    /** Downloaded megabytes of this item and its episodes. */
    public int getTotalSizeMb() {
        long bytes = currentSize;
        for (DownloadItem sub : subItems) bytes += sub.currentSize;
        return (int) (bytes / (1024L * 1024L));
    }

    /** The expiration code that applies now, 0 when none; withLicense also checks the DRM licence. */
    public int getExpirationType(boolean withLicense) {
        final long now = System.currentTimeMillis();
        if (expirationAfterPlay != null && expirationAfterPlay.getTime() <= now) {
            return 22;
        }
        if (expirationAfterDownload != null && expirationAfterDownload.getTime() <= now) {
            return 21;
        }
        if (expiration != null && expiration.getTime() <= now) {
            // the download's own expiry date counts from the download, and pushed stop reasons are listed for 20 to 23
            return 21;
        }
        if (withLicense && keysetIdTime > 0 && secondsToExpireLicense > 0 && keysetIdTime + secondsToExpireLicense * 1000L <= now) {
            return 23;
        }
        return 0;
    }

    /**
     * Stores and returns the expiration code. clear resets a stored reason that no longer applies;
     * keepMigrated keeps a migration expiry (20).
     */
    public int computeStatus(boolean withLicense, boolean clear, boolean keepMigrated) {
        if (keepMigrated && expiredReason != null && expiredReason == 20) {
            return 20;
        }
        final int status = getExpirationType(withLicense);
        if (status > 0 || clear) {
            expiredReason = status;
        }
        return isExpired2() ? expiredReason : status;
    }

    /** The download's state as sent with error reports. */
    public JSONObject toDiagnosticsJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("tier", String.valueOf(tier));
        json.put("bitrate", bitrate);
        json.put("progress", progressPercent);
        json.put("downloaded", downloaded);
        json.put("queued", queued);
        json.put("expired_reason", expiredReason);
        json.put("expiration", String.valueOf(getEarliestExpiration()));
        json.put("keyset_count", keysetCount);
        return json;
    }
}
