/*
 * Persists each download item as a JSON file named by its id in the app's files directory, and
 * reads such files back. saveToCache serializes the item's state fields plus a "content" section.
 * It first loads the file already on disk and merges into its content object, which is how earlier
 * content fields survive a rewrite. The write runs off the main thread when called from it.
 * findCachedFile looks up the item's cover image by exact file name.
 */
package app.download;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;

import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.L;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Objects;

import app.account.CatalogContent;
import app.account.DownloadItem;
import app.norvefen.catalog.ContentType;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonCache {

    public static final int version = 0;

    /**
     * A null item returns at once; context is only used inside the runnable, when the file is read
     * and written.
     */
    public static void saveToCache(Context context, DownloadItem item) {
        Objects.toString(context);
        Objects.toString(item);
        AppUtils.isMainThread();
        if (item == null) {
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                // previously saved json, its "content" section is reused
                JSONObject only = readJson(new File(context.getFilesDir(), item.id + ".json"));
                // serialize
                JSONObject json = new JSONObject();
                // With no content nothing is serialized, and the early return below leaves any
                // existing file untouched.
                CatalogContent content = item.getContent();
                String serial;
                FileOutputStream fis = null;
                if (content == null) {
                    serial = null;
                } else {
                    try {
                        json.put("id", item.id);
                        json.put("downloaded", item.downloaded);
                        json.put("queued", item.queued);
                        json.put("startedDownload", item.startedDownload);
                        json.put("percent", item.progressPercent);
                        json.put("start", item.lastQueuedTime);
                        json.put("firstDownloaded", item.firstDownloadedTime);
                        json.put("finish", item.downloadedTime);
                        json.put("lastExpirationRefresh", item.lastExpirationRefresh);
                        json.put("pin", item.pin);
                        json.put("isDeferred", item.deferDownload);
                        // The keyset bytes are stored as Base64 text with DEFAULT flags, which can
                        // insert line breaks. The key is left out when the bytes are null.
                        byte[] keysetId = item.keysetId;
                        if (keysetId != null) {
                            json.put("keysetId", Base64.encodeToString(keysetId, Base64.DEFAULT));
                        }
                        json.put("keysetIdTime", item.keysetIdTime);
                        json.put("keysetIdCount", item.keysetCount);
                        // Each Date is stored as epoch milliseconds, and its key is omitted when
                        // null, so a reader finds the key missing rather than a null value.
                        Date expiration = item.expiration;
                        if (expiration != null) {
                            json.put("expiration", expiration.getTime());
                        }
                        Date expirationAfterDownload = item.expirationAfterDownload;
                        if (expirationAfterDownload != null) {
                            json.put("expirationAfterDownload", expirationAfterDownload.getTime());
                        }
                        Date expirationAfterPlay = item.expirationAfterPlay;
                        if (expirationAfterPlay != null) {
                            json.put("expirationAfterPlay", expirationAfterPlay.getTime());
                        }
                        Date lastPlayed = item.lastPlayed;
                        if (lastPlayed != null) {
                            json.put("lastPlayed", lastPlayed.getTime());
                        }
                        Date lastInitiatedPlay = item.lastInitiatedPlay;
                        if (lastInitiatedPlay != null) {
                            json.put("lastInitiatedPlay", lastInitiatedPlay.getTime());
                        }
                        json.put("downloadUrl", item.tag);
                        json.put("resume", item.resumePosition);
                        json.put("expectedSize", item.expectedSize);
                        json.put("currentSize", item.currentSize);
                        json.put("secondsToExpireAfterPlay", item.secondsToExpireAfterPlay);
                        json.put("secondsToExpireLicense", item.secondsToExpireLicense);
                        json.put("expireMild", item.flagged);
                        // An expired item with expiredReason 25 is written as "expired": true with
                        // no expiredReason key; every other item keeps its expiredReason.
                        if (item.isExpired2() && item.expiredReason.intValue() == 25) {
                            json.put("expired", true);
                        } else {
                            json.put("expiredReason", item.expiredReason);
                        }
                        long startExpiring = item.startExpiringTime;
                        // startExpiring is written only when positive, so zero or negative times
                        // leave the key out.
                        if (startExpiring > 0L) {
                            json.put("startExpiring", startExpiring);
                        }
                        // fall back to the bitrate of the chosen quality when none is stored yet
                        int bitrate = item.bitrate;
                        // Example: bitrate 0 with a tier whose value is 3000 stores 3000 both on
                        // the item and in the JSON; with no tier the item's bitrate becomes 0.
                        if (bitrate <= 0) {
                            DownloadItem.DownloadTier quality = item.tier;
                            if (quality != null) {
                                bitrate = quality.value;
                            } else {
                                bitrate = 0;
                            }
                            item.bitrate = bitrate;
                        }
                        json.put("bitrate", bitrate);
                        JSONObject contentJson;
                        // Starting from the saved content object means keys skipped this time keep
                        // their old values: a stored title survives when content.title is empty
                        // now.
                        if (only == null) {
                            contentJson = new JSONObject();
                        } else {
                            // If the previous file has no "content" object a new one is started.
                            contentJson = only.optJSONObject("content");
                            if (contentJson == null) {
                                contentJson = new JSONObject();
                            }
                        }
                        ContentType contentType = content.contentType;
                        // A null or NA content type leaves any stored contentType in place.
                        if (contentType != null && contentType != ContentType.NA) {
                            contentJson.put("contentType", contentType.getDisplayName());
                        }
                        // Text fields are written only when non-empty, and creditTime only when
                        // positive, so blank values never overwrite earlier ones.
                        if (!TextUtils.isEmpty(content.title)) {
                            contentJson.put("title", content.title);
                        }
                        if (!TextUtils.isEmpty(content.titleProper)) {
                            contentJson.put("titlePCase", content.titleProper);
                        }
                        if (!TextUtils.isEmpty(content.titleBrief)) {
                            contentJson.put("titleBrief", content.titleBrief);
                        }
                        if (!TextUtils.isEmpty(content.topId)) {
                            contentJson.put("topContentID", content.topId);
                        }
                        if (!TextUtils.isEmpty(content.nextId)) {
                            contentJson.put("nextContentID", content.nextId);
                        }
                        int creditTimeIn = content.creditTime;
                        if (creditTimeIn > 0) {
                            contentJson.put("creditTimeIn", creditTimeIn);
                        }
                        if (!TextUtils.isEmpty(content.seriesName)) {
                            contentJson.put("seriesName", content.seriesName);
                        }
                        // Series and SeriesSeasoned entries skip isDownloadable and duration,
                        // keeping whatever was stored before.
                        if (content.contentType != ContentType.Series && content.contentType != ContentType.SeriesSeasoned) {
                            contentJson.put("isDownloadable", content.isDownloadable);
                            contentJson.put("duration", content.duration);
                        }
                        json.put("content", contentJson);
                    } catch (JSONException e) {
                        json.toString();
                    }
                    // Also reached after a JSONException, so the keys put before the failure are
                    // still written.
                    serial = json.toString();
                }
                // serial is null only when content was null.
                if (serial == null) {
                    return;
                }
                // the write runs on the background executor while readers (readJson) run on any thread: under one lock a
                // reader never sees the file truncated before it is rewritten
                synchronized (JsonCache.class) {
                try {
                    // openFileOutput with MODE_PRIVATE replaces the file in getFilesDir, the same
                    // path readJson reads. getBytes uses the platform default charset, which
                    // readJson's InputStreamReader also uses.
                    fis = context.openFileOutput(item.id + ".json",
                            Context.MODE_PRIVATE);
                    fis.write(serial.getBytes());
                } catch (Exception e) {
                    // Write failures are caught here, so the write step never lets an Exception
                    // escape saveToCache.
                    L.i("i", "saveToCache-json " + item.id);
                } finally {
                    if (fis != null)
                        try {
                            fis.close();
                        } catch (Exception e) {
                        }
                }
                }
                long now = System.currentTimeMillis();
                DateUtils.formatElapsedTime((now - start) / 1000L);
            }
        };
        // Called on the main thread, the work is queued on backgroundExecutor and saveToCache
        // returns before the file exists. From any other thread it runs inline, and the caller
        // waits for the write.
        if (AppUtils.isMainThread()) {
            AppUtils.backgroundExecutor.execute(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Being static synchronized, it holds the JsonCache class monitor, the same one the write
     * block takes. Returns null both when the file is missing and when reading or parsing fails,
     * so callers cannot tell the two apart.
     */
    public static synchronized JSONObject readJson(File jsonFile){
        if(!jsonFile.exists()){
            jsonFile.toString();
            return null;
        }

        BufferedReader in = null;
        FileInputStream fis = null;
        StringBuilder jsonText = new StringBuilder();
        JSONObject json = null;
        try {
            fis = new FileInputStream(jsonFile);
            in = new BufferedReader(new InputStreamReader(fis));
            while (true) {
                String line = in.readLine();
                if (line == null) {
                    break;
                }
                jsonText.append(line);
                // A newline is appended after every line read; JSON parsing treats it as
                // whitespace, so the text parses as written.
                jsonText.append("\n");
            }
            json =new JSONObject(jsonText.toString());
            jsonFile.toString();
            json.toString();
        } catch (Exception e){
            jsonFile.toString();
            String savedJson = "fromStream-json " + jsonText.length();
            L.i("i", savedJson);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception ex) {
            }
        }
        return json;
    }

    /**
     * Returns the item's cover, the file ImageHelper.saveCoverToFile names as the item id plus
     * ".jpg" (id 12 gives "12.jpg", never "123.jpg"), or null. listFiles returns null on an I/O
     * error, which makes the loop throw.
     */
    public static File findCachedFile(Context context, DownloadItem item) {
        // Scans the files directory in listFiles order and returns the first exact name match.
        for (File cachedFile : context.getFilesDir().listFiles()) {
            String name = cachedFile.getName();
            if (name.equals(item.id + ".jpg")) {
                Uri.fromFile(cachedFile).toString();
                cachedFile.toString();
                item.toString();
                return cachedFile;
            }
        }
        Objects.toString(item);
        // Reached when no name matches, including when the directory is empty.
        return null;
    }
}
