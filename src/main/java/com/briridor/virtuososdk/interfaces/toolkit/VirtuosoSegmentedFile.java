/*
 * Models one segmented download asset and keeps its segment rows in a content provider addressed
 * by the asset's label and uuid. Manifests come in through several paths: downloadSegment,
 * listSegments, removeSegment and updateSegment parse playlists with parseManifest; addSegment and
 * replaceSegments walk DASH periods; insertSegment and appendSegments walk HSS streams. Each path
 * turns its manifest into FragDescriptor lists and stores them in batches through
 * addSegmentDescriptors, addSegments or updateFastplayFlags. The download side pulls pending rows
 * through queryByIds and refreshCursor, and each VirtuosoFileSegment shares the parent's
 * SegmentedFileState and currentSize, so per-segment sizes roll up into asset progress. License
 * state for rows of fileType 7 is checked and fetched by isReady, isComplete and hasValidLicenses,
 * while writeToParcel/readFromParcel and toContentValues/the Cursor constructor must agree on
 * field order and column names.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.content.ContentUris;
import android.util.Base64;
import android.os.Bundle;
import android.content.ContentProviderClient;

import com.briridor.virtuososdk.drm.DrmRefreshWorker;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import com.briridor.virtuososdk.client.IAssetPermission;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.drm.LicenseManager;
import com.briridor.virtuososdk.client.drm.UUIDS;
import com.briridor.virtuososdk.client.drm.IDrmInitData;
import com.briridor.virtuososdk.client.drm.ILicenseManager;
import com.briridor.virtuososdk.client.drm.UnsupportedDrmException;
import com.briridor.virtuososdk.drm.KeyFetcher;
import com.briridor.virtuososdk.client.AncillaryFile;
import com.briridor.virtuososdk.utility.CommonUtil.AtomicDouble;
import com.briridor.virtuososdk.utility.CommonUtil.CnCLogLevel;
import com.briridor.virtuososdk.client.IManifestParserObserver;

import sdk.data.content.uris.AssetManifestInfo;
import sdk.engine.core.hss.model.FragmentTiming;
import sdk.engine.core.hss.model.HssFragmentInfo;
import sdk.engine.core.hss.model.ManifestSource;
import sdk.engine.core.media.segments.FileSegment;
import sdk.engine.core.media.segments.markers.SegmentFilter;
import sdk.engine.core.media.segments.markers.SegmentMarker;
import sdk.engine.core.network.NetworkTypeResolver;
import sdk.engine.core.parser.ManifestMediaEntry;
import sdk.engine.core.parser.ManifestParserHost;
import sdk.engine.core.parser.ManifestRequest;
import sdk.engine.core.parser.ManifestTree;
import sdk.engine.core.parser.SegmentObserver;
import engine.shared.content.util.ContentUris2;
import engine.core.internal.model.segment.SegmentQuery;
import virtuoso.engine.core.manifest.hls.ElementKey;
import virtuoso.engine.core.manifest.hls.HlsKeys;
import virtuoso.engine.core.manifest.hls.ManifestElement;
import virtuoso.engine.core.manifest.hls.ManifestPlaylist;
import engine.core.impl.manifest.model.StreamInfo;
import engine.core.impl.request.SegmentRequest;
import engine.manifest.dash.model.AdaptationSet;
import engine.manifest.dash.model.InitSegment;
import engine.manifest.dash.model.Period;
import engine.manifest.dash.model.Representation;
import engine.manifest.dash.model.Segment;
import engine.manifest.dash.model.SegmentSource;
import lib.media.dash.mpd.SegmentInfo;
import lib.media.dash.mpd.SegmentTemplate;
import lib.media.dash.mpd.TimelineEntry;
import okio.BufferedSink;
import okio.Okio;
import virtuoso.common.content.util.ContentUrisHelper;
import virtuoso.engine.core.model.segment.PlaybackInfoQuery;
import sdk.engine.core.download.ManifestParserHost.SegmentListener;
import sdk.engine.core.manifest.hss.HssManifest;
import sdk.engine.core.manifest.hss.ManifestEntry;
import sdk.internal.impl.model.asset.DeviceInfo;
import sdk.internal.impl.model.asset.FileSpec;
import sdk.internal.impl.util.files.FileSinks;
import sdk.engine.core.files.FileExistence;
import sdk.engine.core.media.segment.PlaybackInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.net.URI;
import java.util.Locale;
import java.util.LinkedList;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;

/**
 * Segmented file defines an asset composed of segments described by a
 * playlist or manifest file.  The manifest is stored as part of the
 * segmented file object, optionally in compressed form.
 *
 * <p> Represents an asset that is made up of multiple smaller segment files.</p>
 *
 * <p> This type of asset is used for segmented streaming content such as HLS and DASH.</p>
 *
 * A segmented (HLS) asset together with its download state. Its replaceSegments rewrites a DASH
 * manifest to local paths and queues fragment descriptors for download. Its segment rows are
 * stored through the content provider for "label" and keyed by asset uuid.
 */
public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile {

    // page size of a single segment query, and the initial capacity of the segment list
    public static final int MAX_FRAGMENTS = 100;
    
    /**
     * Returns targetDuration, which downloadSegment takes from request.getDuration(),
     * insertSegment takes from the HSS manifest, and the Cursor constructor and readFromParcel
     * restore.
     */
    @Override
    public long getDuration2() {
        return targetDuration;
    }

    /**
     * The first argument goes to keyUrl, which getContentType returns and toContentValues writes
     * to the playlistType column. The second goes to hlsVersion, which getKeyUrl returns.
     */
    @Override
    public void setHeader(String encType, String hlsVersion) {
        this.keyUrl = encType;
        this.hlsVersion = hlsVersion;
    }

    /**
     * Returns protectionUuid. It is null until parseManifest, addSegment or replaceSegments finds
     * DRM and stores a UUIDS string, or until a cursor or parcel restores it.
     */
    @Override
    public String getManifestUrl2() {
        return this.protectionUuid;
    }

    /**
     * Contains meta data about a fragment / segment contained within a manifest.
     * One parsed manifest entry (one playlist entry as parsed, before it has a row; the segment
     * constructor copies from it), used to build its database row. Raw entries are inserted but
     * never matched against stored segments and never counted in the segment totals.
     * One download item. fastplay 1 marks items whose representation matched one in the cache
     * manifest, and 2 marks new items. expectedSize stays -1 unless an estimate is computed.
     *
     */
    public static class FragDescriptor {
        /**
         * Address of the entry, which toContentValues writes as assetUrl, the key that
         * updateFastplayFlags and removeSegment match on. For DASH entries built by addSegment it
         * holds the local location string, and the remote address goes to source.
         */
        public String url;
        /**
         * Tag of a raw node: an HLS child tag, a DASH element tag, or for ancillary files the
         * comma-joined tag list.
         */
        public String rawTag;
        /**
         * Payload of a raw node, such as the element value, a template URL, an element title, or
         * the UUIDS text on license entries.
         */
        public String rawData;
        public String rawAttribs;
        /**
         * Length in milliseconds; parseManifest and createHssFragment both convert from seconds by
         * multiplying by 1000.
         */
        public long duration;
        /**
         * rawId of the raw node this entry hangs under. parseManifest uses the running
         * media-element count; addSegment uses the id of the period, adaptation set,
         * representation or template node.
         */
        public int rawParent;
        /**
         * Id of this node in the raw tree. addSegment numbers nodes as raws.size() plus the count
         * already flushed, and license entries use -1.
         */
        public int rawId;
        /**
         * Raw entries are stored with pending 0 and never counted in segmentCount. refreshCursor
         * only selects isRaw=0 rows, so it never hands them out for download.
         */
        public boolean isRaw = false;
        /**
         * For fileType 7 entries, toContentValues turns true into errorType 10 with creation and
         * completion times. The containsAd column itself is always written as 0 there.
         */
        public boolean containsAd = false;
        /**
         * Codes used in this file: 2 video, 3 audio, 5 text, 6 init segment, 7 license entry, 9
         * ancillary file, 10 stored submanifest. Other values come from the request or stream
         * info.
         */
        public int fileType;
        /**
         * Subfolder text. DASH paths put TEMPLATED_CNC_SUBFOLDER between the location and the
         * relative template folder, and buildSegmentPath and getSubfolder split on that marker.
         */
        public String fileSubtype;
        public int fastplay = 0; // 1 = already fastplayed, 2 = not fastplayed
        /**
         * Bitrate the fastplay copy was made for; toContentValues and updateFastplayFlags write it
         * to the fpBitRate column.
         */
        public int fpBitRate = 0;
        /**
         * True on key-file entries from parseManifest. updateFastplayFlags then matches on
         * enc_fragment=1 and enc_data, and buildSegmentPath names the file keyN.key.
         */
        public boolean encrypted;
        /**
         * Key id from the HLS key tag, or the DASH encData copied from the element.
         */
        public String encData;
        public String encMethod;

        /**
         * -1 marks an unknown size and is never written by updateFastplayFlags.
         * expectedSize starts at -1, which sets an unset size apart from a real size of 0.
         */
        public long expectedSize = -1;
        /**
         * addSegment uses this as a per-type running number (video, audio, text, other). The
         * descriptor-built VirtuosoFileSegment copies it into segmentIndex.
         */
        public int retryCount = 0;
        /**
         * Written to the segIndx column by toContentValues; every paged query sorts on segIndx
         * first.
         */
        public int segmentIndex = 0;
        /**
         * Read only by buildSegmentValues, which writes it as enc_fragment; toContentValues uses
         * encrypted instead.
         */
        public boolean encFragment;
        /**
         * Only buildSegmentValues reads it: a completed fileType 7 entry is stored with errorType
         * 10 and both timestamps.
         */
        public boolean completed = false;
        public long length = -1L;
        public int index = 0;
        /**
         * Remote address set by addSegment on segment, init and license entries, while url carries
         * the local location string.
         */
        public String source;
        public String remotePath;
        public String localPath;
        public String mimeType;
        public int width;
        public int height;
        public boolean pending = false;
        public int errorCount = 0;
        public long contentLength = -1L;
        public String uri;
        public boolean discontinuity;
        public String keyUri;
        public String keyIv;
        public String codecs;
        public int bandwidth;
        public String language;
        public String groupId;
        public int trackWidth;
        public int trackHeight;
        public boolean isAd = false;
        public boolean isInitSegment = false;
        public long byteOffset = -1L;

        public FragDescriptor() {}
    }

    /**
     * Written as hlsdownloadEncryptionKeys and returned by isEncrypted. It starts true, the
     * asset-id constructor sets it false, and the cursor or parcel restores it.
     */
    public boolean active = true;
    /**
     * Filled by setHeader; getContentType returns it and toContentValues stores it under
     * playlistType.
     */
    public String keyUrl;
    /**
     * Returned by getKeyUrl. The int constructor sets "3", and the asset-id constructor then
     * replaces it with "2".
     */
    public String hlsVersion;
    /**
     * Manifest text. getBaseUrl returns it and fills it from cachedData on first use when it is
     * empty.
     */
    public String manifest = "";
    /**
     * Gzip form of the manifest. It is set from a gzip blob in the cursor, from the parcel, or by
     * writeToParcel when still null.
     */
    public byte[] cachedData = null;
    /**
     * Target bitrate in bits per second. downloadSegment divides it by 8 for its size estimate,
     * and setBitrateRange stores its minimum here.
     */
    public long bitrate = 0;
    public long totalBytes = 0;
    /**
     * Target duration from the last HLS or HSS request, persisted as targetDuration.
     */
    public long targetDuration = 0;
    /**
     * The duration of the file in seconds: the summed duration of the segment list.
     * -1 here, and in width and height, means the value has not been set.
     */
    public long durationSeconds = -1L;
    
    /**
     * Captures the current state of a segmented file object in a thread safe manner.
     * Internal helper class that stores state information for a segmented file: the progress
     * state shared by all segments of one file.
     * segmentCount and videoSegmentCount are plain ints that addSegmentDescriptors adds to. The
     * other counters are atomic so that concurrent segment work can update them without locks.
     */
    public static final class SegmentedFileState
    {
        /**
         * Number of total segments in file
         */
        public int segmentCount;
        
        /**
         * Number of total video segments in file
         */
        public int videoSegmentCount;
        
        /**
         * Completed segment count. VirtuosoFileSegment.start and removeSegment add to it,
         * clearSegments zeroes it, and it is persisted as hlsFragmentCompletedCount.
         */
        public AtomicInteger completedCount;
        
        /**
         * Persisted as hlsVideoFragmentCompletedCount. removeSegment adds matched video rows,
         * releaseSegment adds type-2 segments whose failed flag it clears, setVersion overwrites
         * it, and toString reports it as the video complete count.
         */
        public AtomicInteger failedCount;

        /**
         * Persisted as segmentErrorCount. getDownloadedCount() increments it, markComplete clears
         * it and getSegmentErrorCount reads it.
         */
        public AtomicInteger activeCount;
        
        /**
         * Sum of per-segment contributions from updateFractionComplete. The Cursor constructor and
         * readFromParcel set its raw long bits directly.
         */
        public CommonUtil.AtomicDouble progress;
        
        /**
         * Weight of one segment in progress, 1/segmentCount, cached by computeProgress. 0 means
         * not yet computed, so clearSegments and addSegment reset it to force a recount.
         */
        public CommonUtil.AtomicDouble downloadRate;
        
        /**
         * One hundredth of a segment's weight, cached by updateFractionComplete the first time it
         * runs.
         */
        public CommonUtil.AtomicDouble averageSize;
        
        public SegmentedFileState() {
            segmentCount = 0;
            videoSegmentCount = 0;
            completedCount = new AtomicInteger(0);
            failedCount = new AtomicInteger(0);
            progress = new CommonUtil.AtomicDouble(0.0);
            activeCount = new AtomicInteger(0);
            downloadRate = new CommonUtil.AtomicDouble(0.0);
            averageSize = new CommonUtil.AtomicDouble(0.0);
        }
    }

    /**
     * The segmented file state containing the total number of segments and segments which have been downloaded
     */
    public SegmentedFileState state2;

    /**
     * State of a segment that already exists in the database.
     */
    public static final class ExistingSegmentState {
        /**
         * Column values copied from an already stored segment row by removeSegment.
         * buildSegmentValues writes them over the defaults, so a re-added segment keeps its
         * downloaded file, sizes and status.
         */
        public String mimeType;
        public double contentLength;
        public int httpStatusCode;
        public int errorType;
        public String filePath;
        public double currentSize;
        public double expectedSize;
    }
    /**
     * Cache of stored non-raw segment rows keyed by assetUrl. removeSegment fills it once and
     * reuses it on later calls; it is set back to null when that query throws.
     */
    public HashMap<String, ExistingSegmentState> existingSegments = null;

	/**
	 * The width of video delivered in this file (in px).
	 */
	public int width = -1;

	/**
	 * The height of video delivered in this file (in px).
	 */
	public int height = -1;
    
    /**
     * Asset folder. getBaseUrl2 appends a trailing '/' in place, and segment files,
     * fastplay_manifest and fastplay playlist copies are all built under it.
     */
    public String filePath;
    public String protectionUuid;
    /**
     * Cached outcome of the last license check. isComplete sets it when every fileType 7 row has
     * errorType 10, and isReady clears it before checking again.
     */
    public boolean hasAllLicenses;

    /**
     * Set once any manifest path sees a key or DRM marker. isComplete returns false straight away
     * while it is unset.
     */
    public boolean isProtected;
    /**
     * Set for key formats or DRM signalling that this code cannot license, and by failed key
     * fetches. isReady() and hasValidLicenses then report false.
     */
    public boolean unsupportedProtection;

    /**
     * Filled from the codecs argument of downloadSegment, listSegments and insertSegment;
     * getManifestUrl returns it.
     */
    public String hlsCodecs;
    /**
     * Queue of pending segments that queryByIds hands out one at a time. refreshCursor refills it;
     * setResolution and resetProgress empty it.
     */
    public List<FileSegment> segments = null;

    /**
     * Statistics and lock that resetSegments uses to re-estimate expectedSize.
     */
    public SegmentSizeStats sizeStats = new SegmentSizeStats();

    /**
     * A separate object from state2.averageSize; updateFractionComplete reads and writes the one
     * in the shared state.
     */
    public CommonUtil.AtomicDouble averageSize = new CommonUtil.AtomicDouble(0.0);

    /**
     * Constructor.
     */
    public VirtuosoSegmentedFile() {
        // Delegates to the int constructor with subContentType 4; that constructor always passes 4
        // as the type to the superclass as well.
        this(4);
    }

    /**
     * Encodes with the platform default charset, the same one decompress decodes with. close()
     * must run before toByteArray because it writes the gzip trailer; without it the bytes would
     * not decompress.
     */
    public static byte[] compress(String str) throws IOException {
        ByteArrayOutputStream obj = new ByteArrayOutputStream(str.length());
        GZIPOutputStream gzip = new GZIPOutputStream(obj);
        gzip.write(str.getBytes());
        gzip.close();
        byte[] compressed = obj.toByteArray();
        obj.close();
        return compressed;
    }

    /**
     * Reads the whole gzip stream through a 32-byte buffer. Input that is not gzip makes the
     * GZIPInputStream constructor throw IOException, which getBaseUrl logs and otherwise ignores.
     */
    public static String decompress(byte[] compressed) throws IOException {
        ByteArrayInputStream obj = new ByteArrayInputStream(compressed);
        GZIPInputStream gunzip = new GZIPInputStream(obj, 32);
        // collect all bytes first so multi-byte characters are not split between reads
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[32];
        int len;
        while((len = gunzip.read(buffer)) != -1){
            out.write(buffer, 0, len);
        }
        gunzip.close();
        obj.close();
        // Decodes with the platform default charset to mirror compress.
        return new String(out.toByteArray());
    }
    
    /**
     * Build the path for a segment
     * @param line The segment URL in the manifest
     * @param index Fragment index
     * @param basePath The root base path for the manifest folder
     * @param subFolder Optional sub-folder, parts separated by TEMPLATED_CNC_SUBFOLDER, or <code>null</code>
     * @param encrypted <code>true</code> for an encryption key; the path then names a key file
     * @param segmentType the type of segment.  Segments of type 2 are placed under "fp"
     * @param containsAd <code>true</code> to prefix the file name with a random ad id
     * @return A file path to use or <code>null</code>.
     */
    public static String buildSegmentPath(String line, int index, String basePath, String subFolder, boolean encrypted, int segmentType, boolean containsAd) {
        // The result stays null when line is empty or is not a parseable absolute URL.
        String downloadUrl = null;
        
        // Only the first two parts of the split subfolder are used, joined by '/'. For example,
        // "0/audio-enTEMPLATED_CNC_SUBFOLDERv1" becomes "0/audio-en/v1", and a value with no
        // marker is used as is.
        String[] sub = {};
        if(!TextUtils.isEmpty(subFolder)) {
            sub = subFolder.split("TEMPLATED_CNC_SUBFOLDER");
        }
        String subFolder2 = null;
        if(sub.length > 1) {
            subFolder2 = sub[0] + "/" + sub[1];
        } else if (sub.length > 0) {
            subFolder2 = sub[0];
        }
        // Segments of type 2 go under "fp": with the example above the folder becomes
        // "fp/0/audio-en/v1", and with no subfolder just "fp".
        if(segmentType==2) {
            subFolder2 = "fp".concat(subFolder2!=null?"/".concat(subFolder2):"");
        }

        if(!TextUtils.isEmpty(line)) {
            try {
                StringBuilder destination = new StringBuilder();
                // basePath is appended with no separator, so it must already end with '/', as
                // getBaseUrl2 ensures.
                destination.append(basePath);

                if(subFolder2 != null) {
                    destination.append(subFolder2);
                    destination.append("/");
                    File subdir = new File(destination.toString());
                    // The folder is created on demand. A failed mkdirs or a SecurityException is
                    // only logged, and the path is still returned.
                    if (!subdir.exists()) {
                        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Creating directory: " + destination.toString(), new Object[0]);
                        }
                        try {
                            boolean result = subdir.mkdirs();
                            if (!result) {
                                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Did not create directory: " + destination.toString(), new Object[0]);
                                }
                            }
                        } catch(SecurityException e) {
                            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR)) {
                                CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR,
                                        "This exception has been handled gracefully.  Logging for tracking purposes.",
                                        new Object[]{e});
                            }
                        }
                    }
                }

                // Prefixing with the row index keeps same-named files from different rows apart.
                // Ad segments also get "ad-" plus the last 22 characters of a random UUID, so
                // their names differ on every call.
                String prefix = Integer.toString(index);
                if(containsAd) {
                    prefix =  "ad-" + UUID.randomUUID().toString().substring(14) + "-" + prefix;
                }
                
                // name the file after the last path segment of the URL, or after the index if there is none
                URL parsed = new URL(line);
                String path = parsed.getPath();
                int idx = path.lastIndexOf("/")+1;
                String lastPathSegment = null;
                if(idx>=0) {
                    lastPathSegment = path.substring(idx);
                }
                if(!TextUtils.isEmpty(lastPathSegment)) {
                    destination.append(prefix + "-" + lastPathSegment);
                } else {
                    destination.append(prefix);
                    destination.append(".ts");
                }
                downloadUrl = destination.toString();
            } catch(Exception e) {
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR)) {
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR,
                            "This exception was eaten with no action.  Logging for tracking purposes.",
                            new Object[]{e});
                }
            }
        }
        if(downloadUrl != null) {
            if(encrypted) {
                downloadUrl = downloadUrl.substring(0, downloadUrl.lastIndexOf("/"))+"/key"+index+".key";
            }
        }
        return downloadUrl;
    }
    
    /**
     * Selections pair with buildPathParts. Both values give two placeholders, only fileSub gives
     * fileSubtype alone, and anything else, including both empty, falls back to fileType=?.
     * loadSegments passes ("7", null) to select fileType=7.
     */
    public static String buildSelection(String fileType, String fileSub) {
        if(!TextUtils.isEmpty(fileType) && !TextUtils.isEmpty(fileSub)) {
            return "fileType=? AND fileSubtype=?";
        } else if(!TextUtils.isEmpty(fileSub)) {
            return "fileSubtype=?";
        }
        return "fileType=?";
    }

    /**
     * Returns one segment's weight in overall progress, 1/segmentCount, computed once and cached
     * in downloadRate. The compare-and-set only succeeds while the cache still holds the bits of
     * 0.0, so concurrent first callers all end with the same value. Example: 40 segments give
     * 0.025. With no segments it returns 0 and caches nothing.
     */
    public static double computeProgress(SegmentedFileState d) {
        if(d.segmentCount==0) {
            return 0.0D;
        }
        double prog = d.downloadRate.get();
        if(prog>0) {
            return prog;
        }
        prog = 1.0 / d.segmentCount;
        d.downloadRate.value.compareAndSet(Double.doubleToRawLongBits(0.0), Double.doubleToRawLongBits(prog));
        return d.downloadRate.get();
    }

    /** @return the selection arguments that match {@link #buildSelection(String, String)} */
    public static String[] buildPathParts(String subFolderBase, String subFolder) {
        // Uses the same branch order as buildSelection, so the argument count always equals the
        // placeholder count. With both empty, the single argument may be null or empty.
        if(!TextUtils.isEmpty(subFolderBase) && !TextUtils.isEmpty(subFolder)) {
            return new String[]{ subFolderBase, subFolder };
        } else if(!TextUtils.isEmpty(subFolder)) {
            return new String[]{ subFolder };
        }
        return new String[] { subFolderBase };
    }

    /**
     * For source i, totals.get(i) must hold at least two entries, whose timestamps are passed to
     * createHssFragment as rates. A rate equal to target, or the second equal to the first, is
     * dropped by setting it to -1. Each of the first maxFragments fragments yields one fastplay 1
     * descriptor at target in results, plus one fastplay 2 descriptor per remaining rate in
     * results2. Example: target 800 with rates 1200 and 800 gives, per fragment, one update at 800
     * and one insert at 1200. Each source needs at least maxFragments fragments.
     */
    public final void collectFragments(List<ManifestSource> playlist, List<List<FragmentTiming>> totals, long target, List<FragDescriptor> results, List<FragDescriptor> results2, int maxFragments) {
        for(int i=0; i<playlist.size(); i++) {
            ManifestSource plist = playlist.get(i);
            List<FragmentTiming> duration = totals.get(i);
            long t6 = duration.get(0).timestamp;
            long t10 = duration.get(1).timestamp;
            if(t6==target) {
                t6 = -1;
            }
            if(t10==target || t10==t6) {
                t10 = -1;
            }
            for(int j=0; j<maxFragments; j++) {
                HssFragmentInfo f = plist.fragments.get(j);
                FragDescriptor fd = createHssFragment(f, target);
                fd.fpBitRate = (int) target;
                fd.fastplay = 1;
                results.add(fd);
                if(t6>0) {
                    fd = createHssFragment(f, t6);
                    fd.fpBitRate = (int) t6;
                    fd.fastplay = 2;
                    results2.add(fd);
                }
                if(t10>0) {
                    fd = createHssFragment(f, t10);
                    fd.fpBitRate = (int) t10;
                    fd.fastplay = 2;
                    results2.add(fd);
                }
            }
        }
    }

    /**
     * Total of non-raw segments counted so far. deleteMatching, setSegmentCount, setResolution and
     * the add paths change it.
     */
    @Override
    public int getFragmentCount() {
        return state2.segmentCount;
    }

    /**
     * Populates the asset from one HLS playlist: it parses it, records the root manifest line,
     * stores every descriptor, estimates expectedSize and starts license work when fileType 7
     * entries appear. filter must be a ManifestRequest, and when durationSeconds ends up positive,
     * callback must be a ManifestParserHost.SegmentListener; both are cast without a check.
     */
    @Override
    public void downloadSegment(SegmentFilter filter, int targetBitrate, String file,
                          IEngVSegmentedFile.SegmentCallback callback, SegmentObserver.Callback observer)
            throws AssetCreationFailedException {
        Context context = CommonUtil.getConfig().context;
        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "AssetUuid: " + this.uuid.toString() + " populate HLS", new Object[0]);
        }

        // targetBitrate feeds the byte rate below; file is kept as hlsCodecs, which getManifestUrl
        // returns.
        bitrate = targetBitrate;
        this.hlsCodecs = file;

        ManifestRequest request = (ManifestRequest) filter;
        this.targetDuration = request.getDuration();

        String base = "";
        if(request.baseUrl != null) {
            String baseUrl = request.baseUrl.toString();
            base = baseUrl.substring(0, baseUrl.lastIndexOf("/"));
        }
        manifest = request.getManifest();
        // limit -1 parses every element together with its raw children and may raise
        // durationSeconds.
        List<FragDescriptor> fragments = parseManifest(request, base, -1);
        Object extra = request.extra;
        // Resolution is taken only from a ManifestTree extra, and only when no variant id was
        // given. A value without exactly one 'x' leaves width and height unchanged, and
        // non-numeric parts throw NumberFormatException.
        if(TextUtils.isEmpty(request.variantId) && extra != null) {
            if(extra instanceof ManifestTree) {
                ManifestTree root = (ManifestTree) extra;
                String resolution = root.resolution;
                if(!TextUtils.isEmpty(resolution)){
                    // should be like this: WIDTHxHEIGHT.
                    String[] split = resolution.split("x");
                    if(split.length == 2){
                        width = Integer.parseInt(split[0]);
                        height = Integer.parseInt(split[1]);
                    }
                    if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "updated HLS asset resolution "+width+"x"+height, new Object[0]);
                    }
                }
            }
        }
        // Byte rate per second. Integer.MAX_VALUE uses a fixed 51,200 B/s; any other value is
        // bits/8, so 2,000,000 gives 250,000.
        long rate = bitrate == Integer.MAX_VALUE ? (1024 * 50) : (bitrate / 8);
        // Only manifestType 2 recomputes the estimate from scratch; other types keep the current
        // expectedSize and only receive the 1.2 factor below. Example: 600 s at 250,000 B/s gives
        // 150,000,000. A type-3 marker adds 600*64,000 = 38,400,000, and a type-4 marker adds
        // 614,400.
        if(request.manifestType == 2) {
            // estimate the size from the summed duration and the bitrate.
            expectedSize = durationSeconds * rate;
            List<SegmentMarker> ids = observer.markers;
            // add an overhead depending on the type of each marker.
            if(ids != null && ids.size() > 0) {
                for (SegmentMarker id : observer.markers) {
                    if(id.getType() == 4 || id.getType() == 5) {
                        expectedSize += durationSeconds * 1024;
                    } else if(id.getType() == 3){
                        expectedSize += durationSeconds * 64 * 1000;
                    }
                }
            }
        }
        // add an overhead in case.
        expectedSize *= 1.2;
        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "AssetUuid" + this.uuid.toString()
                    + " HLS TargetDuration: " + targetDuration
                    + " , SummedDuration: " + durationSeconds, new Object[0]);
        }
        // The context is checked only here, after parsing and estimating, so a missing config
        // context fails after those steps have already changed this object.
        if(context == null) {
            throw new IllegalArgumentException("Invalid Context");
        }
        // The root line is inserted into the AssetManifestInfo table for this label. A
        // ManifestTree gives type 2 with no language or subfolder; a ManifestMediaEntry gives its
        // own type, language and subfolder. Insert failures are only logged.
        if(extra != null) {
            // the line may be empty; in that case we don't attempt to insert the record.
            String line = null;
            String lang = null;
            int type = 2;
            String subFolder = null;

            if(extra instanceof ManifestTree) {
                line = ((ManifestTree)extra).rootLine;
            } else if (extra instanceof ManifestMediaEntry) {
                line = ((ManifestMediaEntry)extra).line;
                lang = ((ManifestMediaEntry)extra).language;
                type = ((ManifestMediaEntry)extra).getType();
                subFolder = ((ManifestMediaEntry)extra).getSubFolder();
            }
            if(!TextUtils.isEmpty(line)) {
                ContentResolver cr = context.getContentResolver();
                ContentValues values = new ContentValues();
                values.put("uuid", this.uuid);
                values.put("line", line);
                values.put("lang", lang);
                values.put("sub_folder", subFolder);
                values.put("type", type);
                try {
                    if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Inserting root manifest into " + this.uuid + " info for: "+line, new Object[0]);
                    }
                    cr.insert(AssetManifestInfo.contentUri(label), values);
                } catch(Exception e ) {
                    if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR)) {
                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "Root Manifest insertion failed", new Object[]{e});
                    }
                }
            }
        }

        // Raw rows count too: addSegmentDescriptors returns every inserted row. Fewer than
        // fragments.size(), including 0 when the asset status forbids adding, aborts with
        // AssetCreationFailedException.
        int countFragments = addSegmentDescriptors(fragments, true, callback);
        if(countFragments != fragments.size()) {
            throw new AssetCreationFailedException(this.uuid, "Could not add fragments to asset");
        } else {
            if(durationSeconds > 0) {
                ((ManifestParserHost.SegmentListener) callback).onSegmentsReady();
            }
        }
        // check for drm content.
        boolean isProtected = false;
        // fileType 7 descriptors come from parseManifest, for key tags whose format matched the
        // supported scheme and whose pssh was not yet stored.
        for(FragDescriptor frag : fragments) {
            if(frag.fileType == 7){
                isProtected = true;
                break;
            }
        }
        // handle any preliminary DRM licensing.
        if(isProtected){
            // With background downloads allowed, licenses are fetched now. If not all succeed, the
            // asset gets 19 attempts, is unhidden and is passed to scheduleRefresh. Otherwise only
            // the DRM worker is given the asset uuid.
            if(CommonUtil.getConfig().settings.allowsBackgroundDownload()){
                if(!isReady(CommonUtil.appContext)) {
                    setAttempts(19);
                    setHidden(false);
                    scheduleRefresh();
                }
            } else {
                DrmRefreshWorker.setAssetUuid(CommonUtil.appContext, this.uuid);
            }
        }
        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "expected size for "+this.uuid+": "+this.expectedSize, new Object[0]);
        }

    }

    /**
     * Returns the manifest text, decompressing cachedData into manifest the first time it is
     * needed. It never returns null, and returns empty when neither form exists or decompression
     * fails.
     */
    @Override
    public String getBaseUrl() {
        if(!TextUtils.isEmpty(manifest)) {
            return manifest;
        } else if(cachedData != null) {
            try {
                manifest = decompress(cachedData);
            } catch(IOException e) {
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR)) {
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "Could not decompress manifest", new Object[0]);
                }
            }
        }
        return manifest!=null?manifest:"";
    }

    /**
     * Query for the count of downloaded items.
     *
     * @param cr cr
     * @return count of items which have been downloaded.
     */
    public int getDownloadedCount(ContentResolver cr) {
        // cr is only validated; the count comes from the in-memory completedCount, not from a
        // query.
        if(cr == null) {
            throw new IllegalArgumentException("Invalid cr");
        }
        return state2.completedCount.get();
    }

    /**
     * Returns null unless NetworkTypeResolver reports 1 for this asset and the content box has a
     * base path.
     */
    @Override
    public URL getPlaylistUrl() throws MalformedURLException {
        int type = new NetworkTypeResolver().resolve(this.uuid);
        if(type != 1) {
            return null;
        }

        String base = VirtuosoContentBox.getBasePath();
        if(base == null) {
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.WARN)) {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "getPlaylist(): http service base is null", new Object[0]);
            }
            return null;
        }

        String url = "";
        // Only statuses 6, 7 and 8 build a path, passing the status through; getStatusCode turns 4
        // into 6 or 7. For any other status the empty string reaches new URL, which throws
        // MalformedURLException to the caller.
        switch(getStatusCode()) {
            case 6:
                url = CommonUtil.buildPlaylistPath(base, this.filePath, this.label, this.uuid, 6);
                break;
            case 7:
                url = CommonUtil.buildPlaylistPath(base, this.filePath, this.label, this.uuid, 7);
                break;
            case 8:
                url = CommonUtil.buildPlaylistPath(base, this.filePath, this.label, this.uuid, 8);
                break;
        }

        return new URL(url);
    }

    /**
     * Hands out the next pending segment with no ids excluded; see queryByIds.
     */
    @Override
    public synchronized FileSegment getFirstSegment(Context context) {
        return queryByIds(context, new HashSet<>());
    }
    /**
     * Audio bitrate persisted as audio_bitrate. In this class it is only restored from the cursor
     * and the parcel.
     */
    public long audioBitrate = 0L;
    /**
     * "VOD" by default, and read back from the playlistType column. toContentValues fills that
     * column from keyUrl, not from this field.
     */
    public String playlistType;

    /**
     * Stores a saved fastplay playlist as a raw row of fileType 10 under this asset, with
     * rawParent -1, pending 0 and errorType 0, so refreshCursor never selects it. filePath is the
     * bare file name that updateSegment wrote under the asset folder. completeTime is put twice;
     * the second put, the current time, is the stored value. A failed insert is logged and not
     * reported to the caller.
     */
    public final void insertSubmanifest(ManifestRequest aManifest, String filePath) {
        Context context = CommonUtil.getConfig().context;
        ContentValues values = new ContentValues();
        values.put("assetUrl", aManifest.url.toString());
        values.put("completeTime", -1);
        values.put("currentSize", 0);
        values.put("expectedSize", -1);
        values.put("errorType", 0);
        values.put("filePath", filePath);
        values.put("pending", 0);
        values.put("parentUuid", uuid);
        values.put("duration", 0);
        values.put("enc_fragment", 0);
        values.put("isRaw", 1);
        values.put("fileType", 10);
        values.put("rawParent", -1);
        values.put("containsAd", 0);
        values.put("creationTime", System.currentTimeMillis()/1000);
        values.put("completeTime", System.currentTimeMillis()/1000);

        ContentResolver cr = context.getContentResolver();
        Uri baseUri = ContentUris2.segmentsUri(label);
        Uri rowUri = cr.insert(baseUri, values);
        if(rowUri == null) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.WARN)) {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "Failed to add submanifest for fastplay");
            }
        }
    }

    /**
     * Constructor for a new asset
     *
     * @param aAssetId
     * @param aTitle
     */
    public VirtuosoSegmentedFile(String aAssetId, String aTitle, int subContentType)
    {
        // The title goes into contentType. active is cleared, hlsVersion "2" replaces the "3" set
        // by the int constructor, and state2 is replaced with a fresh instance.
        this(subContentType);
        if (TextUtils.isEmpty(aAssetId))
            throw new IllegalArgumentException("aAssetId must be provided");
        assetId = aAssetId;
        contentType = aTitle;
        active = false;

        hlsVersion = "2";

        state2 = new SegmentedFileState();
    }


    public VirtuosoSegmentedFile(int subContentType)
    {
        // expectedSize starts at 0 and sizeEstimate at -1; toContentValues writes sizeEstimate as
        // contentLength.
        super(4, subContentType);
        this.expectedSize = 0.0;
        this.sizeEstimate = -1.0;
        this.currentSize.set(0.0);
        this.playlistType = "VOD";
        this.hlsVersion = "3";
        state2 = new SegmentedFileState();
    }

    public VirtuosoSegmentedFile(Parcel in)
    {
        // state2 must exist before readFromParcel, which writes its counters. This constructor
        // uses the superclass no-argument constructor rather than the int one.
        state2 = new SegmentedFileState();
        readFromParcel(in);

    }

    public VirtuosoSegmentedFile(Cursor cursor)
    {
        // subContentType must be read first because the int constructor needs it; the rest of the
        // row is then copied field by field.
        this(cursor.getInt(cursor.getColumnIndex("subContentType")));
        state2 = new SegmentedFileState();
        setAssetId(cursor.getString(cursor.getColumnIndex("assetId")));
        setCurrentSize(cursor.getLong(cursor.getColumnIndex("currentSize")));
        setExpectedSize(cursor.getLong(cursor.getColumnIndex("expectedSize")));
        sizeEstimate = cursor.getLong(cursor.getColumnIndex("contentLength"));
        contentType = cursor.getString(cursor.getColumnIndex("description"));
        assetUrl = cursor.getString(cursor.getColumnIndex("assetUrl"));
        // The errorType column is read into priorityLevel, which queryByIds compares with -1 while
        // waiting for parsing.
        priorityLevel = (int) cursor.getLong(cursor.getColumnIndex("errorType"));
        filePath = cursor.getString(cursor.getColumnIndex("filePath"));
        uuid = cursor.getString(cursor.getColumnIndex("uuid"));
        short pending = cursor.getShort(cursor.getColumnIndex("pending"));
        setPending(pending == 1);
        rowId = cursor.getInt(cursor.getColumnIndex("_id"));
        completeTime = cursor.getLong(cursor.getColumnIndex("completeTime"));
        label = cursor.getString(cursor.getColumnIndex("clientAuthority"));
        hlsVersion = cursor.getString(cursor.getColumnIndex("hlsVersion"));
        playlistType = cursor.getString(cursor.getColumnIndex("playlistType"));
        state2.segmentCount = cursor.getInt(cursor.getColumnIndex("hlsFragmentCount"));
        state2.videoSegmentCount = cursor.getInt(cursor.getColumnIndex("hlsVideoFragmentCount"));
        retryCount = cursor.getInt(cursor.getColumnIndex("hlsRetryCount"));
        // hlsVideoFragmentCompletedCount is restored into failedCount, the counter that toString
        // reports as completed video segments.
        state2.completedCount.set(cursor.getInt(cursor.getColumnIndex("hlsFragmentCompletedCount")));
        state2.failedCount.set(cursor.getInt(cursor.getColumnIndex("hlsVideoFragmentCompletedCount")));
        bitrate = cursor.getLong(cursor.getColumnIndex("bitrate"));
        audioBitrate = cursor.getLong(cursor.getColumnIndex("audio_bitrate"));
        targetDuration = cursor.getLong(cursor.getColumnIndex("targetDuration"));
        durationSeconds = cursor.getLong(cursor.getColumnIndex("durationSeconds"));
        try
        {
            // A blob starting with the gzip magic bytes is kept compressed and only decompressed
            // later by getBaseUrl; anything else is read as text. A null or too-short blob throws,
            // and after the log the manifest stays empty.
            byte[] blob = cursor.getBlob(cursor.getColumnIndex("manifest_string"));
            // gzip magic bytes mark an already compressed manifest
            if (blob[0] == 31 && blob[1] == -117)
            {
                cachedData = blob;
            }
            else
            {
                manifest = cursor.getString(cursor.getColumnIndex("manifest_string"));
            }
        }
        catch (Exception e)
        {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR)) {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "Could not recover manifest in asset refresh");
            }
        }
        active = cursor.getInt(cursor.getColumnIndex("hlsdownloadEncryptionKeys")) == 1;
        contentState = cursor.getInt(cursor.getColumnIndex("contentState"));
        setErrorCount(cursor.getLong(cursor.getColumnIndex("errorCount")));
        startWindow = cursor.getLong(cursor.getColumnIndex("startWindow"));
        endWindow = cursor.getLong(cursor.getColumnIndex("endWindow"));
        setEap(cursor.getLong(cursor.getColumnIndex("eap")));
        setEad(cursor.getLong(cursor.getColumnIndex("ead")));
        firstPlayTime = cursor.getLong(cursor.getColumnIndex("firstPlayTime"));
        customHeaders = cursor.getString(cursor.getColumnIndex("customHeaders"));
        setHttpStatusCode(cursor.getInt(cursor.getColumnIndex("httpStatusCode")));
        feedUuid = cursor.getString(cursor.getColumnIndex("feedUuid"));
        autoCreated = cursor.getInt(cursor.getColumnIndex("autoCreated")) == 1;
        subscribed = cursor.getInt(cursor.getColumnIndex("subscribed")) == 1;
        retryCount = cursor.getInt(cursor.getColumnIndex("hlsRetryCount"));
        hlsCodecs = cursor.getString(cursor.getColumnIndex("hlsCodecs"));
        width = cursor.getInt(cursor.getColumnIndex("width"));
        height = cursor.getInt(cursor.getColumnIndex("height"));
        // segmentErrorCount is restored into activeCount.
        state2.activeCount.set(cursor.getInt(cursor.getColumnIndex("segmentErrorCount")));
        downloadPermissionCode = cursor.getInt(cursor.getColumnIndex("downloadPermissionCode"));
        assetDownloadLimit = cursor.getInt(cursor.getColumnIndex("assetDownloadLimit"));
        setAdSupport(cursor.getInt(cursor.getColumnIndex("adSupport")));
        isProtected = cursor.getInt(cursor.getColumnIndex("protected")) == 1;
        unsupportedProtection = cursor.getInt(cursor.getColumnIndex("unsupportedProtection")) == 1;
        protectionUuid = cursor.getString(cursor.getColumnIndex("protectionUuid"));
        hasAllLicenses = cursor.getInt(cursor.getColumnIndex("hasAllLicenses")) == 1;
        // The stored permission response text is deserialized back into an IAssetPermission; the
        // cast fails if the stored object is of another type.
        assetPermission = (IAssetPermission) ContentUris2.deserialize(cursor.getString(cursor.getColumnIndex("downloadPermissionResponse")));
        CommonUtil.AtomicDouble progress = state2.progress;
        // toContentValues stores the raw bits of getDownloadRatio() in this column, so after
        // loading, progress holds that ratio: the bits of 0.25 read back as 0.25.
        long percent = cursor.getLong(cursor.getColumnIndex("activePercentOfDownloads"));
        progress.value.set(percent);
        // The fastplay and fastPlayReady columns become playable and hiddenFlag, both of which
        // clearSegments requires.
        playable = cursor.getInt(cursor.getColumnIndex("fastplay")) == 1;
        hiddenFlag = cursor.getInt(cursor.getColumnIndex("fastPlayReady")) == 1;
        addedToQueue = cursor.getInt(cursor.getColumnIndex("addedToQueue")) == 1;
    }

    /**
     * Answers without fetching. Unsupported protection gives false, and content that is
     * unprotected or already known to hold all licenses gives true. Otherwise it counts fileType 7
     * rows whose DRM status is 10 and caches whether all of them do; an empty list counts as all
     * (0 == 0). On an exception the cached false is returned.
     */
    @Override
    public boolean hasValidLicenses(Context ctx)
    {
        if (unsupportedProtection)
            return false;

        if (isProtected && !hasAllLicenses)
        {
            try
            {
                List<ISegment> segments = loadSegments(ctx);
                // The cast holds because querySegments builds an ArrayList.
                ArrayList<ISegment> arrayedSegments = (ArrayList<ISegment>) segments;
                int segmentCount = arrayedSegments.size();
                int goodLicenses = 0;
                for (ISegment segment : arrayedSegments)
                {
                    FileSegment fileSegment = (FileSegment) segment;
                    int drmVerifyRetVal = fileSegment.getDrmStatus();
                    if (drmVerifyRetVal == 10)
                        ++goodLicenses;
                }

                hasAllLicenses = (goodLicenses == segmentCount);
                return hasAllLicenses;
            }
            catch (Exception e)
            {
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR)) {
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "Problem checking Licenses.", e);
                }

            }
            return hasAllLicenses;
        }
        return true;
    }

    /**
     * fileType is bound to rawParent, not to the fileType column, so the query returns the
     * children of that raw node with the chosen isRaw value. For example, (3, true) gives raw rows
     * whose rawParent is 3.
     */
    @Override
    public SegmentQuery queryByIndex(Context ctx, int fileType, boolean isRaw)
    {
        if (ctx == null)
            throw new IllegalArgumentException("Invalid Context");
        StringBuilder sb = new StringBuilder();
        sb.append("rawParent=? AND isRaw").append(isRaw ? " =1" : "=0");
        return new SegmentQueryResult(this, ctx, label, sb.toString(), new String[] { "" + fileType });
    }

    /**
     * Field order here must match readFromParcel exactly; any new field goes into both at the same
     * position.
     */
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        super.writeToParcel(out, flags);
        writeOptionalString(out, filePath);
        out.writeInt(state2.segmentCount);
        out.writeInt(state2.videoSegmentCount);
        out.writeInt(state2.completedCount.get());
        out.writeInt(state2.failedCount.get());
        out.writeLong(bitrate);
        out.writeLong(audioBitrate);
        // The manifest travels only in compressed form, built from getBaseUrl() the first time it
        // is needed and kept in cachedData.
        if (cachedData == null)
        {
            try {
                cachedData = compress(getBaseUrl());
            }
            catch (IOException e)
            {
                cachedData = null;
            }
        }
        out.writeInt(cachedData.length);
        out.writeByteArray(cachedData);
        out.writeLong(targetDuration);
        out.writeInt(active ? 1 : 0);
        writeOptionalString(out, hlsVersion);
        writeOptionalString(out, playlistType);
        writeOptionalString(out, hlsCodecs);
        out.writeInt(width);
        out.writeInt(height);
        out.writeInt(isProtected ? 1 : 0);
        out.writeInt(unsupportedProtection ? 1 : 0);
        out.writeInt(hasAllLicenses ? 1 : 0);
        writeOptionalString(out, protectionUuid);
        out.writeLong(durationSeconds);
        out.writeInt(state2.activeCount.get());
        // Progress is written as the raw long bits of the double, which readFromParcel restores
        // unchanged.
        out.writeLong(state2.progress.value.get());
    }

    /**
     * Forces a full license refresh. Every fileType 7 row gets DRM status 1 and is saved,
     * hasAllLicenses is cleared, and then isComplete fetches keys. A failure while resetting rows
     * is only logged, and the fetch still runs.
     */
    @Override
    public boolean isReady(Context ctx)
    {
        hasAllLicenses = false;
        try
        {
            List<ISegment> segments = loadSegments(ctx);
            ArrayList<ISegment> arrayedSegments = (ArrayList<ISegment>) segments;
            for (ISegment segment : arrayedSegments)
            {
                FileSegment fileSegment = (FileSegment) segment;
                fileSegment.setDrmStatus(1);
                fileSegment.save(ctx, false);
            }
        }
        catch (Exception e)
        {
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.WARN)) {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "Could not refresh DRM licenses - failed on reseting state for asset " + assetId);
            }
        }
        boolean val = isComplete(ctx);
        if (!val) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.WARN)) {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "Could not fetch new licenses ");
            }
        }
        return val;
    }

    /**
     * For a fastplay asset, once no regular segment is waiting to download, marks the
     * fastplay segments as pending again, resets the progress counters and notifies the engine.
     */
    @Override
    public void clearSegments()
    {
        // The queue is created before the early returns, so later callers always find a list after
        // this call.
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, " INITIALIZING SEGMENT PROVIDER");
        }

        if (segments == null)
        {
            segments = new ArrayList<>(MAX_FRAGMENTS);
        }

        // Runs only when the asset is enabled and both flags read from the fastplay and
        // fastPlayReady columns are set.
        if (!enabled || !playable || !hiddenFlag) {
            return;
        }

        // Continues only for subContentType 8; getStatusCode reads the same flags field.
        if (flags == 8) {
            Context ctx = CommonUtil.appContext;
            if (ctx != null) {
                Cursor c = null;
                try {
                    ContentResolver cr = ctx.getContentResolver();
                    Uri uri = Uri.parse(ContentUris2.segmentsUri(label) +
                            "/parent/" + uuid);
                    // The query counts regular (fastplay 0) non-raw rows already finished with
                    // errorType 10 and pending 0. Only when that count is 0 are all fastplay rows
                    // put back to pending with errorType 1 and unknown sizes, and the counters
                    // zeroed, so progress restarts from nothing.
                    String selection = "isRaw=0 AND fastplay=0";
                    c = cr.query(uri, new String[]{"_id"},
                            selection + " AND errorType=10 AND pending=0", null, null);
                    if (c != null && c.getCount() == 0) {
                        ContentValues values = new ContentValues();
                        values.put("pending", 1);
                        values.put("errorType", 1);
                        values.put("expectedSize", -1);
                        values.put("contentLength", -1);
                        cr.update(uri, values, "isRaw=0 AND fastplay!=0", null);
                        state2.failedCount.set(0);
                        state2.completedCount.set(0);
                        state2.progress.set(0.0);
                        state2.averageSize.set(0.0);
                        state2.downloadRate.set(0.0);
                        // The content manager is told the asset changed, so the reset is picked
                        // up.
                        CommonUtil.getConfig().services.getContentManager().notifyAssetChanged(this, true);
                    }
                } catch (Exception e) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.WARN)) {
                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "Issue with checking segments on fastplay DASH asset prior to download" + e.getMessage());
                    }
                } finally {
                    if (c != null) c.close();
                }
            }
        }
    }

    /**
     * Returns the next pending segment, refilling the queue from the database only when it is
     * empty; rows whose ids are in ids are left out. The method is synchronized, so concurrent
     * callers take distinct segments, and setResolution waits while this one polls.
     */
    @Override
    public synchronized FileSegment queryByIds(Context ctx, Set<Integer> ids)
    {
        if (segments == null || segments.isEmpty())
        {
            if (segments == null)
            {
                segments = new ArrayList<>(MAX_FRAGMENTS);
            }
            refreshCursor(ctx, ids);
            updateDownloadStatus(ctx);

            // wait until parsing has produced segments to hand out
            while (segments.isEmpty() && priorityLevel==-1 && fileStatus==-1)
            {
                try {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "Waiting on parsing complete to check next download segment");
                    }
                    // Polls every 500 ms while the queue stays empty and both priorityLevel and
                    // fileStatus are -1. updateDownloadStatus sets fileStatus from the asset row,
                    // or to 0 when the row is gone, which ends the loop. An interrupt is only
                    // logged, so the wait continues.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "Failed to delay on waiting for parsing to complete during request for next segment");
                }


                refreshCursor(ctx, ids);
                updateDownloadStatus(ctx);

            }
        }
        // Taking from the head hands segments out in the sort order refreshCursor used; null means
        // nothing is pending.
        return segments.isEmpty() ? null : segments.remove(0);
    }

    /**
     * State kept between resetSegments calls. Only one thread recomputes at a time through lock;
     * the others keep the current estimate.
     */
    public static class SegmentSizeStats {
        /**
         * Per-fileType totals and size figures, keyed by fileType and rebuilt from the two
         * provider queries in resetSegments.
         */
        public HashMap<Integer, SizeData> sizeData;
        /**
         * Latest computed estimate of the asset's total bytes. It is seeded from expectedSize and
         * replaced whenever a recompute yields a positive total.
         */
        public double averageRatio;
        /**
         * Time in milliseconds of the last accepted recompute; 0 means none yet.
         */
        public long totalSize = 0L;
        /**
         * Recompute interval in milliseconds from settings; -1 until first use.
         */
        public long expectedTotal = -1L;
        /**
         * A fair single permit. resetSegments only uses tryAcquire on it, so a running recompute
         * is never waited on.
         */
        public final Semaphore lock = new Semaphore(1, true);
        /**
         * True once an estimate has been accepted or judged reliable; it changes how empty file
         * types are treated.
         */
        public boolean complete = false;
        /**
         * Counts calls where bytes are above 95% of the estimate but fewer than 60% of segments
         * are done; the 11th such call forces a recompute.
         */
        public int sampleCount = 0;

        /**
         * Checks whether file types whose projected size came out at 1 byte or less can be
         * ignored. Type 9 always fails, types 2, 3, 4 and 5 are judged by their share of segments,
         * and other types are skipped. A judged type passes when its share is under 10%, or
         * progress is over 75% and share under 25%, or progress is over 98%. Two or more judged or
         * failing types give false, one gives that type's result, and none gives true. Example:
         * 200 segments, 30 of them audio, at 80% progress gives share 0.15 and true.
         */
        public boolean isEstimateReliable(VirtuosoSegmentedFile file) {
            int fragmentCount = file.state2.segmentCount;
            double progress = file.currentSize.get() / file.expectedSize;
            int typeCount = 0;
            boolean reliable = true;
            for (SizeData data : sizeData.values()) {
                if (data.ratio <= 1.0) {
                    int fileType = data.fileType;
                    int typeClass = 4;
                    if (fileType != 9) {
                        if (fileType == 2 || fileType == 3) {
                            typeClass = 2;
                        } else if (fileType == 4 || fileType == 5) {
                            typeClass = 1;
                        } else {
                            typeClass = 0;
                        }
                    }
                    if (typeClass > 0) {
                        if (typeClass < 3 && (typeClass <= 2 || data.total != 1)) {
                            double share = (float) data.total / fragmentCount;
                            reliable = share < 0.1 || progress > 0.75 && share < 0.25 || progress > 0.98;
                        } else {
                            reliable = false;
                        }
                        typeCount++;
                    }
                }
            }
            return typeCount <= 1 ? reliable : false;
        }

        /**
         * Non-static inner class, created through sizeStats.new so each entry belongs to one
         * SegmentSizeStats.
         */
        public class SizeData {
            /**
             * Count of completed rows (status 10) of this type.
             */
            public int completed;
            /**
             * Count of rows in status 2, which resetSegments adds back at averageExcluding.
             */
            public int pending;
            /**
             * Average size of completed rows.
             */
            public double average;
            /**
             * Summed size of completed rows.
             */
            public double current;
            /**
             * Average reported for status-2 rows. It is used for the last remaining row, for
             * status-2 rows, and when no completed average exists.
             */
            public double averageExcluding;
            /**
             * Projected total bytes for this type, clamped at 0; 1 or less marks the type as
             * empty.
             */
            public double ratio;
            public int fileType;
            /**
             * Row count for this type from the totals query.
             */
            public int total;

            public SizeData(int fileType, int total) {
                this.fileType = fileType;
                this.total = total;
            }

            @Override
            public String toString() {
                return new String(new StringBuilder("FT: ").append(fileType).append(" tot: ").append(total).append(" comp: ").append(completed)
                        .append(" avg: ").append(average).append(" avgEx: ").append(averageExcluding).append(" cur: ").append(current).toString());
            }
        }
    }
	/**
	 * Bytes downloaded so far; any value above 0 makes getStatusCode report 7 instead of 6 for
	 * status 4.
	 */
	public long downloadedBytes = 0L;

	/**
	 * Turns playlist elements into descriptors in document order: raw children (unlimited parses
	 * only), then any key or license entry, then the media entry itself. rawIdBase counts media
	 * elements, so every descriptor belonging to element n gets rawParent n. Only video duration
	 * is summed.
	 */
	public final List<FragDescriptor> parseManifest(ManifestRequest request, String aBaseUrl, int limit)
	{
		ManifestPlaylist lPlaylist = request.playlist;
		// A null playlist yields an empty list and leaves durationSeconds alone.
		List<ManifestElement> elements = (lPlaylist == null) ? new ArrayList<>() : lPlaylist.elements;
		ArrayList<FragDescriptor> files = new ArrayList<FragDescriptor>();
		float duration = 0.0f;

		int rawIdBase = 0;
		ElementKey previousKey = null;
		// 0 = not checked yet, 1 = supported, -1 = not supported
		int drmSupported = 0;
        // Stored segments are loaded once, on the first key that has a format, for the pssh check
        // below.
        List<ISegment> allSegments = null;
		for (ManifestElement element : elements)
		{
			String fileToDownload = "";
			String decryptionMethod = "";
			// Children are stored as raw rows only when parsing without a limit.
			if (element.hasChildren() && limit <= 0)
			{
				for (ManifestElement child : element.getChildren())
				{
					FragDescriptor desc = new FragDescriptor();
					desc.isRaw = true;
					desc.rawTag = child.getTag();
					// For EXT-X-MAP the path prefix goes after the first five characters of the
					// value: URI="init.mp4" with prefix audio becomes URI="audio/init.mp4".
					if (child.getTag().startsWith("#EXT-X-MAP") && !TextUtils.isEmpty(request.pathPrefix))
					{
						desc.rawData = child.getValue().substring(0, 5) + request.pathPrefix + "/" + child.getValue().substring(5);
					}
					else
					{					
						desc.rawData = child.getValue();
					}
					desc.fileType = request.elementType;
					desc.fileSubtype = request.pathPrefix;
					desc.rawParent = rawIdBase;
					files.add(desc);
					if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
					{
						CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "AssetUuid" + this.uuid.toString() + " Raw Manifest Element : t[" + desc.rawTag + "] d[" + desc.rawData + "]");
					}
				}
			}
			
			if (element.hasKey() )
			{
				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
				{
					CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "AssetUuid" + this.uuid.toString() + " Manifest Element is encrypted");
				}
				
				// Any keyed element marks the asset protected, even when its key is then skipped.
				this.isProtected = true;
				ElementKey key = element.getKey();
				if (key != null)
				{
					HlsKeys.KeyTag tag = (HlsKeys.KeyTag) key;
					boolean skip = false;
					
					// A key equal to the previous one in keyId, keyUri and method, with null
					// matching null, is skipped. A run of segments sharing one key therefore
					// yields a single key entry.
					if (previousKey != null)
					{
						skip = (tag.keyId != null && ((HlsKeys.KeyTag) previousKey).keyId != null && tag.keyId.equals(((HlsKeys.KeyTag) previousKey).keyId)) 
								|| (tag.keyId == null && ((HlsKeys.KeyTag) previousKey).keyId == null);
						
						skip = skip && ((tag.keyUri != null && ((HlsKeys.KeyTag) previousKey).keyUri != null && tag.keyUri.toString().equals(((HlsKeys.KeyTag) previousKey).keyUri.toString())) 
									|| (tag.keyUri == null && ((HlsKeys.KeyTag) previousKey).keyUri == null));
						
						skip = skip && ((tag.method != null && ((HlsKeys.KeyTag) previousKey).method != null && tag.method.equals(((HlsKeys.KeyTag) previousKey).method))
									|| (tag.method == null && ((HlsKeys.KeyTag) previousKey).method == null));
					}
					
					if (! skip)
					{
						// A key format signals a DRM system rather than a key file, so no key
						// download is queued on this branch.
						if (tag.keyFormat != null)
                        {
                            Context context = CommonUtil.appContext;
                            if (allSegments == null) {
                                allSegments = loadSegments(context);
                            }
                            // Only this scheme URN is handled; any other format sets
                            // unsupportedProtection.
                            if (tag.keyFormat.toLowerCase(Locale.US).contains("urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")) {

                                // the license is only checked once per manifest
                                if (drmSupported == 0) {

                                    // Bit 0 of the license manager version decides support; the
                                    // answer is cached in drmSupported for the rest of the parse.
                                    if ((LicenseManager.getLicenseManagerForAsset(context, this).getVersion() & 1) > 0) {
                                        drmSupported = 1;
                                    } else {
                                        drmSupported = -1;
                                    }
                                }

                                if (drmSupported == 1) {

                                    protectionUuid = UUIDS.WIDEVINE.toString();
                                    // The pssh is the key URI with its data-URI prefix removed. A
                                    // license entry is added only when no stored row already has
                                    // it as remote path.
                                    String pssh = tag.keyUri.toString().replace("data:text/plain;base64,", "");
                                    if (TextUtils.isEmpty(pssh) == false) {
                                        boolean found = false;
                                        for (ISegment segment : allSegments) {
                                            if (segment.getRemotePath().equals(pssh)) {
                                                found = true;
                                                break;
                                            }
                                        }
                                        if (found == false) {
                                            FragDescriptor desc = new FragDescriptor();
                                            desc.isRaw = true;
                                            desc.fileType = 7;
                                            desc.url = pssh;
                                            desc.containsAd = false;
                                            desc.rawId = -1;
                                            desc.rawData = UUIDS.WIDEVINE.toString();
                                            desc.rawParent = rawIdBase;
                                            files.add(desc);
                                        }
                                    } else {
                                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.WARN)) {
                                            CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "Missing pssh for widevine declaration in HLS manifest: " + tag.keyUri + " " + tag.keyId);
                                        }
                                    }
                                }
                            } else {
                                this.unsupportedProtection = true;
                            }
                            // previousKey moves on only for processed keys, so a skipped key keeps
                            // comparing against the last one used.
                            previousKey = key;
                        }
                        else if (tag.keyUri != null)
                        {
                            decryptionMethod = tag.method;
                            fileToDownload = tag.keyUri.toString();
                            String keyId = tag.keyId;
                            if (fileToDownload != null && fileToDownload.startsWith("http") == false) {
                                // fix relative URL for the key
                                String keyBase = aBaseUrl;
                                if (fileToDownload.startsWith("/") == false && keyBase.endsWith("/") == false) {
                                    keyBase += "/";
                                }
                                keyBase += fileToDownload;
                                fileToDownload = keyBase;
                            }
                            FragDescriptor desc = new FragDescriptor();
                            desc.url = fileToDownload;
                            desc.encMethod = decryptionMethod;
                            desc.encData = keyId;
                            desc.encrypted = true;
                            desc.fileType = request.elementType;
                            desc.fileSubtype = request.pathPrefix;
                            desc.rawParent = rawIdBase;
                            files.add(desc);
                            previousKey = key;
                        }
					}
				}
			}
			
			// Now grab info on the main element.
			String fileUrl = "";
			
			URI uri = element.getUri();
			float dur = element.getDuration();
			String customData = element.getTitle();

			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
			{
				CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "AssetUuid" + this.uuid.toString() + " Manifest Element : u[" + uri + "] d[" + dur + "] ei:{u[" + fileToDownload + "] m[" + decryptionMethod + "]} t[" + request.elementType + "] s[" + request.pathPrefix + "]");
			}
			
			// Relative segment URIs are joined onto the base the same way as key URIs.
			fileUrl = uri.toString();
			if (! fileUrl.startsWith("http"))
			{
				// fix relative URL for the segment
				String baseUrl = aBaseUrl;
				if (!fileUrl.startsWith("/") && !baseUrl.endsWith("/"))
				{
					baseUrl = baseUrl + "/";
				}
				fileUrl = baseUrl + fileUrl;
			}
			
			FragDescriptor desc = new FragDescriptor();
			desc.url = fileUrl;
			// Seconds become milliseconds; 6.5 gives 6500.
			desc.duration = (long) (dur * 1000);
			desc.fileType = request.elementType;
			desc.fileSubtype = request.pathPrefix;
			desc.rawParent = rawIdBase;
			// Only video counts toward the asset duration, in seconds.
			if (desc.fileType == 2)
			{
				duration += dur;
			}
			// The element title, when present, is kept as rawData.
			if (!TextUtils.isEmpty(customData))
			{
				desc.rawData = customData;
			}
			files.add(desc);
			rawIdBase++;
			// A positive limit stops after that many media elements; updateSegment passes its
			// fastplay bitrate argument here.
			if (limit > 0 && rawIdBase >= limit)
			{
				break;
			}
		}

		// Here durationSeconds only grows, and only on unlimited parses; ten 6.5 s video entries
		// give 65.
		if (duration > durationSeconds && limit <= 0)
		{
			durationSeconds = (long) duration;
		}
		
		return files;
	}


    /**
     * Re-estimates expectedSize from per-type size statistics held by the provider, at most once
     * per interval, and writes the result back. Callers never block: if another thread holds the
     * lock, the current estimate stays.
     */
    @Override
    public void resetSegments()
    {
        if (this.sizeStats.expectedTotal < 0)
        {
            // The interval comes from settings the first time through.
            this.sizeStats.expectedTotal = CommonUtil.getConfig().settings.getSizeCheckInterval();
        }

        if (this.sizeStats.averageRatio <= 0.0)
        {
            // Seeds the estimate with the current expectedSize, so the damping below has a
            // baseline.
            this.sizeStats.averageRatio = this.expectedSize;
        }

        // Fractions of bytes and of segments done. With no segments the second is NaN or infinite,
        // and the 60% test below fails.
        double retentionPercentage = currentSize.get() / (double) this.expectedSize;
        double completed = (double) getCompletedFragmentCount() / (double) getFragmentCount();

        double newEstimatedDuration;

        update:
        {
            // Recompute when nothing was computed yet, when the last compute is older than the
            // interval (10 s if the interval is not positive), when over 95% of bytes but under
            // 60% of segments are done on more than 10 calls, or when bytes already exceed the
            // estimate. sampleCount only increments when the earlier tests fail and the byte and
            // segment tests pass.
            if (this.sizeStats.totalSize == 0 || this.sizeStats.totalSize < (System.currentTimeMillis() - (this.sizeStats.expectedTotal > 0 ? this.sizeStats.expectedTotal : 10000L)) || ((retentionPercentage > 0.95 && completed < 0.60 && ++this.sizeStats.sampleCount > 10) || retentionPercentage > 1.0))
            {

                if (!this.sizeStats.lock.tryAcquire())
                {
                    // in general we do not want to lock and wait on another thread doing this job, we would rather just keep the current estimate
                    newEstimatedDuration = this.expectedSize;
                    break update;
                }

                // once we have the lock
                // reset the need resinc counter
                this.sizeStats.sampleCount = 0;

                // get/refresh the info for this file from the content provider
                Context appContext = CommonUtil.appContext;
                ContentResolver resolver = appContext.getContentResolver();
                Cursor cursor = null;
                try
                {
                    // first query the totals per file type from the database
                    String url = ContentUris2.getFileTypeTotalsUri(CommonUtil.getClientPackage(appContext)) + this.uuid;
                    // First query: column 0 is fileType and column 1 its row count. Existing
                    // entries keep their object but lose their figures.
                    cursor = resolver.query(Uri.parse(url), null, null, null, null);
                    if (cursor != null && cursor.moveToFirst())
                    {
                        if (this.sizeStats.sizeData == null)
                        {
                            this.sizeStats.sizeData = new HashMap<>();
                        }

                        do
                        {
                            int type = cursor.getInt(0);
                            SegmentSizeStats.SizeData sizeData = this.sizeStats.sizeData.get(type);
                            if (sizeData == null)
                            {
                                sizeData = this.sizeStats.new SizeData(type, cursor.getInt(1));
                            } else
                            {
                                sizeData.average = 0;
                                sizeData.completed = 0;
                                sizeData.pending = 0;
                                sizeData.current = sizeData.averageExcluding = 0.0;
                                sizeData.total = cursor.getInt(1);
                            }
                            this.sizeStats.sizeData.put(type, sizeData);
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e)
                {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR))
                    {
                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "problem refreshCursor for [" + this.uuid + "]", e);
                    }
                } finally
                {
                    if (cursor != null && !cursor.isClosed())
                    {
                        cursor.close();
                    }
                }

                // With no type data there is nothing to compute, so the estimate stays. The lock
                // is released here because the normal release below is skipped.
                if (this.sizeStats.sizeData == null)
                {
                    newEstimatedDuration = this.expectedSize;
                    this.sizeStats.lock.release();
                    break update;
                }

                // now aggregate the segment stats from the database
                cursor = null;
                try
                {
                    String url2 = ContentUris2.getSegmentStatsUri(CommonUtil.getClientPackage(appContext)) + this.uuid;
                    // Second query: one row per type and status, read into the entries created by
                    // the first query.
                    cursor = resolver.query(Uri.parse(url2), null, null, null, null);
                    if (cursor != null && cursor.moveToFirst())
                    {
                        do
                        {
                            // column 0 = filetype
                            int type = cursor.getInt(0);
                            // column 1 = status
                            int state = cursor.getInt(1);
                            SegmentSizeStats.SizeData sizeData = this.sizeStats.sizeData.get(type);
                            if (state == 10)
                            {
                                // column 2 = count
                                sizeData.completed = cursor.getInt(2);
                                // column 3 = avg dur
                                sizeData.average = cursor.getDouble(3);
                                // column 5 = total dur
                                sizeData.current = cursor.getDouble(5);
                            } else if (state == 2)
                            {
                                // column 4 = excluded avg dur
                                sizeData.averageExcluding = cursor.getDouble(4);
                                // column 2 = count
                                sizeData.pending = cursor.getInt(2);
                            }
                            this.sizeStats.sizeData.put(type, sizeData);
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e)
                {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR))
                    {
                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "problem refreshCursor for [" + this.uuid + "]", e);
                    }
                } finally
                {
                    if (cursor != null && !cursor.isClosed())
                    {
                        cursor.close();
                    }
                }

                // at this point, counts should be filled out (or defaults if none), so now we can calculate
                if (this.sizeStats.sizeData != null && !this.sizeStats.sizeData.isEmpty())
                {
                    boolean allZero = false;
                    double calculatedTotal = 0.0;
                    for (SegmentSizeStats.SizeData sizeData : this.sizeStats.sizeData.values())
                    {
                        // Projection per type: completed bytes, plus the remaining rows (total
                        // minus completed minus pending) at the completed average, or at
                        // averageExcluding when one row remains or no average exists, plus
                        // status-2 rows at averageExcluding. Example: total 100, 40 completed
                        // summing 40 MB at 1 MB each, and 10 in status 2 at 1.2 MB give 40 + 50*1
                        // + 10*1.2 = 102 MB.
                        double calculatedDur = sizeData.current;
                        int ct = sizeData.total - sizeData.completed - sizeData.pending;
                        if (ct > 0)
                        {
                            if (ct == 1)
                            {
                                // if only one left, just add the excluded average
                                calculatedDur += sizeData.averageExcluding;
                            } else if (sizeData.average > 0.0)
                            {
                                // if we've actually calculated a legit average, use it..
                                calculatedDur += ct * sizeData.average;
                            } else if (sizeData.averageExcluding > 0.0)
                            {
                                // if we don't have a default, use the excluded
                                calculatedDur += ct * sizeData.averageExcluding;
                            }
                        }
                        if (sizeData.pending > 0 && sizeData.averageExcluding > 0.0)
                        {
                            // if failed - add an obvious expansion factor..
                            calculatedDur += sizeData.pending * sizeData.averageExcluding;
                        }
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        {
                            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, " calculated size: " + Math.max(calculatedDur, 0.0) + " for filetype: " + sizeData.fileType);
                        }
                        sizeData.ratio = Math.max(calculatedDur, 0.0);
                        // Any type projecting 1 byte or less sets allZero, which puts the total
                        // through the reliability check below.
                        if (sizeData.ratio <= 1.0)
                        {
                            allZero = true;
                        }
                        calculatedTotal += sizeData.ratio;
                    }

                    // if any file type came out empty, check the segment sizes before trusting the new total
                    if (allZero)
                    {
                        // Once an estimate has been accepted, a total with empty types is dropped
                        // only when those types are not reliably negligible and the total is lower
                        // than the previous estimate. Before that, reliability alone decides.
                        if (this.sizeStats.complete)
                        {
                            if (!this.sizeStats.isEstimateReliable(this) && calculatedTotal < this.sizeStats.averageRatio)
                            {
                                calculatedTotal = 0;
                            }
                        } else
                        {
                            this.sizeStats.complete = this.sizeStats.isEstimateReliable(this);
                            if (!this.sizeStats.complete)
                            {
                                calculatedTotal = 0.0;
                            }
                        }
                    }

                    // A positive total becomes the new estimate and starts a new interval.
                    if (calculatedTotal > 0.0)
                    {
                        this.sizeStats.averageRatio = calculatedTotal;
                        this.sizeStats.totalSize = System.currentTimeMillis();
                        this.sizeStats.complete = true;
                    }
                }
                // release the lock and update the segment size
                this.sizeStats.lock.release();
            }

            // pull the estimate halfway back when it strays too far from the current expected size
            double currentDiscrepency = this.sizeStats.averageRatio / this.expectedSize;
            // Example: an estimate of 300 against expectedSize 100 gives a ratio of 3, so the
            // estimate moves to 200. The damped value stays in averageRatio for the next call.
            if (currentDiscrepency > 1.5 || currentDiscrepency < 0.6)
            {
                this.sizeStats.averageRatio = this.sizeStats.averageRatio - (this.sizeStats.averageRatio - this.expectedSize) / 2.0;
            }
            newEstimatedDuration = this.sizeStats.averageRatio;
        }

        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
        {
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "update expected size setting cur: " + this.expectedSize + " to new: " + newEstimatedDuration);
        }

        // The result never drops below the bytes already counted; it becomes 102% of them, so 50
        // gives 51.
        if (newEstimatedDuration < currentSize.get())
        {
            newEstimatedDuration = (currentSize.get() * 1.02d);
        }

        this.expectedSize = newEstimatedDuration;
    }

    /**
     * Returns the asset folder. The first call appends a trailing '/' to filePath itself, so later
     * readers of the field also see the slash; null or empty is returned unchanged.
     */
    @Override
    public String getBaseUrl2() {

        if (TextUtils.isEmpty(filePath) == false && filePath.endsWith("/") == false) {
            filePath += "/";
        }
        return filePath;
    }

    /**
     * selectionArgs is not passed on, so where must not contain '?' placeholders.
     */
    @Override
    public SegmentQuery queryOne(Context context, String where, String[] selectionArgs)
    {
        if(context == null)
        {
            throw new IllegalArgumentException("Invalid Context");
        }

        SegmentQueryResult result = new SegmentQueryResult(this, context, label, where, null);
        return result;
    }

    @Override
    public void markComplete()
    {
        // Clearing the segment error count (activeCount) is all that marks completion here.
        this.state2.activeCount.set(0);
    }

    /**
     * Reports flags, the value toContentValues stores as subContentType, with 4 refined by
     * downloadedBytes.
     */
    @Override
    public int getStatusCode()
    {
        int status = flags;
        // status 4 reports as 7 once bytes were downloaded, else as 6
        if (status == 4)
        {
            if (downloadedBytes > 0) {
                return 7;
            }
            status = 6;
        }
        return status;
    }

    /**
     * Overwrites the non-raw total that computeProgress divides by.
     */
    @Override
    public void setSegmentCount(int count)
    {
        this.state2.segmentCount = count;
    }

    /**
     * Selects non-raw rows except fastplay-only (2) ones, paged 1000 at a time by
     * SegmentQueryResult.
     */
    @Override
    public SegmentQuery queryAll(Context context) {

        return queryOne(context, "isRaw=0 AND fastplay!=2", null);
    }

    /**
     * Returns the completed segment count; the context is only checked for null.
     */
    @Override
    public int countSegments(Context context) {

        if (context == null)
        {
            throw new IllegalArgumentException("Invalid Context");
        }
        return getDownloadedCount(context.getContentResolver());
    }

    /**
     * Build a query for the segments matching the given key and value.
     *
     * @param context the context
     * @param key the column to query
     * @param value the value to bind to the column
     * @return A query data object
     */
    @Override
    public SegmentQuery queryByKey(Context context, String key, String value)
    {
        // key is bound as a fileType value and value as a fileSubtype value; neither is used as a
        // column name. ("2", "0/audio-en") selects fileType=2 AND fileSubtype=0/audio-en.
        if(context == null)
        {
            throw new IllegalArgumentException("Invalid Context");
        }

        SegmentQueryResult result = new SegmentQueryResult(this, context, label, buildSelection(key, value), buildPathParts(key, value));
        return result;
    }
	public byte[] dataBytes = null;
	/**
	 * Rate given by listSegments. appendSegments treats it as the rate that already has rows for
	 * video and text.
	 */
	public long bitRate = 0L;
	/**
	 * Rate that appendSegments treats as already stored for audio.
	 */
	public long mAudioBitRate = 0L;
	/**
	 * Target duration from the last listSegments request.
	 */
	public long targetDurationSeconds = 0L;
	public long lastValue = -1L;

	/**
	 * Parses a playlist into in-memory VirtuosoFileSegment objects without inserting rows,
	 * dropping raw entries. The non-raw and video counts are still added to state2, so progress
	 * weights include them.
	 */
	@Override
	public List<ISegment> listSegments(SegmentFilter filter, int bitrate, String audioCodecs) 
	{
		bitRate = bitrate;
		hlsCodecs = audioCodecs;

		// Add the fragments in the current stream to the database.
		ManifestRequest fragReq = (ManifestRequest)filter;
		
		targetDurationSeconds = fragReq.getTargetDuration();
		String baseUrl = "";
		
		URL requestUrl = fragReq.url;
		if(requestUrl != null)
		{
			baseUrl = requestUrl.toString();
			// The base is the URL up to its last '/', as in downloadSegment.
			baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf("/"));
		}
		
		manifest = fragReq.getManifest();
		List<FragDescriptor> l = parseManifest(fragReq, baseUrl,-1);
		List<ISegment> segments = new ArrayList<ISegment>();
		int added = 0;
		int addedVideo = 0;
		
		for(int j=0; j < l.size(); j++)
		{
			FragDescriptor fd = l.get(j);
			// Raw descriptors are not returned as segments
			if(!fd.isRaw)
			{
				segments.add(new VirtuosoFileSegment(fd, this));
				added++;
				if(fd.fileType == 2)
					addedVideo++;
			}			
		}
		
		state2.segmentCount += added;
		state2.videoSegmentCount += addedVideo;

		if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
			CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "AssetUuid" + uuid.toString() + " addSegmentDescriptors: Added total frags " + added + " of which video are " + addedVideo, new Object[0]);
		
		return segments;
	}
	
	/**
	 * Only unsupported protection makes the asset not ready here; licenses are not consulted.
	 */
	@Override
	public boolean isReady()
	{
		return !unsupportedProtection;
	}

	/**
	 * Builds HSS fastplay entries. Sources are grouped by content type, each source contributes
	 * its highest and lowest bitrate streams, and collectFragments turns the first noOfSegments
	 * fragments into updates at the current rate and inserts at the others. Updates must match
	 * existing rows one to one, and inserts are stored without changing totals. Every exception in
	 * the body, including the AssetCreationFailedException raised here, is caught and logged at
	 * INFO, so the method returns normally.
	 */
	@Override
	public void appendSegments(SegmentRequest request, int level, int maxLevel, int noOfSegments, boolean autoMerge, SegmentCallback callback) throws AssetCreationFailedException
	{
		List<ManifestSource> sources = request.manifest.sources;
		List<ManifestSource> videoManifestSources = new LinkedList<ManifestSource>();
		List<List<StreamInfo>> videoStreams = new LinkedList<List<StreamInfo>>();
		List<ManifestSource> audioManifestSources = new LinkedList<ManifestSource>();
		List<List<StreamInfo>> audioStreams = new LinkedList<List<StreamInfo>>();
		List<ManifestSource> subManifestSources = new LinkedList<ManifestSource>();
		List<List<StreamInfo>> subStreams = new LinkedList<List<StreamInfo>>();
		try
		{
			for(ManifestSource m: sources)
			{
				
				// Sources of any other content type are ignored.
				if(m.contentType.equals("text"))
				{
					subManifestSources.add(m);
					subStreams.add(pickBitrateExtremes(m.streams));
				}
				else if(m.contentType.equals("video"))
				{
					videoManifestSources.add(m);
					videoStreams.add(pickBitrateExtremes(m.streams));
				}
				else if(m.contentType.equals("audio"))
				{
					audioManifestSources.add(m);
					audioStreams.add(pickBitrateExtremes(m.streams));
				}
			}
			
			List<FragDescriptor> updates = new ArrayList<FragDescriptor>();
			List<FragDescriptor> inserts = new ArrayList<FragDescriptor>();
			// Video and text use bitRate, and audio uses mAudioBitRate, as the rate that already
			// has rows.
			collectFragments(videoManifestSources,videoStreams,bitRate,updates,inserts,noOfSegments);
			collectFragments(audioManifestSources,audioStreams,mAudioBitRate,updates,inserts,noOfSegments);
			collectFragments(subManifestSources,subStreams,bitRate,updates,inserts,noOfSegments);
			if(updateFastplayFlags(updates) != updates.size())
			{
				throw new AssetCreationFailedException(uuid, "Could not update fastplay assets on asset");
			}
			if(addSegmentDescriptors(inserts,false, callback) != inserts.size())
			{
				throw new AssetCreationFailedException(uuid, "Could not add fastplay fragments to asset");
			}			
		}
		catch(Exception e)
		{
			if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
			{
				CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "Caught exception populating manifest.  Most likely this manifest is invalid.", new Object[]{e});
			}			
		}
	}
	
	// Returns the highest and the lowest bitrate stream, in that order
	public final List<StreamInfo> pickBitrateExtremes(List<StreamInfo>s)
	{
		// Ties keep the earlier stream. A single stream is returned twice, and an empty list gives
		// two nulls.
		StreamInfo maxStr = null;
		StreamInfo minStr = null;
		for(StreamInfo str: s)
		{
			if(maxStr == null || str.bitrate> maxStr.bitrate)
			{
				maxStr = str;			}
			if(minStr == null || str.bitrate < minStr.bitrate)
			{
				minStr = str;
			}
		}

		List<StreamInfo> selectedStreams = new LinkedList<StreamInfo>();
		selectedStreams.add(maxStr);
		selectedStreams.add(minStr);
		return selectedStreams;
	}
	
	
	@Override
	public int getSegmentIndex() {
		// Returns failedCount, the completed-video counter, not a per-segment index.
		return state2.failedCount.get();
	}
	
	/**
	 * Clears the failed flag and, for video (type 2), adds one to failedCount before saving. The
	 * boolean returned is whatever segment.update reports.
	 */
	@Override
	public boolean releaseSegment(Context context, FileSegment segment) 
	{
		if(segment.hasFailed())
		{
			segment.setFailed(false);
			if( segment.getType() == 2)
			{
				state2.failedCount.getAndIncrement();
			}
		}
				
		return segment.update(context, false);
	}
	
	
	/**
	 * Builds the row for a new descriptor on top of buildAssetValues. Non-raw rows therefore start
	 * queued (pending 1, errorType 1), while raw rows get pending 0.
	 */
	public final ContentValues toContentValues(FragDescriptor fragDescriptor, Context context)
	{
		ContentValues cv = buildAssetValues(fragDescriptor.url);
		cv.put("duration", fragDescriptor.duration);
	
		cv.put("enc_fragment", (fragDescriptor.encrypted?1:0));
		cv.put("enc_data", fragDescriptor.encData);
		cv.put("enc_method", fragDescriptor.encMethod);
		cv.put("isRaw", ((fragDescriptor.isRaw)?1:0));
		cv.put("rawTag", fragDescriptor.rawTag);
		cv.put("rawData", fragDescriptor.rawData);
		cv.put("fileType", fragDescriptor.fileType);
		cv.put("fileSubtype", fragDescriptor.fileSubtype);
		cv.put("rawAttribs", fragDescriptor.rawAttribs);
		// License entries (fileType 7) are detached from the raw tree with rawParent -1.
		if(fragDescriptor.fileType == 7)
			cv.put("rawParent", -1);
		else
			cv.put("rawParent", fragDescriptor.rawParent);
		cv.put("rawId", fragDescriptor.rawId);
		// containsAd is always stored as 0 here; for fileType 7 the descriptor's flag only chooses
		// errorType.
		cv.put("containsAd", 0);
		if(fragDescriptor.isRaw)
			cv.put("pending", 0);
		if(fragDescriptor.fileType == 7)
		{
			// A license entry with containsAd true is stored as finished, with errorType 10 and
			// both times. Otherwise the descriptor's rawParent value becomes its errorType, while
			// the rawParent column itself holds -1.
			if(fragDescriptor.containsAd)
			{		
				cv.put("errorType", 10);
				cv.put("creationTime", System.currentTimeMillis()/1000);
				cv.put("completeTime", System.currentTimeMillis()/1000);
				
			}	
			else
			{
				cv.put("errorType", fragDescriptor.rawParent);	
			}
		}
		
		cv.put("fastplay", fragDescriptor.fastplay);
		cv.put("fpBitRate", fragDescriptor.fpBitRate);
		// A size estimate is written only for fastplay entries with a positive expectedSize, so -1
		// never replaces the default.
		if((fragDescriptor.fastplay != 0) && ( fragDescriptor.expectedSize > 0))
		{
			cv.put("expectedSize", fragDescriptor.expectedSize);
		}
		// segIndx orders every paged query. addSegment's per-type counter sits in retryCount and
		// is not written here.
		cv.put("segIndx", fragDescriptor.segmentIndex);		
		
		return cv;
	}	

	/**
	 * Counts rows of this asset that match where; any failure, including a null cursor, returns 0.
	 */
	@Override
	public int getFragmentCount(Context context, String where, String[] args)
	{
		if(context == null)
			throw new IllegalArgumentException("Invalid Context");
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = null;
		int count = 0;
		try
		{
			cursor = resolver.query(Uri.parse(ContentUris2.getBaseUri(label) + "/parent/" + uuid), null, where, args, null);
			count = cursor.getCount();
		}
		catch(Exception e)
		{
			if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
			{
				CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "problem retrieving fragments for [" + uuid + "]", new Object[]{e});
			}
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return count;
	}

	// Default values for a new fragment row of this asset
	public final ContentValues buildAssetValues(String url)
	{
		// Defaults for a new row: no completion time, size 0 of unknown, and errorType 1 with
		// pending 1, which is the combination refreshCursor selects for download.
		ContentValues cv = new ContentValues();
		cv.put("assetUrl", url);
		Integer unset = -1;
		cv.put("completeTime", unset);
		cv.put("currentSize", 0);
		cv.put("expectedSize", unset);
		Integer one = 1;
		cv.put("errorType", one);
		cv.put("pending", one);
		cv.put("parentUuid", uuid);
		return cv;
	}

	/**
	 * Same filter as queryAll, collected eagerly into a list through querySegments.
	 */
	@Override
	public List<ISegment> getSegmentList(Context context)
	{
		return querySegments(context, "isRaw=0 AND fastplay!=2", null);
	}
	public long fileSize = 0L;

	/**
	 * Mutable counter that can be shared with callbacks.
	 */
	public static final class IntWrapper {
		/**
		 * A field rather than a local, because the anonymous key listener in isComplete can only
		 * capture effectively final locals.
		 */
		public int count = 0;

		private IntWrapper() {}

		/**
		 * Returns the value before the increment.
		 */
		public static int getAndIncrement(IntWrapper wrapper) {
			return wrapper.count++;
		}
	}

	/**
	 * Fetches missing licenses for each fileType 7 row, one at a time, and returns true only when
	 * all such rows end with errorType 10. Unprotected assets return false, and a cached success
	 * returns true without any query.
	 */
	@Override
	public boolean isComplete(final Context ctx) {
		if (!isProtected) {
			return false;
		}
		if (hasAllLicenses) {
			return true;
		}
		boolean anyLicensed = false;
		boolean anyFailed = false;

		try
		{
			List<ISegment> fragments = loadSegments(ctx);
			final ArrayList<ISegment> parts = (ArrayList<ISegment>)fragments;
			int totalSegments = parts.size();
			final IntWrapper pendingCounter = new IntWrapper();
			final ILicenseManager lm = LicenseManager.getLicenseManagerForAsset(ctx, this);
			// Bit 0 of the license manager version gates every fetch; without it, rows are skipped
			// and the total cannot be reached.
			boolean mayContainKeys = (lm.getVersion() & 1) > 0;
			
			// now lets gather keys
			Iterator<ISegment> piter = parts.iterator();
			while(piter.hasNext())
			{
				final FileSegment segment = (FileSegment) piter.next();
				// Rows already licensed count toward the total without a fetch.
				if (segment.getErrorType() == 10)
				{
					pendingCounter.count++;
					continue;
				}
				// Only rows with errorType 1 are fetched. Rows with any other code are skipped and
				// keep the result false.
				if (segment.getErrorType() != 1)
					continue;
				String scheme = segment.getRawData();
				// rawData must name the SCHEME_UUID scheme, ignoring case.
				if (TextUtils.isEmpty(scheme) || !scheme.equalsIgnoreCase(UUIDS.SCHEME_UUID.toString()) || !mayContainKeys)
					continue;

				// The latch makes each fetch synchronous: this thread waits until the listener or
				// a catch block counts it down.
				final CountDownLatch latch = new CountDownLatch(1);
				KeyFetcher fetcher = null;
				
				try {
					fetcher = new KeyFetcher(CommonUtil.appContext, UUIDS.SCHEME_UUID, lm, new KeyFetcher.KeyFetchListener(){

						@Override
						public void onKeyResponse(String cacheId, byte[] key, Exception e, int error) {
							// Error 100 marks the protection unsupported. Any other error code is
							// saved as the row's errorType, so later passes skip that row.
							if (e != null )
							{
								if (error == 100) {
									unsupportedProtection = true;
								}
								else
								{
									segment.setErrorType(error);
									segment.save(ctx, false);
								}
								if (CnCLogger.Log.isEnabled(CommonUtil.CnCLogLevel.ERROR))
									CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "onKeyResponse: ", e);
							}
							else
							{
								if (CnCLogger.Log.isEnabled(CommonUtil.CnCLogLevel.DEBUG))
									CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "onKeyResponse: " + new String(key) + " for cacheid: " + cacheId);

								// Success marks the row licensed and counts it.
								segment.setErrorType(10);
								segment.save(ctx, false);
								IntWrapper.getAndIncrement(pendingCounter);
							}
							latch.countDown();
						}

						@Override
						public void onProvisioned() {
							if (CnCLogger.Log.isEnabled(CommonUtil.CnCLogLevel.DEBUG))
								CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "onProvisioned");
						}

					}, null);

					String keyUrl = segment.getKeyUrl();
					// An empty key URL fails the row. http or https URLs are fetched remotely;
					// anything else is treated as base64 init data and requested only when the
					// license manager has no key stored under it.
					if (TextUtils.isEmpty(keyUrl)) {
						throw new Exception("Unable to retrieve license without path");
					} else if (keyUrl.startsWith("http://") || keyUrl.startsWith("https://")) {
						fetcher.fetch(keyUrl, new e.e.c.a.a.a.a.b.j.a());
					} else if (lm.retrieveKey(CommonUtil.appContext, keyUrl) == null) {
						final String cacheId = keyUrl;
						// the cache id holds the base64 encoded init data
						fetcher.requestKeysFor(new IDrmInitData() {

							@Override
							public SchemeInitData getSchemeInitData(UUID schemeUuid) {
								// The cache id is decoded as video/mp4 scheme init data.
								return new SchemeInitData("video/mp4", Base64.decode(cacheId, Base64.NO_WRAP));
							}
							
						});
					} else {
						if (CnCLogger.Log.isEnabled(CommonUtil.CnCLogLevel.DEBUG))
							CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "key already set for cacheid: " + keyUrl);
						// A key that is already held counts as licensed without a request.
						segment.setErrorType(10);
						segment.save(ctx, false);
						pendingCounter.count++;
						latch.countDown();
					}
					
				} catch (UnsupportedDrmException e) {
					if (CnCLogger.Log.isEnabled(CommonUtil.CnCLogLevel.ERROR))
						CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "fetchLicenses : ", e);
					// Any failure to start the fetch marks the protection unsupported and releases
					// the latch, so the loop goes on.
					unsupportedProtection = true;
					latch.countDown();

				} catch (Exception e) {
					if (CnCLogger.Log.isEnabled(CommonUtil.CnCLogLevel.ERROR))
						CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "fetchLicenses : ", e);
					unsupportedProtection = true;
					latch.countDown();
				}
				try {
					// await has no timeout. The fetcher is released whatever the outcome.
					latch.await();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				} finally {
					if (fetcher != null)
						fetcher.release();
				}
				// The row's errorType after the callback decides which broadcast follows.
				if (segment.getErrorType() == 10)
				{
					anyLicensed = true;
				}
				else
				{
					anyFailed = true;
				}
			}
			// Example: 3 rows, 2 already at 10 and one fetched successfully, give 3 == 3 and true.
			hasAllLicenses = pendingCounter.count == totalSegments;
		}			
		catch(Exception e)
		{
			if (CnCLogger.Log.isEnabled(CommonUtil.CnCLogLevel.ERROR))
				CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "Problem checking Licenses.", e);
		}
		
		// Both broadcasts can go out in one call when some rows succeeded and others failed.
		if (anyLicensed)
			sendLicenseUpdate(ctx, true);
		if (anyFailed)
			sendLicenseUpdate(ctx, false);
		// make sure this is re-awakened for the more complicated keys
		DrmRefreshWorker.triggerReschedule(CommonUtil.appContext);

		return hasAllLicenses;
	}
	
	/**
	 * Returns hlsCodecs.
	 */
	@Override
	public String getManifestUrl()
	{
		return hlsCodecs;
	}

	/**
	 * Row values for removeSegment. They follow toContentValues, except that containsAd is 2,
	 * rawParent is kept even for fileType 7, and no segIndx or descriptor size is written. A
	 * matching stored row, when given, overrides sizes, file path, status, HTTP code, length and
	 * MIME type, so its downloaded state carries over.
	 */
	public final ContentValues buildSegmentValues(FragDescriptor descriptor, ExistingSegmentState existing) {
		ContentValues values = buildAssetValues(descriptor.url);
		values.put("duration", Long.valueOf(descriptor.duration));
		values.put("enc_fragment", Integer.valueOf(descriptor.encFragment ? 1 : 0));
		values.put("enc_data", descriptor.encData);
		values.put("enc_method", descriptor.encMethod);
		values.put("isRaw", Integer.valueOf(descriptor.isRaw ? 1 : 0));
		values.put("rawTag", descriptor.rawTag);
		values.put("rawData", descriptor.rawData);
		values.put("fileType", Integer.valueOf(descriptor.fileType));
		values.put("fileSubtype", descriptor.fileSubtype);
		values.put("rawAttribs", descriptor.rawAttribs);
		values.put("rawParent", Integer.valueOf(descriptor.rawParent));
		values.put("rawId", Integer.valueOf(descriptor.rawId));
		values.put("containsAd", Integer.valueOf(2));
		values.put("fastplay", Integer.valueOf(descriptor.fastplay));
		values.put("fpBitRate", Integer.valueOf(descriptor.fpBitRate));
		if (descriptor.isRaw) {
			values.put("pending", Integer.valueOf(0));
		}
		if (descriptor.fileType == 7 && descriptor.completed) {
			values.put("errorType", Integer.valueOf(10));
			values.put("creationTime", Long.valueOf(System.currentTimeMillis() / 1000L));
			values.put("completeTime", Long.valueOf(System.currentTimeMillis() / 1000L));
		}
		if (existing != null) {
			values.put("expectedSize", Double.valueOf(existing.expectedSize));
			values.put("currentSize", Double.valueOf(existing.currentSize));
			values.put("filePath", existing.filePath);
			values.put("errorType", Integer.valueOf(existing.errorType));
			values.put("httpStatusCode", Integer.valueOf(existing.httpStatusCode));
			values.put("contentLength", Double.valueOf(existing.contentLength));
			values.put("mimeType", existing.mimeType);
		}
		return values;
	}

	/**
	 * Writes the segment's full state: an update of its row when it has an id (>= 0), otherwise an
	 * insert. Any success adds it to segmentCount, and to videoSegmentCount for type 2, whether
	 * the row was new or updated.
	 */
	@Override
	public boolean matchesSegment(FileSegment frag, Context ctx)
	{
		frag.setParentUuid(uuid);
		int result = 0;
		// Non-request values go in first, then request values on top, and then the explicit fields
		// below replace any overlap.
		ContentValues values = frag.getValues(false);
		values.putAll(frag.getValues(true));
		values.put("parentUuid", frag.getParentUuid());
		values.put("duration", Long.valueOf(frag.getDuration()));
		values.put("enc_fragment", Boolean.valueOf(frag.isEncFragment()));
		values.put("enc_data", frag.getEncData());
		values.put("enc_method", frag.getEncMethod());
		values.put("isRaw", Boolean.valueOf(frag.isRaw()));
		values.put("rawTag", frag.getRawTag());
		values.put("rawData", frag.getRawData());
		values.put("rawAttribs", frag.getRawAttribs());
		values.put("rawId", Integer.valueOf(frag.getRawId()));
		values.put("rawParent", Integer.valueOf(frag.getRawParent()));
		
		ContentResolver cr = ctx.getContentResolver();
		try {
			if (frag.getId() >= 0) {
				Uri updateUri = ContentUris.withAppendedId(ContentUris2.baseUri(authority), frag.getId());
				result = cr.update(updateUri, values, null, null);
			} else {
				Uri insertUri = ContentUris2.baseUri(authority);
				result = cr.insert(insertUri, values) == null ? 0 : 1;
			}
		} catch (Exception e) {
			if (CnCLogger.Log.isEnabled(CommonUtil.CnCLogLevel.ERROR))
				CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "failed updating fragment", e);
		}
		
		if (result > 0) {
			state2.segmentCount++;
			if (frag.getType() == 2)
				state2.videoSegmentCount++;
		}
		
		return result > 0;
	}

	/**
	 * manual set of total segments since the len sometimes is not available up front and it is adjusted
	 * as downloading of parts occurs ( segments may be removed ). There is a separate parameter for number
	 * of video only segments.
	 */
	@Override
	public synchronized void setResolution(int segments, int videoSegments)
	{
		// Replaces both totals and empties the pending queue so it is rebuilt. The per-segment
		// weight cached in downloadRate is not recomputed here.
		if (CnCLogger.Log.isEnabled(CommonUtil.CnCLogLevel.DEBUG))
			CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Updating total segment counts in downloader for asset " + localId + " from " + state2.segmentCount + ", " + state2.videoSegmentCount + " to " + segments + ", " + videoSegments);
		SegmentedFileState current = state2;
		current.segmentCount = segments;
		current.videoSegmentCount = videoSegments;
		this.segments.clear();
	}

	@Override
	public void setManifestUrl(String url) 
	{
		// Stores the argument as the asset folder that getBaseUrl2 returns.
		filePath = url;
	}

	/**
	 * Returns every stored row of fileType 7, raw or not, through the paged querySegments.
	 */
	public List<ISegment> loadSegments(Context ctx)
	{
		if (TextUtils.isEmpty("7") && TextUtils.isEmpty(null)) {
			throw new IllegalArgumentException("Invalid types");
		}
		return querySegments(ctx, buildSelection("7", null), buildPathParts("7", null));
	}
	
	/**
	 * Returns the first matching row by ascending _id, or null when none match or the query fails.
	 */
	@Override
	public ISegment querySegment(Context ctx, String where, String[] selectionArgs)
	{
		ContentResolver ctl = ctx.getContentResolver();
		VirtuosoFileSegment result = null;
		Cursor c = null;
		
		try {
			c = ctl.query(Uri.parse(ContentUris2.baseUri(authority) + "/parent/" + uuid), null, where, selectionArgs, "_id ASC LIMIT 1");
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				result = new VirtuosoFileSegment(c, this);
			}
		} catch (Exception e) {
			if (CnCLogger.Log.isEnabled(CommonUtil.CnCLogLevel.ERROR))
				CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "problem retrieving fragments for [" + uuid + "]", e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return result;
	}

	@Override
	public void readFromParcel(Parcel source) {
		// Reads in the order writeToParcel wrote. cachedData comes as a length followed by the
		// bytes, and manifest stays empty until getBaseUrl decompresses it.
		super.readFromParcel(source);
		// must be same order as the writer
		filePath = readOptionalString(source);
		state2.segmentCount = source.readInt();
		state2.videoSegmentCount = source.readInt();
		state2.completedCount.set(source.readInt());
		state2.failedCount.set(source.readInt());
		bitrate = source.readLong();
		audioBitrate = source.readLong();
		int datalen = source.readInt();
		cachedData = new byte[datalen];
		source.readByteArray(cachedData);
		targetDuration = source.readLong();
		active = source.readInt() == 1;
		hlsVersion = readOptionalString(source);
		playlistType = readOptionalString(source);
		hlsCodecs = readOptionalString(source);
		width = source.readInt();
		height = source.readInt();
		isProtected = source.readInt() == 1;
		unsupportedProtection = source.readInt() == 1;
		hasAllLicenses = source.readInt() == 1;
		protectionUuid = readOptionalString(source);
		durationSeconds = source.readLong();
		state2.activeCount.set(source.readInt());
		// the progress is stored as the raw bits of the double
		CommonUtil.AtomicDouble progress = state2.progress;
		long progressBits = source.readLong();
		progress.value.set(progressBits);
	}
	/**
	 * Upper bound from setBitrateRange.
	 */
	public long maxBitrate = 0L;
	public boolean protectionFlag;

	/**
	 * Turns a DASH source into rows. It estimates a size from representation bandwidths, builds a
	 * raw tree (root, period, adaptation set, representation, template, optional init node,
	 * segment-list entries) and adds downloadable init, media and license entries. Entries are
	 * flushed in batches through addSegments, and listener.notifyReady fires once enough is stored
	 * or at the end. DRM found on the way starts license work.
	 */
	@Override
	public void addSegment(SegmentSource segSrc, int audioRate, int videoRate, String strIdBase, IEngVSegmentedFile.ParseListener listener) throws AssetCreationFailedException {

		expectedSize = 0;

		long mpdTargetDuration = segSrc.targetDuration;
		long summedDuration = 0;

		List<FragDescriptor> raws = new ArrayList<FragDescriptor>();
		List<FragDescriptor> videoTargets = new ArrayList<FragDescriptor>();
		List<FragDescriptor> otherTargets = new ArrayList<FragDescriptor>();

		// Calculate summed duration here
		for (Period p : segSrc.periods) {
			// Example: periods of 300,000 and 200,000 ms with no target give 500,000, which
			// becomes 500 s below.
			long periodDuration = p.duration;
			summedDuration += periodDuration;
		}

		// Prefer the stated target duration; the summed duration is used only when no target is given
		long duration = (summedDuration < mpdTargetDuration || (summedDuration > mpdTargetDuration && mpdTargetDuration > 0)) ? mpdTargetDuration : summedDuration;

		// Calculate the expected size from the representation bandwidths
		duration = duration / 1000;

		expectedSize = 0;
		for (Period p : segSrc.periods) {
			long periodDuration = p.duration;
			// Period length in seconds, or the overall duration when the period gives none.
			long len = (periodDuration != 0) ? periodDuration / 1000 : duration;
			List<AdaptationSet> adaptationSets = p.adaptationSets;

			for (AdaptationSet as : adaptationSets) {
				List<Representation> reps = as.representations;
				// Example for a 500 s period: a 2,000,000 bps video representation adds
				// 250,000*500 = 125,000,000; a 128,000 bps audio one adds 16,000*500*2 =
				// 16,000,000; each text representation adds 512*500 = 256,000. Every
				// representation is counted, not only the one later played.
				switch (as.type) {
					case 3:
						for (Representation rep : reps)
							expectedSize += (double) ((rep.bandwidth / 8) * len * 2);
						break;
					case 2:
						for (Representation rep : reps)
							expectedSize += (double) ((rep.bandwidth / 8) * len);
						break;
					case 5:
						for (Representation rep : reps)
							expectedSize += (double) (len * 512);
						break;
				}
			}
		}
		// durationSeconds is fixed here; the later additions to duration only feed the debug log.
		durationSeconds = duration;

		FragDescriptor frag = new FragDescriptor();
		// The root raw node has rawId 0 and carries the source's own attributes.
		frag.isRaw = true;
		frag.encrypted = false;
		frag.rawAttribs = segSrc.attributes;
		frag.rawData = segSrc.getRawData();
		frag.encData = segSrc.encData;
		frag.rawTag = segSrc.tag;
		frag.rawId = 0;
		raws.add(frag);
		
		long maxAudioBitrate = 0;
		long maxVideoBitrate = 0;
		int audioIndex = 0;
		int videoIndex = 0;
		int otherIndex = 0;
		int textIndex = 0;
		boolean hasDrm = false;
		int totalPendingAssets = 0;
		boolean notifiedReady = false;
		List<String> segs = null;
		// pCount is the number of descriptors already flushed. Because addSegments clears raws,
		// rawId = raws.size() + pCount keeps ids rising across flushes.
		int pCount = 0;
		int periodIndex = 0;

		for (Period p : segSrc.periods) {
			frag = new FragDescriptor();
			frag.isRaw = true;
			frag.encrypted = false;
			frag.rawAttribs = p.attributes;
			frag.rawData = p.getRawData();
			frag.encData = p.encData;
			frag.rawTag = p.tag;
			frag.rawId = raws.size() + pCount;
			// Period nodes hang under the root.
			frag.rawParent = 0;
			raws.add(frag);
			int periodId = frag.rawId;
			duration += p.duration;
			List<AdaptationSet> adaptationSets = p.adaptationSets;
			// Locations: video stays directly under the period index, and other types get a type
			// folder plus the language; period 0 audio in en gives "0/audio-en". The marker
			// appended next is where buildSegmentPath splits off the template subfolder.
			String baseLoc = periodIndex + "";
			for (AdaptationSet as : adaptationSets) {
				boolean asHasWVx1 = as.hasDrm();
				boolean asIsProtected = as.isWidevineProtected();
				String asKey = as.getPssh();
				String sublocation = baseLoc;
				if (as.type != 2) {
					sublocation = sublocation + "/" + ((as.type == 3) ? "audio" : ((as.type == 5) ? "text" : "unknown"))  + (TextUtils.isEmpty(as.lang) ? "" : "-" + as.lang);
				}
				String loc = sublocation + "TEMPLATED_CNC_SUBFOLDER";
				List<Representation> reps = as.representations;
				frag = new FragDescriptor();
				frag.isRaw = true;
				frag.encrypted = false;
				frag.rawAttribs = as.attributes;
				frag.rawData = as.getRawData();
				frag.encData = as.encData;
				frag.rawTag = as.tag;
				frag.rawId = raws.size() + pCount;
				frag.rawParent = periodId;
				if (!TextUtils.isEmpty(loc)) {
					// The adaptation set node keeps its location in url.
					frag.url = loc;
				}

				raws.add(frag);
				int adaptatationId = frag.rawId;
				for (Representation rep : reps) {
					// The maximum bitrates are only used in the debug log.
					if ((as.type == 2 && maxVideoBitrate < rep.bandwidth)) {
						maxVideoBitrate = rep.bandwidth;
					} else if (as.type == 3) {
						if (maxAudioBitrate < rep.bandwidth) {
							maxAudioBitrate = rep.bandwidth;
						}
					}
					frag = new FragDescriptor();
					frag.isRaw = true;
					frag.encrypted = false;
					frag.rawAttribs = rep.attributes;
					frag.rawData = rep.getRawData();
					frag.encData = rep.encData;
					frag.rawTag = rep.tag;
					frag.rawId = raws.size() + pCount;
					frag.rawParent = adaptatationId;
					raws.add(frag);
					// Width and bandwidth are copied into the template before URLs are built from
					// it.
					rep.template.width = rep.width;
					rep.template.bandwidth = rep.bandwidth;
					int repId = frag.rawId;

					// Create intermediate templated url data
					frag = new FragDescriptor();
					frag.isRaw = true;
					frag.encrypted = false;
					frag.rawAttribs = rep.template.attributes;
					// Template node: rawData is the template URL, and media entries (and the init
					// node) point at it as parent.
					frag.rawData = rep.template.buildUrl(true, null);
					frag.encData = rep.template.encData;
					frag.rawTag = rep.template.tag;
					frag.rawId = raws.size() + pCount;
					frag.rawParent = repId;
					int templateId = frag.rawId;
					raws.add(frag);
					int initNodeId = -1;

					// Handle possible initialise segment
					InitSegment is = rep.template.initSegment;

					if (is != null) {
						frag = new FragDescriptor();
						frag.isRaw = true;
						frag.encrypted = false;
						frag.rawAttribs = is.attributes;
						frag.rawData = is.buildUrl(true, null);
						frag.encData = is.encData;
						frag.rawTag = is.tag;
						frag.rawId = raws.size() + pCount;
						frag.rawParent = templateId;
						raws.add(frag);
						initNodeId = frag.rawId;
					}

					String url = rep.template.getInitUrl();

					// Check drm setting - either here or in the parent adaptation set
					if (asIsProtected || rep.isWidevineProtected()) {
						isProtected = true;
						protectionUuid = UUIDS.WIDEVINE.toString();
						if (CnCLogger.Log.isEnabled(CommonUtil.CnCLogLevel.VERBOSE)) {
							CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "Content is widevine protected AS level: " + asIsProtected, new Object[0]);
							CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "init url : " + url, new Object[0]);
						}

						String drmUrl;
						if (is != null && TextUtils.isEmpty( url)) {
							// no initialization url, so use the source url of the initialisation segment
							drmUrl = is.getSourceUrl();

							if (CnCLogger.Log.isEnabled(CommonUtil.CnCLogLevel.VERBOSE)) {
								CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "Should use : " + drmUrl, new Object[0]);
							}
						} else {
							drmUrl = url;
						}

						ILicenseManager lm = LicenseManager.getLicenseManagerForAsset(CommonUtil.appContext, this);
						if (!TextUtils.isEmpty( drmUrl) && (lm.getVersion() & 1)>0) {
							frag = new FragDescriptor();
							frag.isRaw = true;
							frag.fileType = 7;
							frag.source = drmUrl;
							frag.containsAd = false;
							frag.rawId = -1;
							frag.rawData = UUIDS.WIDEVINE.toString();
							frag.retryCount = otherIndex;
							otherTargets.add(frag);
							otherIndex++;

							hasDrm = true;
						}
					} else {
						// DRM of another kind marks the asset unsupported and queues a license
						// entry without a source.
						if (asHasWVx1 || rep.hasDrm()) {
							if (CnCLogger.Log.isEnabled(CommonUtil.CnCLogLevel.WARN)) {
								CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "Content uses unsupported protection 1 drm_supported:" + true, new Object[0]);
							}

							isProtected = true;
							unsupportedProtection = true;
							frag = new FragDescriptor();
							frag.isRaw = true;
							frag.fileType = 7;
							frag.containsAd = false;
							frag.rawId = -1;
							frag.retryCount = otherIndex;
							otherTargets.add(frag);
							otherIndex++;
						}
					}


					// Init segment: fileType 6, with the local location (plus the relative
					// template folder when templated) in url and the remote URL in source. It
					// hangs under the init node when one exists.
					if (!TextUtils.isEmpty( url)) {
						if (CnCLogger.Log.isEnabled(CommonUtil.CnCLogLevel.VERBOSE)) {
							CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "Got Initialization URL: " + url, new Object[0]);
						}

						frag = new FragDescriptor();
						frag.fileType = 6;
						if (rep.template.isTemplated()) {
							if (CnCLogger.Log.isEnabled(CommonUtil.CnCLogLevel.VERBOSE)) {
								CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "isTemplated", new Object[0]);
							}
							frag.url = loc + relativeSubfolder(rep.template.getTemplate(), url);
						} else {
							frag.url = loc;
						}

						frag.isRaw = false;
						frag.encrypted = false;
						frag.source = url;
						if (initNodeId>-1) {
							frag.rawParent = initNodeId;
						}

						frag.retryCount = otherIndex;
						otherIndex++;
						otherTargets.add(frag);

					}

					// Media URLs for this period; without a segment list, every URL becomes one
					// entry.
					segs = rep.template.getSegmentUrls(p.getIndex());

					if (!rep.template.hasSegmentList()) {
						for (String seg : segs) {
							if (CnCLogger.Log.isEnabled(CommonUtil.CnCLogLevel.VERBOSE)) {
								CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "Got Segment URL: " + seg, new Object[0]);
							}
							frag = new FragDescriptor();
							frag.fileType = as.type;
							if (rep.template.isTemplated()) {
								if (CnCLogger.Log.isEnabled(CommonUtil.CnCLogLevel.VERBOSE)) {
									CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "isTemplated", new Object[0]);
								}
								frag.url= loc + relativeSubfolder(rep.template.getTemplate(), seg);
							} else {
								frag.url = loc;
							}
							frag.isRaw = false;
							frag.encrypted = false;
							frag.source = seg;
							frag.rawParent = templateId;
							// Each type has its own running index in retryCount. Video goes to
							// videoTargets and all other types to otherTargets.
							if (as.type == 2) {
								frag.retryCount = videoIndex;
								videoIndex++;
								videoTargets.add(frag);
							} else if (as.type == 3) {
								frag.retryCount = audioIndex;
								audioIndex++;
								otherTargets.add(frag);
							} else if (as.type == 5) {
								frag.retryCount = textIndex;
								textIndex++;
								otherTargets.add(frag);
							} else {
								frag.retryCount = otherIndex;
								otherIndex++;
								otherTargets.add(frag);
							}
						}
					} else {
						// Segment list: get a segment descriptor from each entry
						int sl = segs.size();
						Segment timeline = null;

						List<String> subFiles = new ArrayList<String>();
						// Segment list: every entry gets a raw node, but a source URL that repeats
						// gets no second download entry.
						for (int i=0; i<sl; i++) {
							timeline = rep.template.getSegmentAt(i);
							String source = timeline.getUrl();
							frag = new FragDescriptor();
							frag.isRaw = true;
							frag.encrypted = false;
							frag.rawAttribs = timeline.attributes;
							frag.rawData = source;
							frag.encData = timeline.encData;
							frag.rawTag = timeline.tag;
							frag.rawId = raws.size() + pCount;
							frag.rawParent = templateId;
							if (!subFiles.contains(source)) {
								subFiles.add(source);

								if (CnCLogger.Log.isEnabled(CommonUtil.CnCLogLevel.VERBOSE)) {
									CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "Adding Segment URL: " + source, new Object[0]);
								}
								FragDescriptor segFrag = new FragDescriptor();
								segFrag.fileType = as.type;
								segFrag.url= loc + relativeSubfolder(rep.template.getTemplate(), source);

								segFrag.isRaw = false;
								segFrag.encrypted = false;
								segFrag.source = source;
								segFrag.rawParent = templateId;
								if (as.type == 2) {
									segFrag.retryCount = videoIndex;
									videoIndex++;
									videoTargets.add(segFrag);
								} else if (as.type == 3) {
									segFrag.retryCount = audioIndex;
									audioIndex++;
									otherTargets.add(segFrag);
								}else if (as.type == 5) {
									segFrag.retryCount = textIndex;
									textIndex++;
									otherTargets.add(segFrag);
								} else {
									segFrag.retryCount = otherIndex;
									otherIndex++;
									otherTargets.add(segFrag);
								}
							}

							raws.add(frag);
						}
					}

					// A representation pssh adds a license entry when the representation or its
					// set is protected.
					String pssh = rep.getPssh();
					if (!TextUtils.isEmpty( pssh)) {
						// check widevine protected
						if ((asIsProtected || rep.isWidevineProtected())) {
							if (CnCLogger.Log.isEnabled(CommonUtil.CnCLogLevel.VERBOSE)) {
								CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "Representation set pssh: " + pssh, new Object[0]);
							}
							ILicenseManager lm = LicenseManager.getLicenseManagerForAsset(CommonUtil.appContext, this);
							isProtected = true;
							protectionUuid = UUIDS.WIDEVINE.toString();
							if ((lm.getVersion() & 1)>0) {
								frag = new FragDescriptor();
								frag.isRaw = true;
								frag.fileType = 7;
								frag.source = pssh;
								frag.containsAd = false;
								frag.rawId = -1;
								frag.rawData = UUIDS.WIDEVINE.toString();
								frag.retryCount = otherIndex;
								otherTargets.add(frag);
								hasDrm = true;
								otherIndex++;
							}
						}
					}

					// hand over pending descriptors in batches once the lists grow large
					int rawCount = raws.size();
					int totalAssets = (videoTargets.size() + rawCount);
					totalAssets += otherTargets.size();
					// Flushes mid-representation once more than 1000 descriptors wait and at least
					// 8 are downloadable. notifyReady fires once more than 10 rows have been
					// stored.
					if (totalAssets>1000 && (videoTargets.size() + otherTargets.size()>=8)) {
						totalPendingAssets += videoTargets.size() + otherTargets.size();
						int added = addSegments(raws, videoTargets, otherTargets, listener);
						pCount += added;

						if (!notifiedReady && pCount>10) {
							listener.notifyReady();
							notifiedReady = true;
						}
					}
				}
				// The adaptation set's pssh is added after all its representations.
				if (asIsProtected && !TextUtils.isEmpty( asKey)) {
					if (CnCLogger.Log.isEnabled(CommonUtil.CnCLogLevel.VERBOSE)) {
						CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "Adaptation set pssh: " + asKey, new Object[0]);
					}
					ILicenseManager lm = LicenseManager.getLicenseManagerForAsset(CommonUtil.appContext, this);
					isProtected = true;
					protectionUuid = UUIDS.WIDEVINE.toString();
					if ((lm.getVersion() & 1)>0) {
						frag = new FragDescriptor();
						frag.isRaw = true;
						frag.fileType = 7;
						frag.source = asKey;
						frag.containsAd = false;
						frag.rawId = -1;
						frag.rawData = UUIDS.WIDEVINE.toString();
						frag.retryCount = otherIndex;
						otherTargets.add(frag);
						hasDrm = true;
						otherIndex++;
					}
				}
				// Every adaptation set ends with a flush. Ready needs at least 8 downloadable
				// entries queued so far and more than 10 rows stored.
				int videoCount = videoTargets.size();
				totalPendingAssets += videoCount + otherTargets.size();
				int added = addSegments(raws, videoTargets, otherTargets, listener);
				pCount += added;
				if (!notifiedReady && totalPendingAssets>=8 && pCount>10) {
					listener.notifyReady();
					notifiedReady = true;
				}
			}
			periodIndex++;
		}

		// Final flush of anything left; notifyReady is called here if it was never called earlier.
		addSegments(raws, videoTargets, otherTargets, listener);
		if (!notifiedReady) {
			listener.notifyReady();
		}

		if (CnCLogger.Log.isEnabled(CommonUtil.CnCLogLevel.DEBUG)) {
			CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "MPD TargetDuration: " + mpdTargetDuration + " , SummedDuration: " + duration + expectedSize + " A/V bitrates: " + maxAudioBitrate + "/" +  maxVideoBitrate, new Object[0]);
		}

		// Clearing the cached per-segment weight makes computeProgress recompute it from the new
		// segmentCount.
		state2.downloadRate.set(0.0);

		if (hasDrm) {
			// Here the cellular setting, not the background-download setting used by
			// downloadSegment, decides whether licenses are fetched right away.
			if (CommonUtil.getConfig().settings.isCellularEnabled()) {
				if (!isReady(CommonUtil.appContext)) {
					setAttempts(19);
					setHidden(false);
					scheduleRefresh();
				}
			} else {
				DrmRefreshWorker.setAssetUuid(CommonUtil.appContext, uuid);
			}
		}
	}
	@Override
	public void setBitrateRange(int minimum, int maximum) {
		// The minimum is stored in bitrate and the maximum in maxBitrate.
		bitrate = minimum;
		maxBitrate = maximum;
	}
	@Override
	public String getContentType() {
		// Returns keyUrl, the first value given to setHeader.
		return keyUrl;
	}

	/**
	 * Hands this asset to the configured asset manager's updateAsset. It is called after segment
	 * rows are added or deleted, and when license fetching did not finish.
	 */
	public final void scheduleRefresh() {
		CommonUtil.getConfig().assetManager.updateAsset(this);
	}

    /**
     * MPEG-DASH content replace with local refs
     */
    @Override
    public void replaceSegments(SegmentSource data, SegmentSource cache, int fragsToCreate, int fragsRecreated, int cacheSize, boolean verifyCache, IEngVSegmentedFile.SegmentCallback callback) throws AssetCreationFailedException {
        // Builds a DASH fastplay copy. Representations equal to one in cache update existing rows
        // (fastplay 1, fpSegsAll), and new ones are inserted (fastplay 2, fpSegsNew), both bounded
        // by cacheSize. The manifest is then rewritten to local placeholder URLs and saved as
        // fastplay_manifest in the asset folder. An empty period list does nothing.
        if (data.periods == null || data.periods.isEmpty()) {
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.WARN))
            {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "MPD fastplay requested but no periods in manifest");
            }
            return;
        }

        ArrayList<FragDescriptor> fpSegsAll = new ArrayList<FragDescriptor>();
        ArrayList<FragDescriptor> fpSegsNew = new ArrayList<FragDescriptor>();

        boolean replaced = false;
        boolean recalcBounds = false;
        boolean promptDrmRefresh = false;
        int a = 0;
        for (Period p : data.periods) {
            // Cache periods are paired by position, so cache must have at least as many periods as
            // data.
            Period cacheP = cache.periods.get(a++);
            for (AdaptationSet as : p.adaptationSets) {
                AdaptationSet asCache = null;
                for (AdaptationSet cAS : cacheP.adaptationSets )
                {
                    // An adaptation set with no equal in the cache period leaves asCache null, so
                    // all its representations are treated as new.
                    if( cAS.equals(as))
                    {
                        asCache = cAS;
                        break;
                    }
                }

                boolean asProtected = as.hasDrm();
                boolean asWidevine = as.isEncrypted();
                String asPssh = as.getPssh();
                // overwrite locations
                String base = Integer.toString(a - 1);

                // 2 = video, 3 = audio, 5 = text
                if (as.contentType != 2) {
                    // Same folder layout as addSegment, but using the set's label rather than its
                    // language.
                    base += "/" + (as.contentType == 3 ? "audio" : (as.contentType == 5 ? "text" : "unknown")) +
                            (TextUtils.isEmpty(as.label) ? "" : ("-" + as.label));

                }
                base += "TEMPLATED_CNC_SUBFOLDER";
                for (Representation r : as.representations) {
                    Representation rCache = null;
                    if( asCache != null )
                    {
                        for( Representation rC : asCache.representations)
                        {
                            if( rC.equals(r))
                            {
                                rCache = rC;
                                break;
                            }
                        }
                    }
                    SegmentInfo info = r.segmentInfo;
                    // Index and duration are copied into the segment info before any URL is
                    // computed.
                    info.baseIndex = r.baseIndex;
                    info.duration = r.duration;

                    SegmentTemplate template = info.template;

                    String segInfoInit = info.getInitUrl();
                    // Protection handling on this branch only applies to new representations.
                    if (( asWidevine || r.isEncrypted() ) && rCache == null ) {

                        isProtected = true;
                        protectionUuid = UUIDS.WIDEVINE_UUID.toString();

                        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        {
                            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Content is widevine protected AS level: "+asWidevine);
                            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "init url : " + segInfoInit);
                        }
                        String initUrl = segInfoInit;
                        // When there is no init URL, the media template stands in as the license
                        // source.
                        if(template != null && TextUtils.isEmpty(initUrl))
                        {
                            initUrl = template.getMediaTemplate();
                            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                            {
                                CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Should use : " + initUrl);
                            }
                        }

                        ILicenseManager licenseManager = LicenseManager.getLicenseManagerForAsset(CommonUtil.appContext, this);
                        if( !TextUtils.isEmpty(initUrl) && (licenseManager.getVersion() & 1) > 0) {
                            promptDrmRefresh = true;
                            FragDescriptor fd = new FragDescriptor();
                            fd.isRaw = true;
                            fd.fileType = 7;
                            fd.url = initUrl;
                            fd.containsAd = false;
                            fd.rawId=-1;
                            fd.rawData = UUIDS.WIDEVINE_UUID.toString();
                            fd.fastplay =2;
                            fpSegsNew.add(fd);
                        }
                    }
                    else if (asProtected || r.hasDrm() && rCache == null)
                    {
                        // && binds tighter than ||, so DRM on the adaptation set reaches this
                        // branch even for a cached representation, while representation-level DRM
                        // needs the representation to be new.
                        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.WARN))
                        {
                            CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "Content uses unsupported protection 1 drm_supported:" + true);
                        }
                        isProtected = true;
                        unsupportedProtection = true;
                        FragDescriptor fd = new FragDescriptor();
                        fd.isRaw = true;
                        fd.fileType = 7;
                        fd.containsAd = false;
                        fd.rawId=-1;
                        fd.fastplay =2;
                        fpSegsNew.add(fd);
                    }

                    // Init segment: fileType 6, with the template subfolder in fileSubtype. Cached
                    // representations update their row; new ones get a fastplay-only insert.
                    if (!TextUtils.isEmpty(segInfoInit) ) {
                        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        {
                            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Got Initialization URL: " + segInfoInit);
                        }
                        String url = segInfoInit;
                        FragDescriptor fd = new FragDescriptor();
                        fd.fileType = 6;//init segment;
                        String subtype = base;
                        if(r.segmentInfo.isTemplated())
                        {
                            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                            {
                                CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "isTemplated");
                            }
                            subtype += relativeSubfolder(r.segmentInfo.getMediaTemplate(), segInfoInit);
                        }
                        fd.fileSubtype = subtype;
                        fd.isRaw = false;
                        fd.encrypted = false;
                        fd.url = url;
                        if( rCache == null )
                        {
                            fd.fastplay = 2;
                        }
                        else
                        {
                            fd.fastplay = 1;
                        }
                        // For non-templated info, the template switches to the init URL and drops
                        // its media template.
                        if(!r.segmentInfo.isTemplated() && template != null)
                        {
                            template.mediaTemplate = null;
                            template.initUrl = fd.url;
                        }
                        if( rCache != null )
                        {
                            fpSegsAll.add(fd);
                        }
                        else {
                            fpSegsNew.add(fd);
                        }
                    }

                    if(!r.segmentInfo.usesTimeline())
                    {
                        String mediaTemplate = r.segmentInfo.getMediaTemplate();
                        int count = 0;
                        // Numbered segments run from the start index up to and including
                        // fragCount.
                        int fragCount = r.segmentInfo.countSegments(p.getDurationString());
                        for (int i = r.segmentInfo.getStartIndex(); i <= fragCount; i++) {
                            String id = r.segmentInfo.getSegmentId(i);
                            String url = ContentUris2.resolveUrl(mediaTemplate, id);
                            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                            {
                                CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Got Segment URL: " + url);
                            }
                            FragDescriptor fd = new FragDescriptor();
                            fd.fileType = as.contentType;
                            String subtype = base;
                            if(r.segmentInfo.isTemplated())
                            {
                                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                {
                                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "isTemplated");
                                }
                                subtype += relativeSubfolder(r.segmentInfo.getMediaTemplate(), url);
                            }
                            else
                            {
                                // Non-templated segments get a size guess of duration*5, plus the
                                // template start offset when there is no init URL.
                                long dur = r.duration;
                                fd.expectedSize = dur * 5;
                                if( template != null && segInfoInit == null )
                                {
                                    if( template.startOffset >= 0 )
                                    {
                                        fd.expectedSize += template.startOffset;
                                    }
                                }
                                data.recalculateBounds();
                            }
                            fd.fileSubtype = subtype;
                            fd.isRaw = false;
                            fd.encrypted = false;
                            fd.url = url;
                            if( rCache == null )
                            {
                                fd.fastplay = 2;
                            }
                            else
                            {
                                fd.fastplay = 1;
                            }
                            // Example with cacheSize 3. A new representation with 5 segments
                            // stores 2 downloadable entries and 3 raw ones, because count reaches
                            // 3 on the third. A cached representation updates 3 rows and stops.
                            count++;
                            if( rCache == null )
                            {
                                if( count >= cacheSize )
                                {
                                    fd.isRaw = true;
                                }
                                fpSegsNew.add(fd);
                            }
                            else
                            {
                                fpSegsAll.add(fd);
                                if( count >= cacheSize )
                                {
                                    break;
                                }
                            }
                        }
                        replaced = true;
                    }
                    else
                    {
                        // Timeline: lastfd is built from the first entry that has a duration, or a
                        // repeat and a URL, and carries the size guess. It is added after the
                        // loop.
                        FragDescriptor lastfd = null;
                        int count = r.segmentInfo.countTimelineEntries(p.getDurationString());
                        ArrayList<String> sUrls = new ArrayList<String>();
                        int added = 0;
                        for(int i = 0; i < count; ++i)
                        {
                            TimelineEntry entry = r.segmentInfo.getTimelineEntry(i);
                            String url = entry.getMediaUrl();
                            if((entry.duration > 0 || (entry.repeat > 0 && !TextUtils.isEmpty(url)))
                                    && null == lastfd)
                            {
                                lastfd = new FragDescriptor();
                                lastfd.fileType = as.contentType;
                                lastfd.fileSubtype = base + relativeSubfolder(r.segmentInfo.getMediaTemplate(), url);
                                lastfd.isRaw = false;
                                lastfd.encrypted = false;
                                lastfd.url = url;
                                if( rCache == null )
                                {
                                    lastfd.fastplay = 2;
                                }
                                else
                                {
                                    lastfd.fastplay = 1;
                                }
                            }
                            // Each unique URL up to cacheSize gets an entry. The timeline entry is
                            // pointed at that URL with its media URL cleared, so the written
                            // manifest lists it directly.
                            if(!sUrls.contains(url))
                            {
                                sUrls.add(url);
                                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                {
                                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Adding Segment URL: " + url);
                                }
                                FragDescriptor fd = new FragDescriptor();
                                fd.fileType = as.contentType;
                                fd.fileSubtype = base + relativeSubfolder(r.segmentInfo.getMediaTemplate(), url);
                                fd.isRaw = false;
                                fd.encrypted = false;
                                fd.url = url;
                                if( rCache == null )
                                {
                                    fd.fastplay = 2;
                                }
                                else
                                {
                                    fd.fastplay = 1;
                                }
                                if( rCache == null )
                                {
                                    fpSegsNew.add(fd);
                                }
                                else
                                {
                                    fpSegsAll.add(fd);
                                }

                                String templ = fd.url;
                                entry.mediaUrl = null;
                                entry.url = templ;

                                // With cacheSize 3 the loop stops after the third unique URL.
                                if(++added >= cacheSize)
                                {
                                    break;
                                }
                            }
                        }
                        if(lastfd != null)
                        {
                            long dur = r.duration;
                            lastfd.expectedSize = dur * 5;
                            if( template != null && segInfoInit == null )
                            {
                                if( template.startOffset >= 0 )
                                {
                                    lastfd.expectedSize += template.startOffset;
                                }
                            }
                            data.recalculateBounds();
                            if( rCache == null )
                            {
                                fpSegsNew.add(lastfd);
                            }
                            else
                            {
                                fpSegsAll.add(lastfd);
                            }
                            replaced = true;
                        }
                        recalcBounds = true;
                    }
                    //add descriptor to pull representation PSSH
                    String rPssh = r.getPssh();
                    // Representation pssh: adds a license entry for new protected representations
                    // when the license manager supports it.
                    if(!TextUtils.isEmpty(rPssh) && ((asWidevine || r.isEncrypted()) && rCache == null))
                    {
                        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        {
                            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Representation set pssh: " + rPssh);
                        }
                        ILicenseManager licenseManager = LicenseManager.getLicenseManagerForAsset(CommonUtil.appContext, this);
                        isProtected = true;
                        protectionUuid = UUIDS.WIDEVINE_UUID.toString();
                        if( (licenseManager.getVersion() & 1) > 0) {
                            promptDrmRefresh = true;
                            FragDescriptor fd = new FragDescriptor();
                            fd.isRaw = true;
                            fd.fileType = 7;
                            fd.url = rPssh;
                            fd.containsAd = false;
                            fd.rawId=-1;
                            fd.rawData = UUIDS.WIDEVINE_UUID.toString();
                            fd.fastplay =2;
                            final CountDownLatch latch = new CountDownLatch(1);
                            fpSegsNew.add(fd);
                        }
                    }
                    // hand the collected fragments over once there are more than 1000 of them
                    if (fpSegsNew.size() + fpSegsAll.size() > 1000)
                    {
                        addFastPlayFragments(fpSegsNew, fpSegsAll, callback);
                    }
                }
                //add descriptor to pull AS PSSH

                if((asWidevine && !TextUtils.isEmpty(asPssh) && asCache == null ))
                {
                    if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    {
                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Adaptation set pssh: " + asPssh);
                    }
                    ILicenseManager licenseManager = LicenseManager.getLicenseManagerForAsset(CommonUtil.appContext, this);
                    isProtected = true;
                    protectionUuid = UUIDS.WIDEVINE_UUID.toString();
                    if( (licenseManager.getVersion() & 1) > 0) {
                        promptDrmRefresh = true;
                        FragDescriptor fd = new FragDescriptor();
                        fd.isRaw = true;
                        fd.fileType = 7;
                        fd.url = asPssh;
                        fd.containsAd = false;
                        fd.rawId=-1;
                        fd.rawData = UUIDS.WIDEVINE_UUID.toString();
                        fd.fastplay =2;
                        fpSegsNew.add(fd);
                    }
                }
                // Flushes after each adaptation set, inserts first and flag updates second; both
                // lists are cleared on success.
                addFastPlayFragments(fpSegsNew, fpSegsAll, callback);
            }
        }

        addFastPlayFragments(fpSegsNew, fpSegsAll, callback);

        // Puts the placeholder prefix on every level that carries URLs, but only when some
        // segments were rewritten.
        if (replaced) {
            // set localhost refs
            data.prefixUrls("{{REPLACE_WITH_LOCALHOST_PATH}}/");

            for (Period p : data.periods) {
                p.prefixUrls("{{REPLACE_WITH_LOCALHOST_PATH}}/");
                for (AdaptationSet as : p.adaptationSets) {
                    as.prefixUrls("{{REPLACE_WITH_LOCALHOST_PATH}}/");
                    if( as.contentProtection != null )
                    {
                        as.contentProtection.prefixUrls("{{REPLACE_WITH_LOCALHOST_PATH}}/");
                    }
                    for (Representation r : as.representations) {
                        r.prefixUrls("{{REPLACE_WITH_LOCALHOST_PATH}}/");
                    }
                }
            }
        }

        if (recalcBounds) {
            data.recalculateBounds();
        }

        StringBuffer fastplayMpd = new StringBuffer();
        fastplayMpd.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>").append("\r\n");

        String manifest = data.toXml(0);
        if(manifest.length() > 0) {
            // The rewritten manifest is saved under the asset folder, creating the file when
            // needed; an IOException is only printed.
            File f = new File(getBaseUrl2()+"fastplay_manifest");
            try {
                if (!f.exists()) {
                    f.createNewFile();
                }
                BufferedSink sout_ = Okio.buffer(Okio.sink(f));
                try {
                    // output the xml
                    BufferedSink textSink = (BufferedSink)sout_;
                    textSink.writeUtf8(manifest);
                    textSink.flush();
                } finally {
                    sout_.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Only license entries added in this call trigger the DRM worker.
        if(promptDrmRefresh)
        {
            DrmRefreshWorker.setAssetUuid(CommonUtil.appContext, this.uuid );
        }
    }

    /**
     *  Helper method to refresh the cursor for playback of the HLS Stream.
     * @param context the {@link Context}
     * @param deactivatedSegments set of IDs of Segments to be deactivated
     */
    public final void refreshCursor(Context context, Set<Integer> deactivatedSegments)
    {
        // Refills segments with up to MAX_FRAGMENTS pending rows, skipping ids in
        // deactivatedSegments. segments must already exist; it is cleared on every pass.
        if (context == null) throw new IllegalArgumentException("Invalid Context");

        ContentResolver cr = context.getContentResolver();

        if(segments.size() > 0 && CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
        {
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "ERROR ERROR ERROR Download Cache should be empty!!!!!!!!!! ");
        }

        Cursor result = null;
        int mult = 1;
        try {

            boolean exitRequest = false;
            do
            {
                segments.clear();

                String idUri = ContentUrisHelper.segmentContentUri(label) + "/parent/" + uuid;
                // Order is lower errorType first, then segIndx, then _id. The LIMIT grows with
                // mult when a whole page was rejected.
                String sortOrder = "errorType ASC, segIndx ASC, _id ASC LIMIT 0, " + MAX_FRAGMENTS*mult;
                Uri u = Uri.parse(idUri);
                // Selects rows that are non-raw, not fastplay-only, not finished with errorType
                // 10, and still pending.
                result = cr.query(u,
                        null,
                        "isRaw=0 AND fastplay!=2 AND errorType<>10 AND pending=1",
                        null,
                        sortOrder);

                if (result != null && result.moveToFirst())
                {
                    int index = result.getColumnIndex("_id");
                    int rejectedCount = 0;

                    do
                    {
                        int id = result.getInt(index);
                        // Ids already handed out are skipped.
                        if(deactivatedSegments.contains(id))
                        {
                            // its already there and loaded
                            rejectedCount++;
                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
                            {
                                CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "segment : " + id + " for [" + uuid + "] already loaded!! discarding...");
                            }
                            continue;
                        }

                        FileSegment frag = new VirtuosoFileSegment(result,this);
                        segments.add(frag);
                    }
                    while (result.moveToNext() && segments.size() < MAX_FRAGMENTS);

                    // everything was rejected: retry with a larger limit, up to 8 times
                    if(rejectedCount == result.getCount() && mult < 8)
                    {
                        // Example: a first page of 100 rows that are all in the set retries with
                        // LIMIT 0, 200, and so on up to 800.
                        mult++;
                        result.close();
                    }
                    else
                    {
                        exitRequest = true;
                    }

                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    {
                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Reject count / returned on download cursor: "  + rejectedCount + " / " + segments.size());
                    }
                }
                else
                {
                    exitRequest = true;
                }

            } while(!exitRequest);
        }
        catch(Exception e)
        {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR))
            {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "problem refreshCursor for [" + uuid + "]", e);
            }
        }
        finally {

            if(result != null && !result.isClosed()) {
                result.close();
            }
        }
    }

    /**
     * Returns the download progress as a ratio.
     * @return 1.0 when complete, 0.0 on error, 0.01 when unknown, otherwise current size divided by expected size
     */
    @Override
    public double getDownloadRatio() {
        // Example: currentSize 30 against an expected size of 120 gives 0.25. getExpectedSize
        // never reports less than currentSize, so the ratio never exceeds 1.
        if(10 == state) return 1.0;
        else if(-2 == state) return 0.0;
        else if(-1 == state) return 0.01;
        else
            return (getExpectedSize() != 0) ? (getCurrentSize() / getExpectedSize()) : 0.0;

    }

    /**
     * Expected size of the download. Once complete this is the current size; while downloading
     * it is never less than slightly above the current size.
     */
    @Override
    public double getExpectedSize() {
        // Example: currentSize 100 with expectedSize 90 reports 102.
        if(10 == state) return currentSize.get();
        if(expectedSize < currentSize.get()) return currentSize.get() * 1.02;
        return expectedSize;
    }

    @Override
    public String getKeyUrl()
    {
        // Returns hlsVersion.
        return hlsVersion;
    }

    /**
     * Whether or not the file is encrypted.
     */
    @Override
    public boolean isEncrypted()
    {
        // Returns active, the value stored as hlsdownloadEncryptionKeys.
        return active;
    }

    /**
     * Whether or not the segmented file has DRM protection
     */
    @Override
    public boolean isProtected()
    {
        return isProtected;
    }

    /**
     * Accessor method used to delete segments associated with the HLS Stream
     * @param context the {@link Context}
     * @param where optional database where statement. null will delete all downloads for a parent
     * @param whereArgs optional whereArgs for the database. null will delete all downloads for a parent
     */
    @Override
    public void deleteMatching(Context context, String where, String[] whereArgs)
    {
        if (context == null) throw new IllegalArgumentException("Invalid Context");

        ContentResolver cr = context.getContentResolver();

        try
        {
            // The two counts are reassigned from getFragmentCount only when at least one row was
            // removed. scheduleRefresh runs whether or not anything matched.
            if(cr.delete(Uri.parse(ContentUrisHelper.segmentContentUri(label) + "/parent/" + uuid), where, whereArgs) > 0)
            {
                // Totals are recounted from the provider rather than decremented: all non-raw
                // rows, and non-raw rows of fileType 2.
                state2.segmentCount = getFragmentCount(context, "isRaw=0", null);
                state2.videoSegmentCount = getFragmentCount(context, "isRaw=0 AND fileType=2", null);
            }
            scheduleRefresh();

        }
        catch(Exception e)
        {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR))
            {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "failed removing segments", e);
            }
        }
    }

    /**
     * Queries the playback information of the HLS Stream.
     * @param context the {@link Context}
     * @param where optional database where statement.
     * @param whereArgs optional whereArgs for the database.
     * @return {@link PlaybackInfoQuery} the associated {@link PlaybackInfoQuery} for the HLS Stream
     */
    @Override
    public PlaybackInfoQuery queryFirst(Context context,
                                        String where, String[] whereArgs)
    {
        // Paged playback view over this asset's rows, read 1000 at a time, with an optional
        // overall cap set through setLimit.
        if (context == null) throw new IllegalArgumentException("Invalid Context");

        return new PlaybackInfoQueryResult(this, context, label, where, whereArgs);
    }

    @Override
    public int getSegmentErrorCount() {
        return state2.activeCount.get();
    }

    @Override
    public int getSegmentTotal() {
        // Returns the video total, not the overall one.
        return state2.videoSegmentCount;
    }

    /**
     *  Helper method to return all values associated with the HLS Stream in ContentValues
     *  format to store in SQLite
     *
     * @return a ContentValue object with all the values associated with the HLS Stream
     */
    @Override
    public ContentValues toContentValues() {
        // Builds the asset row. Several superclass fields go into columns with other names, for
        // example expiryTime into firstPlayTime, state into errorType, flags into subContentType
        // and enabled into pending. The Cursor constructor reads those columns back, so both sides
        // must change together.
        ContentValues cv = new ContentValues();
        cv.put("assetId", assetId);
        cv.put("currentSize", getCurrentSize());
        cv.put("assetUrl", assetUrl);
        cv.put("description", contentType);
        cv.put("firstPlayTime", expiryTime);
        cv.put("endWindow", maxSize);
        cv.put("startWindow", bytesDownloaded);
        cv.put("eap", timeRemaining);
        cv.put("ead", retryAfter);
        cv.put("customHeaders", headersJson);
        cv.put("adSupport", progress);
        cv.put("subscribed", cancelled);
        cv.put("autoCreated", paused);
        cv.put("hlsdownloadEncryptionKeys", active);

        cv.put("hlsVersion", hlsVersion);
        cv.put("playlistType", keyUrl);
        cv.put("hlsCodecs", hlsCodecs);


        cv.put("errorType", state);
        cv.put("expectedSize", getExpectedSize());
        cv.put("contentLength", sizeEstimate);
        cv.put("filePath", getBaseUrl2());
        cv.put("uuid", uuid);
        cv.put("pending", enabled);
        cv.put("contentType", type);
        cv.put("subContentType", flags);
        cv.put("completeTime", bytesTotal);
        cv.put("feedUuid", title);
        cv.put("clientAuthority", label);

        cv.put("hlsFragmentCompletedCount", state2.completedCount.get());
        cv.put("hlsVideoFragmentCompletedCount", state2.failedCount.get());
        cv.put("hlsFragmentCount", state2.segmentCount);
        cv.put("hlsVideoFragmentCount", state2.videoSegmentCount);

        cv.put("bitrate", bitrate);
        cv.put("audio_bitrate", audioBitrate);

        // The manifest is stored gzipped. If compression fails the plain text is stored instead,
        // and the Cursor constructor tells the two apart by the gzip magic bytes.
        try {
            byte[] b = compress(getBaseUrl());
            cv.put("manifest_string", b);

        } catch (IOException e) {
            cv.put("manifest_string", getBaseUrl());
        }
        cv.put("targetDuration", targetDuration);
        cv.put("durationSeconds", durationSeconds);
        cv.put("errorCount", errorCount);
        cv.put("hlsRetryCount", pendingCount);
        cv.put("httpStatusCode", weight);
        cv.put("width", width);
        cv.put("height", height);
        cv.put("protected", isProtected);

        cv.put("unsupportedProtection", unsupportedProtection);
        cv.put("protectionUuid", protectionUuid);
        cv.put("hasAllLicenses", hasAllLicenses);
        cv.put("segmentErrorCount", state2.activeCount.get());
        cv.put("downloadPermissionCode", priorityLevel);
        cv.put("downloadPermissionResponse", ContentUrisHelper.serializePermissionResponse(permission));
        // Progress is stored as the raw bits of the download ratio, not of state2.progress.
        cv.put("activePercentOfDownloads", Double.doubleToRawLongBits(getDownloadRatio()));
        cv.put("assetDownloadLimit", errorCode);
        cv.put("fastplay", playable);
        cv.put("fastPlayReady", hiddenFlag);
        cv.put("addedToQueue", flagged);
        return cv;
    }

    /**
     * Helper method to set the number of completed video fragments
     * @param count  the number of completed video fragments
     */
    @Override
    public void setVersion(int count)
    {
        // Overwrites failedCount, the completed-video counter.
        state2.failedCount.set(count);
    }

    /**
     * Getter method for the HLS Stream width
     * @return  the width of the HLS Stream
     */
    @Override
    public int getWidth()
    {
        return width;
    }

    /**
     * Getter method for the HLS Stream height
      * @return  the height of the HLS Stream
     */
    @Override
    public int getHeight()
    {
        return height;
    }
    /**
     * Getter method for the HLS Stream duration
     * @return  the duration of the HLS Stream
     */

    @Override
    public long getDuration() {
        // Duration in seconds; -1 until a manifest or a stored row sets it.
        return durationSeconds;
    }

    /**
     * Method used internally to create a HLS Stream fragment
     * @param info  details for the manifest fragment coming from the manifest parser, which includes necessary location information
     * @param bitrate  the bit rate is the number of bits that are conveyed or processed per unit of time
     * @return the HLS Stream fragment that was created
     */
    public final FragDescriptor createHssFragment(HssFragmentInfo info, long bitrate)
    {
        // Substitutes the {bitrate} and {start time} placeholders in the fragment's URL template.
        // With bitrate 800000 and start 20000000, "QualityLevels({bitrate})/Fragments(video={start
        // time})" gives "QualityLevels(800000)/Fragments(video=20000000)". Seconds are turned into
        // milliseconds.
        FragDescriptor desc = new FragDescriptor();

        // get the template
        String temp = info.urlTemplate;

        // do substitutions
        temp = temp.replace("{bitrate}", Long.toString(bitrate));
        temp = temp.replace("{start time}", Long.toString(info.startTime));

        desc.url = temp;
        desc.duration = info.durationSeconds * 1000L;
        desc.fileType = info.fileType;

        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
        {
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Created HSS Fragment : " + desc.url);
        }

        return desc;
    }
    /**
     * Chosen video bitrate from insertSegment; getVideoBitrate returns it.
     */
    public long videoRate = 0L;
    public long audioRate = 0L;
    /**
     * targetDuration divided by the HSS chunk duration in insertSegment; -1 until then.
     */
    public long summedDuration = -1L;

    /**
     * Builds an HSS asset. One representation per stream is chosen: the highest for text, and for
     * video and audio the highest at or under the cap, else the lowest. Every fragment is stored
     * with audio and text interleaved into the video order, expectedSize is estimated, and a
     * playback manifest listing only the chosen representations becomes this.manifest. callback
     * must be a SegmentListener, because onReady is reached through a cast.
     */
    @Override
    public void insertSegment(SegmentRequest segReq, int videoBitrate, int audioBitrate,
                              String codecs, SegmentCallback callback) throws AssetCreationFailedException {
        this.videoRate = videoBitrate;
        this.audioRate = audioBitrate;
        hlsCodecs = codecs;
        targetDuration = segReq.hssManifest.targetDuration;
        // Example: 1200 / 2 gives 600. This value is the time factor in the size estimate below.
        summedDuration = targetDuration / segReq.hssManifest.chunkDuration;


        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "HSS TargetDuration: " + targetDuration + " , SummedDuration: " + summedDuration + "", new Object[]{});
        }
        List<ManifestSource> fileList = segReq.hssManifest.streams;

        List<FragDescriptor> fragDescriptors = new ArrayList<FragDescriptor>();
        LinkedList<ManifestSource> videoList = new LinkedList<ManifestSource>();
        LinkedList<sdk.engine.core.manifest.hss.Representation> videoCandidates = new LinkedList<sdk.engine.core.manifest.hss.Representation>();
        LinkedList<ManifestSource> audioList = new LinkedList<ManifestSource>();
        LinkedList<sdk.engine.core.manifest.hss.Representation> audioCandidates = new LinkedList<sdk.engine.core.manifest.hss.Representation>();
        LinkedList<ManifestSource> textList = new LinkedList<ManifestSource>();
        LinkedList<sdk.engine.core.manifest.hss.Representation> textCandidates = new LinkedList<sdk.engine.core.manifest.hss.Representation>();

        long duration = 0;
        try {

            for(ManifestSource source : fileList) {
                if(source.type.equals("text")) {
                    textList.add(source);
                    sdk.engine.core.manifest.hss.Representation maxRep = null;
                    Iterator<sdk.engine.core.manifest.hss.Representation> it = source.representations.iterator();
                    while(it.hasNext()) {
                        sdk.engine.core.manifest.hss.Representation rep = it.next();
                        if(maxRep==null || rep.bitrate>maxRep.bitrate) {
                            maxRep = rep;
                        }
                    }
                    textCandidates.add(maxRep);
                    // From here on, duration holds the text bitrate, and it enters the size
                    // estimate as a per-unit size.
                    duration = maxRep.bitrate;
                } else if(source.type.equals("video")) {
                    videoList.add(source);
                    sdk.engine.core.manifest.hss.Representation maxRep = null;
                    sdk.engine.core.manifest.hss.Representation minRep = null;
                    Iterator<sdk.engine.core.manifest.hss.Representation> it = source.representations.iterator();
                    while(it.hasNext()) {
                        sdk.engine.core.manifest.hss.Representation rep = it.next();
                        if(maxRep==null || rep.bitrate>maxRep.bitrate) {
                            // Example: representations at 400k, 800k and 1500k with a cap of 1000k
                            // pick 800k. With a cap of 300k none qualify and the lowest, 400k, is
                            // used. A lowest entry with bitrate 0 or less is always replaced.
                            if(rep.bitrate <= videoBitrate) {
                                maxRep = rep;
                            }
                        }
                        if(minRep==null || rep.bitrate<minRep.bitrate || minRep.bitrate<=0) {
                            minRep = rep;
                        }
                    }
                    if(maxRep == null && minRep != null) {
                        videoCandidates.add(minRep);
                        this.videoRate = minRep.bitrate;
                    } else {
                        videoCandidates.add(maxRep);
                        this.videoRate = maxRep.bitrate;
                    }
                } else if(source.type.equals("audio")) {
                    audioList.add(source);
                    sdk.engine.core.manifest.hss.Representation maxRep = null;
                    sdk.engine.core.manifest.hss.Representation minRep = null;
                    Iterator<sdk.engine.core.manifest.hss.Representation> it = source.representations.iterator();
                    while(it.hasNext()) {
                        sdk.engine.core.manifest.hss.Representation rep = it.next();
                        if(maxRep==null || rep.bitrate>maxRep.bitrate) {
                            if(rep.bitrate <= audioBitrate) {
                                maxRep = rep;
                            }
                        }
                        if(minRep==null || rep.bitrate<minRep.bitrate || minRep.bitrate<=0) {
                            minRep = rep;
                        }
                    }
                    if(maxRep == null && minRep != null) {
                        audioCandidates.add(minRep);
                        this.audioRate = minRep.bitrate;
                    } else {
                        audioCandidates.add(maxRep);
                        this.audioRate = maxRep.bitrate;
                    }
                }
            }

            // Video fragments are appended in stream order; audio and text are then inserted among
            // them.
            for(ManifestSource source : videoList) {
                for(HssFragmentInfo fInfo : source.fragments) {
                    FragDescriptor frag = createHssFragment(fInfo,videoCandidates.get(videoList.indexOf(source)).bitrate);
                    fragDescriptors.add(frag);
                }
            }

            int fastCount = 0;
            int fastPlayIndex = 0;
            for(ManifestSource source : audioList) {
                for(HssFragmentInfo fInfo : source.fragments) {
                    FragDescriptor frag = createHssFragment(fInfo,audioCandidates.get(audioList.indexOf(source)).bitrate);
                    // Trace with 4 video fragments: audio goes to positions 0, 2, 4, 6 and 8, so
                    // audio and video alternate. Once the next position passes the list end, it
                    // restarts at fastCount, which grows by one on each wrap and also widens the
                    // step to fastCount + 2.
                    fragDescriptors.add(fastPlayIndex,frag);
                    fastPlayIndex += fastCount + 2;
                    if(fastPlayIndex > fragDescriptors.size()) {
                        // past the end of the list: wrap around to the next slot near the start
                        fastCount++;
                        fastPlayIndex = fastCount;

                    }
                }
            }

            // Text continues from the index and fastCount that the audio loop left.
            for(ManifestSource source : textList) {
                for(HssFragmentInfo fInfo : source.fragments) {
                    FragDescriptor frag = createHssFragment(fInfo,textCandidates.get(textList.indexOf(source)).bitrate);
                    fragDescriptors.add(fastPlayIndex,frag);
                    fastPlayIndex += fastCount + 2;
                    if(fastPlayIndex > fragDescriptors.size()) {
                        // past the end of the list: wrap around to the next slot near the start
                        fastCount++;
                        fastPlayIndex = fastCount;

                    }
                }
            }

            sdk.engine.core.manifest.hss.Representation mAudioRep = null;
            double estimatedSize = 0;
            // When a chosen audio representation matches audioRate, the estimate is bytes per
            // second times channel count (2 when unknown) times summedDuration: 128,000 bps, 2
            // channels and 600 give 16,000*2*600 = 19,200,000. Otherwise it is
            // summedDuration*audioRate/8.
            for(int i = 0; i< audioCandidates.size(); ++i) {
                mAudioRep = audioCandidates.get(i);
                if (audioRate == mAudioRep.bitrate) {
                    // base our estimate on the number of channels, and a bytecount of 1->1 with bitrate
                    int channelCount = mAudioRep.channels>0?mAudioRep.channels:2;
                    estimatedSize = (audioRate/8)*channelCount*summedDuration;
                    break;
                }
            }
            if (estimatedSize <=0){
                estimatedSize = summedDuration * (audioRate/8.0);
            }

            // Total estimate: video bytes per unit times summedDuration, plus the audio figure,
            // plus summedDuration times the text bitrate, then 10% more.
            long videoByteRate = videoRate/8;

            // Factor in bytecount per second and the number of files. Then calculate total size
            // of estimated file
            expectedSize =  (videoByteRate * summedDuration) + estimatedSize + (summedDuration * duration);
            // times 110% just to be safe
            expectedSize =  expectedSize*1.1;
            // With more than 50 descriptors, the first 50 are stored, onReady fires, and the rest
            // follow. Otherwise all are stored before onReady. A short insert in either part
            // aborts.
            if (fragDescriptors.size() > 50) {
                // add the fragments in two groups: the first 50, then the rest
                int block1 = 50;
                int block2 = fragDescriptors.size() - 50;
                List<FragDescriptor> currentList = fragDescriptors.subList(0, block1);
                int added = addSegmentDescriptors(currentList, true, callback);
                if (added == currentList.size()) {
                    // notify caller that the process can proceed, and add the remainder of the list
                    ((SegmentListener) callback).onReady();
                    currentList = fragDescriptors.subList(block1, block1+block2);
                    added = addSegmentDescriptors(currentList, true, callback);
                    if (added != currentList.size()) {
                        throw new AssetCreationFailedException(uuid, "Could not add fragments to asset");
                    }
                } else {
                    throw new AssetCreationFailedException(uuid, "Could not add fragments to asset");
                }

            } else {
                int added = addSegmentDescriptors(fragDescriptors, true, callback);
                if (added != fragDescriptors.size()) {
                    throw new AssetCreationFailedException(uuid, "Could not add fragments to asset");
                }
                // notify caller that the process can proceed
                ((SegmentListener) callback).onReady();

            }


            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
                for (FragDescriptor frag : fragDescriptors) {
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "" + frag.fileType, new Object[]{});
                }
            }

            // The playback manifest is built fresh. It gets one clone per stream carrying only the
            // chosen representation at index 0 and clones of all its fragments, plus copies of
            // every tag.
            HssManifest playbackManifest = segReq.hssManifest.build();

            LinkedList<ManifestEntry> cloneTags = new LinkedList<ManifestEntry>();
            List<ManifestEntry> tagList = segReq.hssManifest.tags;
            if(!tagList.isEmpty()) {
                Iterator<ManifestEntry> it = tagList.iterator();
                while(it.hasNext()) {
                    ManifestEntry entry = it.next();
                    cloneTags.add(entry.copy());
                }
            }

            for(ManifestSource source : segReq.hssManifest.streams){
                sdk.engine.core.manifest.hss.Representation maxRep = null;
                sdk.engine.core.manifest.hss.Representation minRep = null;
                ManifestSource clone = source.clone();
                clone.order=1;
                if(source.type.equals("text")) {

                    Iterator<sdk.engine.core.manifest.hss.Representation> it = source.representations.iterator();
                    while(it.hasNext()) {
                        sdk.engine.core.manifest.hss.Representation rep = it.next();
                        if(maxRep==null || rep.bitrate>maxRep.bitrate) {
                            maxRep = rep;
                        }
                    }
                    sdk.engine.core.manifest.hss.Representation clonedRep = maxRep.clone();
                    clonedRep.index=0;
                    clone.representations.add(clonedRep);

                    for(HssFragmentInfo fInfo : source.fragments) {
                        HssFragmentInfo fInfoClone = fInfo.clone();
                        fInfoClone.setStreamType(clone.type);
                        clone.fragments.add(fInfoClone);
                    }
                } else if(source.type.equals("video")) {

                    Iterator<sdk.engine.core.manifest.hss.Representation> it = source.representations.iterator();
                    while(it.hasNext()) {
                        sdk.engine.core.manifest.hss.Representation rep = it.next();
                        if(maxRep==null || rep.bitrate>maxRep.bitrate) {
                            if(rep.bitrate <= videoBitrate) {
                                maxRep = rep;
                            }
                        }
                        if(minRep==null || rep.bitrate<minRep.bitrate || minRep.bitrate<=0) {
                            minRep = rep;
                        }
                    }
                    if(maxRep == null && minRep != null) {
                        sdk.engine.core.manifest.hss.Representation clonedRep = minRep.clone();
                        clonedRep.index=0;
                        clone.representations.add(clonedRep);
                        clone.width = minRep.width;
                        clone.height = minRep.height;
                    } else {
                        sdk.engine.core.manifest.hss.Representation clonedRep = maxRep.clone();
                        clonedRep.index=0;
                        clone.representations.add(clonedRep);
                        clone.width = maxRep.width;
                        clone.height = maxRep.height;
                    }


                    for(HssFragmentInfo fInfo : source.fragments) {
                        HssFragmentInfo fInfoClone = fInfo.clone();
                        fInfoClone.setStreamType(clone.type);
                        clone.fragments.add(fInfoClone);
                    }
                } else if(source.type.equals("audio")) {

                    Iterator<sdk.engine.core.manifest.hss.Representation> it = source.representations.iterator();
                    while(it.hasNext()) {
                        sdk.engine.core.manifest.hss.Representation rep = it.next();
                        if(maxRep==null || rep.bitrate>maxRep.bitrate) {
                            if(rep.bitrate <= audioBitrate) {
                                maxRep = rep;
                            }
                        }
                        if(minRep==null || rep.bitrate<minRep.bitrate || minRep.bitrate<=0) {
                            minRep = rep;
                        }
                    }
                    if(maxRep == null && minRep != null) {
                        sdk.engine.core.manifest.hss.Representation clonedRep = minRep.clone();
                        clonedRep.index=0;
                        clone.representations.add(clonedRep);
                    } else {
                        sdk.engine.core.manifest.hss.Representation clonedRep = maxRep.clone();
                        clonedRep.index=0;
                        clone.representations.add(clonedRep);
                    }

                    for(HssFragmentInfo fInfo : source.fragments) {
                        HssFragmentInfo fInfoClone = fInfo.clone();
                        fInfoClone.setStreamType(clone.type);
                        clone.fragments.add(fInfoClone);
                    }
                }

                playbackManifest.streams.add(clone);
            }

            for(ManifestEntry entry : cloneTags) {
                playbackManifest.tags.add(entry);
            }

            // Set the manifest on the asset
            this.manifest = playbackManifest.toString();
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Generated playback manifest: \n", new Object[]{});
            }
            // Each manifest line is logged separately at DEBUG.
            String[] lines = this.manifest.toString().split("\n");
            for (String line : lines) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, this.getClass().getName(), new Object[]{line});
                }
            }
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "HSS TargetDuration: " + targetDuration + " , SummedDuration: " + summedDuration + " Initial expectedSize" + expectedSize+" A/V bitrates: "+(audioRate/8L)+"/"+(videoByteRate), new Object[]{});

        } catch(CloneNotSupportedException e) {
            // Only clone failures are caught here; AssetCreationFailedException and runtime errors
            // reach the caller.
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR)) {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "Caught exception populating manifest.  Most likely this manifest is invalid.", e);
            }
        }
    }

    /**
     * Stores each ancillary file as a downloadable row of fileType 9 and subtype "ancillary", with
     * its tags joined by commas in rawTag and its description in rawData. No callback is passed,
     * so no observer can rewrite the URLs; totals are updated.
     */
    public void addAncillaryFiles(List<AncillaryFile> files) throws AssetCreationFailedException {
        List<VirtuosoSegmentedFile.FragDescriptor> fragDescriptors = new ArrayList<VirtuosoSegmentedFile.FragDescriptor>();
        for(AncillaryFile file : files) {
            VirtuosoSegmentedFile.FragDescriptor fd = new VirtuosoSegmentedFile.FragDescriptor();
            fd.url = file.url.toString();
            fd.fileType = 9;
            fd.fileSubtype = "ancillary";
            fd.rawTag = TextUtils.join(",",  file.tags);
            fd.rawData = file.description;
            fragDescriptors.add(fd);
        }
        int added = addSegmentDescriptors(fragDescriptors, true, null);
        if (added != fragDescriptors.size()) {
            throw new AssetCreationFailedException(uuid, "Could not add ancilliary fragments to asset");
        }
    }

    /**
     * Inserts fragDescriptors without touching totals, then updates the flags of existing rows
     * listed in fastplay. Each list is cleared only after its step fully succeeds, so callers can
     * keep appending to the same lists.
     */
    public final void addFastPlayFragments(List<FragDescriptor> fragDescriptors,
                                      List<FragDescriptor> fastplay, SegmentCallback callback)
            throws AssetCreationFailedException {
        int added;
        if(fragDescriptors.size()>0) {
            added = addSegmentDescriptors(fragDescriptors, false, callback);
            if (added != fragDescriptors.size()) {
                throw new AssetCreationFailedException(uuid, "Could not add fastplay fragments to asset");
            } else {
                fragDescriptors.clear();
            }
        }

        if(fastplay.size()>0) {
            added = updateFastplayFlags(fastplay);
            if (added != fastplay.size()) {
                throw new AssetCreationFailedException(uuid, "Could not update fastplay assets on asset");
            } else {
                fastplay.clear();
            }
        }
    }

    @Override
    public int getDownloadedCount() {
        // Each call increments activeCount, the counter persisted as segmentErrorCount, and
        // returns the new value.
        return state2.activeCount.incrementAndGet();
    }

    @Override
    public long getVideoBitrate() {
        return videoRate;
    }

    /**
     * Appends the downloadable lists to fragDescriptors (the raw nodes) in an interleaved order,
     * stores everything, then clears all three lists and returns the number stored. addSegment
     * passes raws, videoTargets and otherTargets, so fastplay holds video and segReq holds the
     * other types.
     */
    public final int addSegments(List<FragDescriptor> fragDescriptors, List<FragDescriptor> fastplay, List<FragDescriptor> segReq, SegmentCallback callback) throws AssetCreationFailedException {
        int fileCount = segReq.size();
        int fpcount = fastplay.size();

        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)){
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Adding "+(fileCount+fpcount)+" media segments.", new Object[]{});
        }

        if(fileCount-fpcount < 0) {
            // Fewer others than video gives O0,V0,O1,V1,..., with the extra video entries at the
            // end.
            for(int i=0; i<fpcount; i++) {
                if(i<fileCount) {
                    fragDescriptors.add(segReq.get(i));
                }
                fragDescriptors.add(fastplay.get(i));
            }
        } else if(fileCount-fpcount > 0) {
            // More others than video pairs video with the last ones: 5 others and 2 video give
            // O0,O1,O2,O3,V0,O4,V1.
            int offset = fileCount - fpcount;
            for(int i=0; i<fileCount; i++) {
                fragDescriptors.add(segReq.get(i));
                if(i >= offset) {
                    fragDescriptors.add(fastplay.get(i-offset));
                }
            }
        } else {
            for(int i = 0; i < fileCount; i++) {
                fragDescriptors.add(segReq.get(i));
                fragDescriptors.add(fastplay.get(i));
            }
        }

        int added = 0;
        if(fragDescriptors.size() > 0) {
            // Totals are updated, and a short insert aborts.
            added = addSegmentDescriptors(fragDescriptors, true, callback);
            if (added != fragDescriptors.size()) {
                throw new AssetCreationFailedException(uuid, "Could not add fragments to asset");
            }
        }

        // clear vectors
        fragDescriptors.clear();
        fastplay.clear();
        segReq.clear();
        return added;
    }

    /**
     * Broadcasts this asset as a parcel under an action prefixed with the label. isComplete passes
     * true in did_fail when some license was obtained and false when some failed.
     */
    public final void sendLicenseUpdate(Context context, boolean failedCopyAfterFinalization) {
        Bundle b = new Bundle();
        b.putParcelable("notification_file", this);
        b.putBoolean("did_fail", failedCopyAfterFinalization);

        String message = label + "." + "virtuoso.intent.action.ASSET_LICENSE_UPDATE";

        CommonUtil.BroadcastHelper.sendBroadcast(message, b, null, context, VirtuosoContentBox.ClientMessageReceiver.class);
    }

    /**
     * Re-stores a playlist's entries while keeping download state. Stored non-raw rows are read
     * once into existingSegments, keyed by URL, and each parsed entry with a matching URL is
     * written with that row's status and sizes and counted as completed. Rows go in through one
     * provider client in batches of 250.
     */
    @Override
    public void removeSegment(Context context, SegmentFilter filter)
    {
        ManifestRequest request = (ManifestRequest)filter;
        targetDuration = request.getTargetDuration();

        String baseUrl = "";
        URL uri = request.url;
        if (uri != null)
        {
            String uriString = uri.toString();
            int idx = uriString.lastIndexOf("/");
            baseUrl = uriString.substring(0, idx);
        }
        manifest = request.getManifestText();

        List<FragDescriptor> toAdd = parseManifest(request, baseUrl, -1);

        ContentResolver contentResolver = context.getContentResolver();

        // Stored rows are loaded only on the first call and reused afterwards. A failing query
        // leaves the cache null, so the next call tries again.
        if (existingSegments == null)
        {
            String[] projection = new String[]{"assetUrl",
                    "expectedSize",
                    "currentSize",
                    "filePath",
                    "errorType",
                    "httpStatusCode",
                    "contentLength",
                    "mimeType"};
            Cursor segmentsCursor = null;
            try
            {
                existingSegments = new HashMap<String, ExistingSegmentState>();

                Uri urlGetSegments = Uri.parse(ContentUris2.assetSegmentsPrefix(label) + uuid);
                segmentsCursor = contentResolver.query(urlGetSegments, projection, "isRaw=0", null, null);
                if (segmentsCursor != null & segmentsCursor.moveToFirst())
                {
                    int colUrl = segmentsCursor.getColumnIndex("assetUrl");
                    int colExpectedSize = segmentsCursor.getColumnIndex("expectedSize");
                    int colCurrentSize = segmentsCursor.getColumnIndex("currentSize");
                    int colFilePath = segmentsCursor.getColumnIndex("filePath");
                    int colErrorType = segmentsCursor.getColumnIndex("errorType");
                    int colStatusCode = segmentsCursor.getColumnIndex("httpStatusCode");
                    int colContentLength = segmentsCursor.getColumnIndex("contentLength");
                    int colMimeType = segmentsCursor.getColumnIndex("mimeType");
                    boolean finished = false;
                    while (!finished)
                    {
                        ExistingSegmentState state = new ExistingSegmentState();
                        state.expectedSize = segmentsCursor.getDouble(colExpectedSize);
                        state.currentSize = segmentsCursor.getDouble(colCurrentSize);
                        state.filePath = segmentsCursor.getString(colFilePath);
                        state.errorType = segmentsCursor.getInt(colErrorType);
                        state.httpStatusCode = segmentsCursor.getInt(colStatusCode);
                        state.contentLength = segmentsCursor.getDouble(colContentLength);
                        state.mimeType = segmentsCursor.getString(colMimeType);

                        String url = segmentsCursor.getString(colUrl);
                        existingSegments.put(url, state);
                        finished = !segmentsCursor.moveToNext();
                    }
                }
            }
            catch (Exception ex)
            {
                existingSegments = null;
            }
            finally
            {
                if (segmentsCursor != null && !segmentsCursor.isClosed())
                {
                    segmentsCursor.close();
                }
            }
        }

        // With no cache, every entry is stored as new.
        HashMap<String, ExistingSegmentState> currentSegments = (existingSegments == null) ? new HashMap<String, ExistingSegmentState>() : existingSegments;

        int totalSegments = 0;
        int totalVideo = 0;
        int newCompleted = 0;
        int newCompletedVideo = 0;
        boolean queueWorker = false;
        int count = toAdd.size();
        ContentProviderClient icp = null;
        int cursorPos = 0;
        int nextAmount = Math.min(250, count);
        ContentValues[] cv;
        try
        {
            // The label is used as the provider authority.
            icp = contentResolver.acquireContentProviderClient(label);

            // insert the descriptors in batches of 250
            while (cursorPos < count)
            {
                List<FragDescriptor> subList = toAdd.subList(cursorPos, nextAmount);
                cv = new ContentValues[subList.size()];
                int segmentCount = 0;
                int videoCount = 0;
                int completed = 0;
                int completedVideo = 0;
                for (int i = 0; i < subList.size(); i++)
                {
                    FragDescriptor desc = subList.get(i);
                    ExistingSegmentState existingState = null;
                    // Raw entries are never matched against stored rows.
                    if (!desc.isRaw)
                    {
                        existingState = currentSegments.get(desc.url);
                    }
                    cv[i] = buildSegmentValues(desc, existingState);
                    if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                    {
                        CnCLogger.Log.log(CnCLogLevel.DEBUG, "AssetUuid" + uuid.toString() + " addSegmentDescriptors: Adding Segment Values: "
                                        + cv[i].toString()
                        );
                    }
                    if (!subList.get(i).isRaw)
                    {
                        ++segmentCount;
                        if (existingState != null)
                        {
                            ++completed;
                        }
                        if (subList.get(i).fileType == 2)
                        {
                            ++videoCount;
                            if (existingState != null)
                            {
                                ++completedVideo;
                            }
                        }
                    }
                    // Any license entry queues the DRM worker once the loop ends.
                    if (desc.fileType == 7)
                    {
                        queueWorker = true;
                    }
                }
                int inserted = icp.bulkInsert(ContentUris2.segmentsUri(label), cv);
                // A batch that inserts nothing ends the loop; the following batches are not tried.
                if (inserted <= 0)
                {
                    break;
                }
                cursorPos += inserted;
                totalSegments += segmentCount;
                totalVideo += videoCount;
                newCompleted += completed;
                newCompletedVideo += completedVideo;
                nextAmount = Math.min(cursorPos + 250, count);
            }
        }
        catch (Exception e)
        {
            if (CnCLogger.Log.shouldLog(CnCLogLevel.ERROR))
            {
                CnCLogger.Log.log(CnCLogLevel.ERROR, "failure bulk insert on fragment list", e);
            }

        }
        finally
        {
            if (icp != null)
            {
                icp.release();
            }
        }
        // Matched rows count as completed, and matched video rows go to failedCount, the
        // completed-video counter.
        state2.segmentCount += totalSegments;
        state2.videoSegmentCount += totalVideo;
        state2.completedCount.addAndGet(newCompleted);
        state2.failedCount.addAndGet(newCompletedVideo);
        if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
        {
            CnCLogger.Log.log(CnCLogLevel.DEBUG,
                            "AssetUuid" + uuid.toString() + " addUpdateSegmentDescriptors: Added total frags " + totalSegments + " of which video are " + totalVideo
            );
        }
        scheduleRefresh();

        // Schedule a DRM refresh for this asset when a segment of type 7 was added
        if (queueWorker)
        {
            DrmRefreshWorker.setAssetUuid(CommonUtil.appContext, uuid);
        }
    }

    /**
     * Returns the folder part of ref below what it shares with base. Path parts equal at the same
     * position form the common base, which is removed from ref before everything up to the last
     * '/' is returned. Example: base "video/$RepresentationID$/$Number$.m4s" and ref
     * "video/v1/12.m4s" share "video/", leaving "v1/12.m4s" and returning "v1". Equal inputs, or a
     * remainder without '/', give ""; an empty base returns ref's own folder.
     */
    public String relativeSubfolder(String baseIn, String refIn)
    {
        String subfolders = "";
        String base = TextUtils.isEmpty(baseIn) ? "" : baseIn;
        String ref = TextUtils.isEmpty(refIn) ? "" : refIn;
        if (CnCLogger.Log.shouldLog(CnCLogLevel.VERBOSE))
        {
            CnCLogger.Log.log(CnCLogLevel.VERBOSE, "base: " + base);
            CnCLogger.Log.log(CnCLogLevel.VERBOSE, "ref: " + ref);
        }

        if (!base.equals(ref))
        {
            if (CnCLogger.Log.shouldLog(CnCLogLevel.VERBOSE))
            {
                CnCLogger.Log.log(CnCLogLevel.VERBOSE, "base and ref differ");
            }

            if (!TextUtils.isEmpty(base))
            {
                String baseSegs[] = base.split("/");
                String refSegs[] = ref.split("/");
                StringBuilder commonBase = new StringBuilder();
                for (int i = 0; i < baseSegs.length && i < refSegs.length; ++i)
                {
                    if (baseSegs[i].equals(refSegs[i]))
                    {
                        if (CnCLogger.Log.shouldLog(CnCLogLevel.VERBOSE))
                        {
                            CnCLogger.Log.log(CnCLogLevel.VERBOSE, "COMMON ELEMENTS [" + i + "]: b= " + baseSegs[i] + ", r= " + refSegs[i]);
                        }

                        commonBase.append(baseSegs[i]);
                        commonBase.append("/");
                    }
                }
                if (CnCLogger.Log.shouldLog(CnCLogLevel.VERBOSE))
                {
                    CnCLogger.Log.log(CnCLogLevel.VERBOSE, "COMMON BASE: " + commonBase);
                }

                base = commonBase.toString();
            }
            // replace removes every occurrence of the common base, not only a leading one.
            String with_base = ref.replace(base, "");
            int idx = with_base.lastIndexOf("/");
            if (idx > -1)
            {
                if (CnCLogger.Log.shouldLog(CnCLogLevel.VERBOSE))
                {
                    CnCLogger.Log.log(CnCLogLevel.VERBOSE, "without_base [" + with_base + "] has subfolder in path");
                }

                subfolders = with_base.substring(0, idx);
                if (CnCLogger.Log.shouldLog(CnCLogLevel.VERBOSE))
                {
                    CnCLogger.Log.log(CnCLogLevel.VERBOSE, "subfolders: " + subfolders);
                }

            }
        }
        return subfolders;
    }

    @Override
    public void resetProgress()
    {
        // Dropping the queue makes the next queryByIds start from a fresh database read.
        if (segments != null)
        {
            segments.clear();
            segments = null;
        }
    }

    /**
     * HLS fastplay: saves the variant playlist under a flattened name, records it with
     * insertSubmanifest, and parses at most fastplay_bitrate media elements. With fastplay true
     * the entries update existing rows to fastplay 1; otherwise they are inserted as fastplay-only
     * (2) without changing totals. Every entry gets the bitrate from a ManifestTree content.
     */
    @Override
    public void updateSegment(SegmentFilter filter, int fastplay_bitrate, boolean fastplay, SegmentCallback callback) throws AssetCreationFailedException
    {
        if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
        {
            CnCLogger.Log.log(CnCLogLevel.DEBUG, "AssetUuid: " + uuid.toString() + " populate HLS fastplay");
        }
        ManifestRequest req = (ManifestRequest) filter;
        String baseUrl = "";
        URL uri = req.url;

        if (uri != null)
        {
            String uriString = uri.toString();
            int idx = uriString.lastIndexOf("/");
            baseUrl = uriString.substring(0, idx);
            String manifest = req.getManifestText();
            if (!TextUtils.isEmpty(manifest))
            {
                String fastPlayPath = "fp" + req.url.getPath();
                // Example: path "/a/b/index.m3u8" gives "fp_a_b_index.m3u8".
                fastPlayPath = fastPlayPath.replaceAll("/", "_");
                // The name is appended to getBaseUrl2() with no separator added.
                File fp = new File(getBaseUrl2() + fastPlayPath);
                try
                {
                    if (!fp.exists())
                    {
                        fp.createNewFile();
                    }
                    BufferedSink fps = Okio.buffer(Okio.sink(fp));
                    try
                    {
                        fps.writeUtf8(manifest);
                        fps.flush();
                    }
                    finally
                    {
                        fps.close();
                    }
                    insertSubmanifest(req, fastPlayPath);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        List<FragDescriptor> toAdd = parseManifest(req, baseUrl, fastplay_bitrate);

        Object content = req.content;
        int bps = 0;
        if (content instanceof ManifestTree)
        {
            bps = ((ManifestTree)content).bitrate;
        }

        int fpType = fastplay ? 1 : 2;

        boolean drmRefresh = false;
        for(FragDescriptor desc : toAdd)
        {
            // Every entry, raw ones included, gets the same fastplay type and bitrate.
            desc.fastplay = fpType;
            desc.fpBitRate = bps;
            if (desc.fileType == 7)
            {
                drmRefresh = true;
            }
        }
        if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
        {
            CnCLogger.Log.log(CnCLogLevel.DEBUG, "AssetUuid" + uuid.toString() + " FastPlay: ");
        }
        if (fastplay)
        {
            if (updateFastplayFlags(toAdd) != toAdd.size())
            {
                throw new AssetCreationFailedException(uuid, "Could not update fastplay assets on asset");
            }
        }
        else if (addSegmentDescriptors(toAdd, false, callback) != toAdd.size())
        {
            throw new AssetCreationFailedException(uuid, "Could not add fastplay fragments to asset");
        }

        // Let the worker know there is something for it to do
        if (drmRefresh)
        {
            DrmRefreshWorker.setAssetUuid(CommonUtil.appContext, uuid);
        }
    }

    @Override
    public ISegment getSegmentAt(Context context, int index)
    {
        // index is used as the row _id, not as a position.
        ISegment segment = querySegment(context, "_id=?", new String[]{Integer.toString(index)});
        return segment;
    }

    /**
     * filePath is derived through FileSinks from the device info and the spec.
     */
    @Override
    public void loadFromSpec(DeviceInfo deviceInfo, FileSpec spec, Context context)
    {
        // get its file path
        filePath = FileSinks.filePathFor(this, deviceInfo, spec, context);
    }
    public long bytesWritten = 0;
    public String extraData;


    

    /**
     * Reads the current download status code of this asset from the content provider.
     * The status is reset to 0 if the asset could not be found.
     * @param context an Android Context.
     */
    public final void updateDownloadStatus(Context context)
    {
        // A query failure leaves fileStatus unchanged, so queryByIds keeps polling if it was -1.
        Cursor aCursor = null;
        try
        {
            // find the asset in question by asking the content provider
            aCursor = context.getContentResolver().query(Uri.parse(ContentUris2.getAssetsUri(label)+"/cid/"+uuid), new String[] {"_id", "errorType"},null,null,null);
            if(aCursor!=null && aCursor.moveToFirst())
            {
                // get the download status code
                int cn = aCursor.getColumnIndex("errorType");
                this.fileStatus = (int)aCursor.getLong(cn);
            }
            else
            {
                this.fileStatus = 0;
            }
        }
        catch(Exception e)
        {
            if(CnCLogger.Log.shouldLog(CnCLogLevel.ERROR))
            {
                CnCLogger.Log.log(CnCLogLevel.ERROR, "Could not update download status", e);
            }
        }
        finally
        {
            if(aCursor!=null && aCursor.isClosed()==false)
                aCursor.close();
        }
    }




    @Override
    public long getBytesWritten()
    {
        return bytesWritten;
    }



    @Override
    public int getCompletedFragmentCount()
    {
        return state2.completedCount.get();
    }


    
    @Override
    public void setTotalDuration(double period)
    {
        // The value is stored as the asset's current size, with its raw bits written straight into
        // currentSize.
        currentSize.value.set(Double.doubleToRawLongBits(period));
    }



    /**
     * Query for segment data for a given {@link VirtuosoSegmentedFile}.  Segment information
     * is retrieved in pages, based on the supplied selection and args (if any).
     * 
     * @return the {@link List} of segment data read from the database
     */
    @Override
    public List<ISegment> querySegments(Context context, String selection, String[] args)
    {
        // Reads all matching rows of this asset in pages of 1000, ordered by segIndx then _id,
        // until a page comes back empty. Example: 2500 rows need pages at offsets 0, 1000 and
        // 2000, plus a fourth query that ends the loop. A failure returns the rows gathered so
        // far.
        if(context==null)
            throw new IllegalArgumentException("Invalid Context");

        Cursor aCursor = null;
        List<ISegment> frags = new ArrayList<>();

        ContentResolver resolver = context.getContentResolver();
        int skip = 0;
        int NO_FRAGMENT_QUERY_LIMIT = 1000;
        String limit = skip + ", " + NO_FRAGMENT_QUERY_LIMIT;
        try {
            aCursor = resolver.query(Uri.parse(ContentUris2.getSegmentsUri(label)+"/parent/"+uuid), null, selection, args, "segIndx ASC, _id ASC LIMIT " + limit);
            while(aCursor != null && aCursor.getCount()>0)
            {
                if(CnCLogger.Log.shouldLog(CnCLogLevel.INFO))
                {
                    CnCLogger.Log.log(CnCLogLevel.INFO, "retrieving paged fragment results: ["+aCursor.getCount()+", "+ limit +"]");
                }
                if(aCursor.moveToFirst())
                {
                    do
                    {
                        frags.add(new VirtuosoSegmentedFile.VirtuosoFileSegment(aCursor, this));
                    }
                    while(aCursor.moveToNext());
                }
                skip += NO_FRAGMENT_QUERY_LIMIT;
                limit = skip + ", " + NO_FRAGMENT_QUERY_LIMIT;
                aCursor.close();
                aCursor = resolver.query(Uri.parse(ContentUris2.getSegmentsUri(label)+"/parent/"+uuid), null, selection, args, "segIndx ASC, _id ASC LIMIT " + limit);
            }
        } catch (Exception e) {
            if(CnCLogger.Log.shouldLog(CnCLogLevel.ERROR))
            {
                CnCLogger.Log.log(CnCLogLevel.ERROR, "problem retrieving fragments for [" + uuid + "]", e);
            }
        } finally {
            if(aCursor!=null && aCursor.isClosed()==false)
            {
                aCursor.close();
            }
        }

        return frags;
    }

    /**
     * Only the URL, the encrypted flag and the parent UUID come from the descriptor. Every other
     * getter returns a fixed value, and the segment type is always 1.
     */
    public static class FDWrapper implements ISegment
    {
        /**
         * Set by addSegmentDescriptors before each observer call; one wrapper is reused for every
         * entry of a call.
         */
        public FragDescriptor descriptor;
        public String parentUuid;
        @Override
        public String getManifestSourceUUID()
        {
            return parentUuid;
        }

        @Override
        public String getUrl()
        {
            return descriptor.url;
        }

        @Override
        public double getDuration() {
            return 0;
        }

        @Override
        public Bundle getAttributes() {
            return null;
        }

        @Override
        public boolean isEncrypted() {
                   // This throws if descriptor has not been assigned; the same holds for
                   // getAssetUrl and getUrl.
                   return descriptor.encrypted ;
        }

        @Override
        public int getId() {
            return 0;
        }

        @Override
        public int getFileType() {
            return 1;
        }

        @Override
        public String getFileSubtype() {
            return null;
        }

        @Override
        public boolean getFastplay() {
            return false;
        }

        @Override
        public double getFastplayBitRate() {
            return 0;
        }

        @Override
        public int getSegmentIndex() {
            return 0;
        }

        @Override
        public double getExpectedSize() {
            return 0;
        }


        @Override
        public String getAssetUrl() {
                   return descriptor.url;
        }

        @Override
        public String getParentUuid() {
            return parentUuid;
        }


        @Override
        public int getSegmentType() {
            return 1;
        }


        @Override
        public String getFilePath() {
            return null;
        }

        @Override
        public boolean isDownloaded() {
            return false;
        }

        @Override
        public double getCurrentSize() {
            return 0;
        }

        @Override
        public int getErrorType() {
            return 0;
        }


        @Override
        public Bundle getExtras() {
            return null;
        }


        @Override
        public double getContentLength() {
            return 0;
        }
    }

    /**
     * Saves the segment descriptors parsed from a manifest file for this asset
     * to the persistent store (database), in batches.
     * @param fragments the segment descriptors to add
     * @param updateState whether the segment counts are updated and a refresh is scheduled
     * @param cb - callback
     * @return the number of segments added
     */
    public final int addSegmentDescriptors(List<FragDescriptor> fragments, boolean updateState, IEngVSegmentedFile.SegmentCallback cb)
    {   
        // make sure we have legit data
    	if(fragments==null)
			throw new IllegalArgumentException("aFragments cannot be null");
    	// The context comes from the global config, not from the caller.
    	Context context = null;
    	if((context = CommonUtil.getConfig().context)==null)
            throw new IllegalArgumentException("Invalid Context");
    	ContentResolver resolver = context.getContentResolver();
    	boolean verified = false;
    	Cursor aCursor = null;
        try
        {
            // Reads the asset's current status first. A missing or failing row leaves verified
            // false, so nothing is inserted and 0 is returned.
            aCursor = resolver.query(Uri.parse(ContentUris2.getAssetsUri(label)+"/cid/"+uuid), new String[] {"_id", "errorType"},null,null,null);
            if(aCursor!=null && aCursor.moveToFirst())
            {
                int cn = aCursor.getColumnIndex("errorType");
                int dlStatus = (int)aCursor.getLong(cn);
                if(CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                {
                    CnCLogger.Log.log(CnCLogLevel.DEBUG, "Current asset status is: " + dlStatus);
                }
                // statuses which still permit segments to be added
                if(dlStatus == 19 ||
                        dlStatus == -3 ||
                        dlStatus == -2 ||
                        dlStatus == -1 ||
                        dlStatus == 0 ||
                        (dlStatus >= 13 && dlStatus <= 17))
                {
                    verified = true;
                }

            }
            else
            {
                if(aCursor==null)
                {
                    if(CnCLogger.Log.shouldLog(CnCLogLevel.ERROR))
                    {
                        CnCLogger.Log.log(CnCLogLevel.ERROR, "Error in verifyCanAdd: returned cursor was null");
                    }
                }
                else
                {
                    if(CnCLogger.Log.shouldLog(CnCLogLevel.ERROR))
                    {
                        CnCLogger.Log.log(CnCLogLevel.ERROR, "Error in verifyCanAdd: returned cursor was empty.");
                    }
                }
            }
        }
        catch (Exception e) 
        {
        	if(CnCLogger.Log.shouldLog(CnCLogLevel.ERROR))
            	CnCLogger.Log.log(CnCLogLevel.ERROR, "error verifying HLS file instance", e);
        	verified = false;
        }
        finally 
        {
            if(aCursor!=null && aCursor.isClosed()==false)
            {
                aCursor.close();
            }
        }
    	
    	int added = 0;
        int frags = 0;
        int videoFrags = 0;
        if(verified) {

            // add the fragments for this asset in batches
            int totalFrags = fragments.size();
            final int FRAGS_PER_BATCH = 250;
            int n = Math.min(FRAGS_PER_BATCH, totalFrags);
            ContentProviderClient client = null;
            int m = 0;
            // Observer rewriting needs cb to be a ManifestParserHost.SegmentListener whose host
            // has an observer.
            boolean hasObserver = cb != null && ((ManifestParserHost.SegmentListener) cb).host.observer != null;
            FDWrapper wrapper = new FDWrapper();
            wrapper.parentUuid = this.uuid;
            try {
                client = resolver.acquireContentProviderClient(label);
                while (m < totalFrags) {
                    // create fragment value array
                    List<FragDescriptor> batch = fragments.subList(m, n);
                    ContentValues values[] = new ContentValues[batch.size()];
                    int batchFrags = 0;
                    int batchVideoFrags = 0;
                    for (int j = 0; j < batch.size(); ++j) {
                        FragDescriptor f = batch.get(j);
                        // let the manifest parser observer rewrite the segment url
                        if (!f.isRaw && hasObserver) {
                            wrapper.descriptor = f;
                            ManifestParserHost host = ((ManifestParserHost.SegmentListener) cb).host;
                            IManifestParserObserver observer = host.observer;
                            // The observer sees the asset and the wrapped entry. A non-empty URL
                            // that differs from the current one replaces f.url before the row is
                            // built.
                            String containedUrl = observer != null ? observer.didParseSegment(host.asset, wrapper) : null;
                            if (!(TextUtils.isEmpty(containedUrl)) && !containedUrl.equals(f.url)) {
                                f.url = containedUrl;
                            }
                        }

                        // create new values for add
                        values[j] = toContentValues(f, context);
                        
                        if(CnCLogger.Log.shouldLog(CnCLogLevel.VERBOSE))
                        {
                            CnCLogger.Log.log(CnCLogLevel.VERBOSE, "AssetUuid" + this.uuid.toString() + " addSegmentDescriptors: Adding Segment Values: "+values[j].toString());

                        }
                        if (!batch.get(j).isRaw) {
                            ++batchFrags;
                        	if (batch.get(j).fileType==2)
                                ++batchVideoFrags;
                        }
                    }

                    // push is the count the provider reports inserted, and m advances by it.
                    int push = client.bulkInsert(ContentUris2.getSegmentsUri(label), values);
                    // accumulate the total number of added records
                    m += push;
                    added += push;
                    frags += batchFrags;
                    videoFrags += batchVideoFrags;
                    if (push != batch.size()) {
                        if(CnCLogger.Log.shouldLog(CnCLogLevel.INFO))
                        {
                            CnCLogger.Log.log(CnCLogLevel.INFO, "Could not add fragments for asset");
                        }

                        // stop adding further batches
                        m = totalFrags;
                    }
                    n = Math.min((m + FRAGS_PER_BATCH), totalFrags);
                }
            } catch (Exception e) {
            	
            	if(CnCLogger.Log.shouldLog(CnCLogLevel.ERROR))
            		CnCLogger.Log.log(CnCLogLevel.ERROR, "failure bulk insert on fragment list", e);

            } finally {
                if(client!=null)
                {
                    client.release();
                }
                
            }
        }
        else {
        	if(CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
            {
                CnCLogger.Log.log(CnCLogLevel.DEBUG, "Failed to pass verifyCanAdd() check!");
            }
        }
        // Only with updateState are totals raised and a refresh scheduled, and this runs even when
        // nothing was inserted.
        if(updateState)
        {
            state2.segmentCount += frags;
            state2.videoSegmentCount += videoFrags;
        	if(CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
        		CnCLogger.Log.log(CnCLogLevel.DEBUG, "AssetUuid" + this.uuid.toString() + " addSegmentDescriptors: Added total frags " + frags + " of which video are " + videoFrags);
    		this.scheduleRefresh();
        }
        
        return added;
    }  

    /**
     * Called by the Manifest Parser to set fastplay flags based on the decision
     * processing.
     * 
     * @return the number of segments updated
     */
    public final int updateFastplayFlags(List<FragDescriptor> fragments)
    {
        // Updates existing rows with each descriptor's fastplay flag, bitrate and positive size
        // guess. Non-raw key entries match on URL and enc_data, other non-raw entries on URL, and
        // raw entries only when fileType 7. Any other raw entry is skipped and adds nothing to the
        // returned total.
        Uri uri;
        String selectionStmt = null;
        String[] selectionArgs = null;
    	Context context;
    	context = CommonUtil.getConfig().context;
        ContentResolver resolver = context.getContentResolver();
        uri = ContentUris2.getSegmentsUri(label);
        int total = 0;
		for(FragDescriptor fd : fragments)
        {
            if(fd.isRaw==false)
            {
            	if(fd.encrypted==true)
            	{
	                selectionStmt = "parentUuid=? AND enc_fragment=1 AND assetUrl=? AND enc_data=?";
	                selectionArgs = new String[] { this.uuid, fd.url, fd.encData };
            	}
            	else
            	{
	                selectionStmt = "parentUuid=? AND isRaw=0 AND assetUrl=?";
	                selectionArgs = new String[] { this.uuid, fd.url };
            	}
            }
            else
            {
                // only support fastplay on raw assets of type 7
                if(fd.fileType == 7)
                {
                	selectionStmt = "parentUuid=? AND isRaw=1 AND assetUrl=?";
	                selectionArgs = new String[] { this.uuid, fd.url };
                }
                else
                {
                    continue;
                }
            }
            ContentValues values = new ContentValues();
            values.put("fastplay", fd.fastplay);
            values.put("fpBitRate", fd.fpBitRate);
            if( fd.expectedSize > 0)
            {
                values.put("expectedSize", fd.expectedSize);
            }
            
            int match = resolver.update(uri, values, selectionStmt, selectionArgs);
            total += match;
            // Logged whenever the match count is not exactly one, zero included.
            if(match!=1 && CnCLogger.Log.shouldLog(CnCLogLevel.WARN))
            {
                CnCLogger.Log.log(CnCLogLevel.WARN, "Fastplay segment update matched more than one segment!");
            }
        }
        
        // notify any observers that the fastplay flags have changed
        if(total>0)
        {
        	// Observers of the label's assets/fastplay URI are notified once if any row changed.
        	resolver.notifyChange(Uri.parse(new StringBuilder("content://").append(label).append("/assets/fastplay").toString()), null);
        }
        return total;
    }

    @Override
    public String toString()
    {
        return new StringBuilder("VirtuosoSegmentedFile:[ asset: ").append(assetId).append(", curr_size: ").append(currentSize.longValue())
                .append(", expected_size: ").append((long) expectedSize).append(", frags: [ total: ").append(state2.segmentCount)
                .append(", complete: ").append(state2.completedCount.get()).append("], videofrags: [ total: ").append(state2.videoSegmentCount)
                .append(", complete: ").append(state2.failedCount.get()).append("]]").toString();
    }


    public static int MAX_SEGMENTS;
    /**
     * Written as the pending column; clearSegments returns early while it is false.
     */
    public boolean enabled = true;
    public String manifestText = "";
    public byte[] manifestBytes = null;
    public long downloadedSize = 0L;
    public long expectedTotalSize = 0L;
    public long completedTime = 0L;
    public long lastUpdated = -1L;
    public int bitrateLimit = -1;
    public int resolutionLimit = -1;
    public String playlistUrl;
    public String localPath;
    public String baseUrl;

    /**
     * One segment row. It shares the parent's state2 and currentSize objects, so size changes and
     * completion here move the parent's totals and progress.
     */
    public static class VirtuosoFileSegment implements FileSegment
    {
        /**
         * A descriptor-built segment has no row yet (rowId -1). It is pending unless raw, is
         * queued with errorType 1, and takes its segment index from retryCount.
         */
        public VirtuosoFileSegment(FragDescriptor d, VirtuosoSegmentedFile parent) {
            assetId = parent.assetId;
            assetFolder = parent.getBaseUrl2();
            contentUri = parent.contentUri;
            state = parent.state2;
            parentProgress = parent.currentSize;

            assetUrl = d.url;
            filePath = null;
            rowId = -1;
            expectedSize = -1;
            contentLength = 0;
            currentSize = 0;
            duration = d.duration;
            pending = !d.isRaw;
            errorType = 1;
            fileType = d.fileType;
            active = false;
            encFragment = d.encrypted;
            encData = d.encData;
            encMethod = d.encMethod;
            customHeaders = null;
            isRaw = d.isRaw;
            fileSubtype = d.fileSubtype;
            mimeType = null;
            rawId = d.rawId;
            rawTag = d.rawTag;
            rawData = d.rawData;
            rawAttribs = d.rawAttribs;
            rawParent = d.rawParent;
            lastPercentContribution = new Double(0);
            containsAd = 0;
            fastplay = d.fastplay;
            fpBitRate = 0;
            segmentIndex = d.retryCount;
        }

        /**
         * Every value comes from the row. completeTime starts at -1, so getContentValues does not
         * write it until start runs.
         */
        public VirtuosoFileSegment( Cursor c, VirtuosoSegmentedFile parent)
        {
            assetId = parent.assetId;
            assetFolder = parent.getBaseUrl2();
            contentUri = parent.contentUri;
            state = parent.state2;
            parentProgress = parent.currentSize;


            assetUrl =  c.getString(c.getColumnIndex("assetUrl"));

            filePath =  c.getString(c.getColumnIndex("filePath"));
            rowId = c.getInt(c.getColumnIndex("_id"));
            expectedSize = c.getLong(c.getColumnIndex("expectedSize"));
            contentLength = c.getLong(c.getColumnIndex("contentLength"));
            currentSize = c.getLong(c.getColumnIndex("currentSize"));
            errorType = (int)c.getLong(c.getColumnIndex("errorType"));
            pending = c.getShort(c.getColumnIndex("pending")) == 1;
            duration = c.getLong(c.getColumnIndex("duration"));

            active = false;
            completeTime = -1;

            encFragment = c.getShort(c.getColumnIndex("enc_fragment")) == 1;
            encData = c.getString(c.getColumnIndex("enc_data"));
            encMethod = c.getString(c.getColumnIndex("enc_method"));

            customHeaders = c.getString(c.getColumnIndex("customHeaders"));
            httpStatusCode=c.getInt(c.getColumnIndex("httpStatusCode"));

            isRaw = c.getShort(c.getColumnIndex("isRaw")) == 1;
            rawTag = c.getString(c.getColumnIndex("rawTag"));
            rawData= c.getString(c.getColumnIndex("rawData"));
            fileType = c.getInt(c.getColumnIndex("fileType"));
            fileSubtype = c.getString(c.getColumnIndex("fileSubtype"));
            mimeType = c.getString(c.getColumnIndex("mimeType"));
            rawAttribs = c.getString(c.getColumnIndex("rawAttribs"));
            rawId = c.getInt(c.getColumnIndex("rawId"));
            rawParent = c.getInt(c.getColumnIndex("rawParent"));
            // lastPercentContribution is stored as raw double bits, matching getContentValues.
            lastPercentContribution = Double.longBitsToDouble(c.getLong(c.getColumnIndex("lastPercentContribution")));
            containsAd = c.getInt(c.getColumnIndex("containsAd"));
            fastplay = c.getInt(c.getColumnIndex("fastplay"));
            fpBitRate = c.getInt(c.getColumnIndex("fpBitRate"));
            segmentIndex = c.getInt(c.getColumnIndex("segIndx"));
        }
        @Override
        public int getRawId() {
            return rawId;
        }
        @Override
        public int getRawParent() {
            return rawParent;
        }
        @Override
        public int getErrorType() {
            return errorType;
        }
        /**
         * For EXT-X-MAP rows, inserts rowId+1 and '-' after the first '/' in rawData, otherwise
         * after five characters, or at the start when rawData has five characters or fewer.
         * Example with rowId 42: URI="audio/init.mp4" gives URI="audio/43-init.mp4".
         */
        @Override
        public String getPlaybackPath() {
            String path = rawData;
            if ((rawTag != null) && rawTag.equals("#EXT-X-MAP"))
            {
                int prefix=5;
                if (rawData.contains("/")) {
                    prefix = rawData.indexOf("/")+1;
                }else if (rawData.length()<=prefix){
                    prefix=0;
                }
                path = rawData.substring(0,prefix) + (rowId + 1) + "-" + rawData.substring(prefix);
            }
            return path;
        }
        @Override
        public double getContentLength() {
            return contentLength;
        }
        @Override
        public String getAssetId() {
            return assetId;
        }
        @Override
        public int getId() {
            return rowId;
        }
        @Override
        public int getType() {
            return fileType;
        }
        /**
         * When a file path is set, the file's length becomes the current size, which also pushes
         * the difference into the parent's total.
         */
        @Override
        public double getCurrentSize() {
            if (!TextUtils.isEmpty(filePath))
                updateCurrentSize(new File(filePath).length());
            return currentSize;
        }
        @Override
        public double getExpectedSize() {
            return expectedSize;
        }
        @Override
        public String getAssetUrl() {
            return assetUrl;
        }
        @Override
        public String getExistingFilePath() {
            String ret = null;
            FileExistence f = new FileExistence();
            // the path is only reported when the asset's storage check returns 1
            if (f.check(assetId) == 1)
                ret = filePath;
            return ret;
        }
        @Override
        public String getFilePath() {
            return filePath;
        }
        @Override
        public long getDuration() {
            return duration;
        }
        @Override
        public boolean isActive() {
            return active;
        }
        @Override
        public boolean isPending() {
            return pending;
        }
        @Override
        public boolean isEncrypted() {
            return encFragment;
        }
        @Override
        public String getEncData() {
            return encData;
        }
        @Override
        public String getEncMethod() {
            return encMethod;
        }

        @Override
        public boolean isRaw() {
            return isRaw;
        }
        @Override
        public String getRawTag() {
            return rawTag;
        }
        @Override
        public String getRawAttribs() {
            return rawAttribs;
        }
        /**
         * Returns the part before TEMPLATED_CNC_SUBFOLDER, so
         * "0/audio-enTEMPLATED_CNC_SUBFOLDERv1" gives "0/audio-en". With no marker it returns the
         * whole value, and null or empty as is.
         */
        @Override
        public String getSubfolder() {
            String pattern = "TEMPLATED_CNC_SUBFOLDER";

            String []parts =  (!TextUtils.isEmpty(fileSubtype) ? fileSubtype.split(pattern) : new String[0]);
            if (parts.length > 0)
                return parts[0];
            return fileSubtype;
        }

        @Override
        public Bundle getHeaders() {
            return CommonUtil.parseBundleFromJson(customHeaders,  "headers");
        }

        @Override
        public String getMimeType() {
            return mimeType;
        }

        @Override
        public int getHttpStatusCode() {
            return httpStatusCode;
        }

        @Override
        public void clearFilePath(String path) {
            filePath = null;
        }
        @Override
        public void setAssetUrl(String url) {
            assetUrl = url;
        }
        @Override
        public void setExpectedSize(double sz) {
            expectedSize = sz;
        }
        @Override
        public void setContentLength(double sz) {
            contentLength = sz;
        }
        @Override
        public void setAssetId(String id) {
            assetId = id;
        }
        @Override
        public void setPending(boolean b) {
            pending = b;
        }
        @Override
        public void setActive(boolean b) {
            active = b;
        }
        @Override
        public void setHttpStatusCode(int code){httpStatusCode=code;}
        @Override
        public void setErrorType(int error) {
            errorType = error;
        }
        @Override
        public void setMimeType(String type) {
            mimeType = type;
        }
        /**
         * fastplay is passed as the segment type, so fastplay-only (2) files go under "fp".
         */
        @Override
        public void updateFilePath() {
            filePath = buildSegmentPath(assetUrl,rowId,assetFolder,fileSubtype, encFragment,fastplay,containsAd == 1);
        }
        /**
         * Sets the size, then moves the parent's progress by the change in this segment's share.
         */
        @Override
        public void updateProgress(double p) {
            updateCurrentSize(p);
            updateFractionComplete();

        }
        /**
         * Marks the segment done: errorType 10, not pending, active, size snapped to expectedSize
         * when known, completedCount raised, and progress updated.
         */
        @Override
        public void start() {
            completeTime = System.currentTimeMillis() / 1000;
            errorType = 10;
            pending = false;
            active = true;
            if (expectedSize > -1) {
                updateCurrentSize(expectedSize);
            }
            state.completedCount.incrementAndGet();
            updateFractionComplete();
        }

        @Override
        public boolean isFastplayReady() {
            // Ready only when the segment has a fastplay value and a positive size guess.
            return (fastplay > 0 && expectedSize>0);
        }
        @Override
        public boolean hasFastplay() {
            return (fastplay > 0);
        }
        @Override
        public boolean isFastplayOnly() {
            return (fastplay == 2);
        }

        @Override
        public ContentValues getContentValues(boolean requestOnly) {
            ContentValues values = new ContentValues();
            // requestOnly writes only the request columns. Otherwise it writes the state columns,
            // including completeTime only once it has been set.
            if (requestOnly) {
                values.put("assetUrl", assetUrl);
                values.put("customHeaders", customHeaders);
            } else {
                values.put("currentSize", currentSize);
                values.put("expectedSize", expectedSize);
                values.put("contentLength", contentLength);
                values.put("errorType", errorType);
                values.put("httpStatusCode", httpStatusCode);
                values.put("filePath", filePath);
                values.put("pending", pending ? 1 : 0);
                values.put("fileType", fileType);
                values.put("fileSubtype", fileSubtype);
                values.put("mimeType", mimeType);
                values.put("lastPercentContribution", Double.doubleToRawLongBits(lastPercentContribution.doubleValue()));
                if (completeTime > 1) {
                    values.put("completeTime", completeTime);
                }
                values.put("containsAd", containsAd);
                values.put("fastplay", fastplay);
                values.put("fpBitRate", fpBitRate);
            }
            return values;
        }

        /**
         * Updates this segment's row by rowId. A failure, or no matching row, returns false.
         */
        @Override
        public boolean save(Context context, boolean requestOnly) {
            if (context == null) {
                throw new IllegalArgumentException("Invalid Context");
            }
            ContentResolver resolver = context.getContentResolver();
            int count = 0;
            try
            {
                count = resolver.update(ContentUris.withAppendedId(ContentUris2.toUri(contentUri), rowId), getContentValues(requestOnly), null, null);
            } catch (Exception e) {
                if (CnCLogger.Log.isEnabled(CnCLogLevel.ERROR))
                    CnCLogger.Log.log(CnCLogLevel.ERROR, "failed updating fragment", e);
            }
            return count > 0;
        }

        /**
         * Takes another segment's state and writes it straight to this row. fileSubtype comes from
         * getSubfolder, so only the part before the subfolder marker is kept, and filePath is null
         * unless the other asset's storage check returns 1.
         */
        @Override
        public void copyFrom(Context context, FileSegment seg) {

            filePath = seg.getExistingFilePath();
            assetUrl = seg.getAssetUrl();
            expectedSize = seg.getExpectedSize();
            contentLength = seg.getContentLength();
            currentSize = seg.getCurrentSize();
            pending = seg.isPending();
            duration = seg.getDuration();
            encFragment = seg.isEncrypted();
            encData = seg.getEncData();
            encMethod = seg.getEncMethod();
            httpStatusCode=seg.getHttpStatusCode();
            errorType = seg.getErrorType();
            fileType = seg.getType();
            fileSubtype = seg.getSubfolder();
            active=seg.isActive();
            mimeType = seg.getMimeType();
            segmentIndex = seg.getSegmentIndex();

            ContentValues values = new ContentValues();
            values.put("filePath", filePath);
            values.put("assetUrl", assetUrl);
            values.put("currentSize", currentSize);
            values.put("expectedSize", expectedSize);
            values.put("contentLength", contentLength);
            values.put("errorType", errorType);
            values.put("httpStatusCode",  httpStatusCode);
            values.put("pending", pending ? 1 : 0);
            values.put("fileType", fileType);
            values.put("fileSubtype", fileSubtype);
            values.put("mimeType", mimeType);
            values.put("duration", duration);
            values.put("enc_fragment", encFragment);
            values.put("enc_data", encData);
            values.put("enc_method", encMethod);
            values.put("segIndx", segmentIndex);


            ContentResolver resolver = context.getContentResolver();
            try
            {
                int result = resolver.update(ContentUris.withAppendedId(ContentUris2.toUri(contentUri), rowId), values, null, null);
                if (result != 1) {
                    if (CnCLogger.Log.isEnabled(CnCLogLevel.WARN))
                        CnCLogger.Log.log(CnCLogLevel.WARN, "Failed to save fragment update on copy");
                }
            } catch (Exception e) {
                if (CnCLogger.Log.isEnabled(CnCLogLevel.ERROR))
                    CnCLogger.Log.log(CnCLogLevel.ERROR, "failed copy fragment", e);
            }


        }

        @Override
        public PlaybackInfo toPlaybackInfo() {


            return new PlaybackInfo(filePath,
                    assetUrl,
                    rowId,
                    errorType,
                    contentLength,
                    mimeType,
                    fileSubtype,
                    encFragment,
                    fastplay,
                    containsAd);

        }

        @Override
        public boolean isFastplayAd() {

            return containsAd == 2;
        }
        @Override
        public boolean isAdFragment() {

            return containsAd == 1;
        }
        @Override
        public void markFastplayAd(boolean isAd) {
            containsAd=2;
        }
        @Override
        public void markAd(boolean isAd) {
            containsAd=1;
        }

        @Override
        public int getSegmentIndex() {
            return segmentIndex;
        }

        /**
         * Adds to the parent's progress only the change in this segment's share since the last
         * call. Example: 40 segments give weight 0.025; at 500,000 of 2,000,000 bytes the share is
         * 0.25*0.025 = 0.00625, and with 0.0025 already counted, 0.00375 is added. An unknown
         * expectedSize counts as a fraction of 0.
         */
        public final void updateFractionComplete()
        {
            //Fraction of this segment downloaded so far
            double fractionOfSegment = expectedSize <= 0 ? 0 : currentSize / expectedSize ;

            //Check Weight of Segment compared with parent
            double segmentWeight = computeProgress(state);

            //1 % of a segment, computed once and kept in the shared state
            double averageSize = 0;
            if (state.averageSize.get() > 0) {
                averageSize = state.averageSize.get();
            } else if (state.segmentCount != 0) {
                averageSize = computeProgress(state) / 100;
                state.averageSize.getAndSet(averageSize);
            }

            //Overall % of Total
            double fractionOfParent = fractionOfSegment * segmentWeight;

            if (CnCLogger.Log.isEnabled(CnCLogLevel.VERBOSE)) {
                CnCLogger.Log.log(CnCLogLevel.VERBOSE, "Segment " + rowId + " Calculating fraction complete for Parent: segmentWeight = " + segmentWeight);
                CnCLogger.Log.log(CnCLogLevel.VERBOSE, "Segment " + rowId + " Calculating fraction complete for Parent: mCurrentSize = " + currentSize);
                CnCLogger.Log.log(CnCLogLevel.VERBOSE, "Segment " + rowId + " Calculating fraction complete for Parent: mExpectedSize = " + expectedSize);
                CnCLogger.Log.log(CnCLogLevel.VERBOSE, "Segment " + rowId + " Calculating fraction complete for Parent: 1 % of segment = " + averageSize);
                CnCLogger.Log.log(CnCLogLevel.VERBOSE, "Segment " + rowId + " Calculating fraction complete for Parent: fraction of segment = " + fractionOfSegment);
                CnCLogger.Log.log(CnCLogLevel.VERBOSE, "Segment " + rowId + " Calculating fraction complete for Parent: fraction of parent = " + fractionOfParent);
            }
            double newPercentForSegment = fractionOfParent - lastPercentContribution;

            if (CnCLogger.Log.isEnabled(CnCLogLevel.VERBOSE)) {
                CnCLogger.Log.log(CnCLogLevel.VERBOSE, "Current Percentage contributed by segment " + rowId + " is " + lastPercentContribution);
                CnCLogger.Log.log(CnCLogLevel.VERBOSE, "Current Fraction of Parent upd by segment " + rowId + " is " + fractionOfParent);
                CnCLogger.Log.log(CnCLogLevel.VERBOSE, "new contribution %  to Parent  by segment " + rowId + " is " + newPercentForSegment);
            }
            lastPercentContribution += newPercentForSegment;

            if (CnCLogger.Log.isEnabled(CnCLogLevel.VERBOSE)) {
                CnCLogger.Log.log(CnCLogLevel.VERBOSE, "CNew Calc Percentage contributed by segment " + rowId + " is " + lastPercentContribution);
                CnCLogger.Log.log(CnCLogLevel.VERBOSE, "applying new contribution to ongoing");
            }
            double ongoingFraction = state.progress.addAndGet(newPercentForSegment);
            if (CnCLogger.Log.isEnabled(CnCLogLevel.VERBOSE))
                CnCLogger.Log.log(CnCLogLevel.VERBOSE, "Current Ongoing Fraction = " + ongoingFraction);

        }

        /**
         * Pushes the change in size into the parent's current size. Only positive changes below
         * 0.00001 are ignored; decreases always apply, and the parent total is clamped at 0.
         */
        public final synchronized void updateCurrentSize(double sz)
        {
            double size = sz - currentSize;
            // segment size update, don't care about small differences in size
            if (size >= 0.00001 || size <= 0.0)
            {
                double total  = parentProgress.addAndGet(size);

                //keep the parent total from going negative
                if (total<0) {
                    total=0;
                    parentProgress.set(total);
                }
                currentSize = sz;
            }
        }

        public String assetId;
        //base folder of the parent, used to build the segment's file path
        public String assetFolder;
        public String filePath = null;
        public String assetUrl = null;
        /**
         * -1 until the row exists; save and copyFrom address the row by this id.
         */
        public int rowId = -1;
        public double expectedSize = -1.0;
        public double contentLength = -1.0;
        public double currentSize = 0.0;
        public long duration = 0L;
        public boolean pending = false;
        public int errorType = 0;
        public int fileType;
        public boolean active = false;
        public int httpStatusCode = 0;
        /**
         * The parent's SegmentedFileState, shared by all of its segments.
         */
        public SegmentedFileState state;

        public long completeTime = -1L;
        public String encData = null;
        public String encMethod = null;
        public boolean encFragment = false;
        /**
         * The parent's currentSize; updateCurrentSize adds to it.
         */
        public CommonUtil.AtomicDouble parentProgress;
        public String customHeaders;
        public boolean isRaw;
        public String rawTag;
        public String rawData;
        public String rawAttribs;
        public int rawParent;
        /**
         * Copied from the parent and turned into the row URI by save and copyFrom.
         */
        public String contentUri;
        public String mimeType;
        public String fileSubtype;
        public int rawId;
        /**
         * Share of parent progress this segment has added so far.
         */
        public  Double lastPercentContribution = new Double(0.0);
        //1 = ad content
        //2 = fast-play ad content
        public int containsAd;
        public int fastplay;
        //fastplay bitrate
        public int fpBitRate;
        public int segmentIndex;


    }

    /**
     * Pages through segment rows as PlaybackInfo values. assetId holds the label passed by
     * queryFirst and is used to build the content URI.
     */
    public static class PlaybackInfoQueryResult implements PlaybackInfoQuery {
        public Cursor cursor;
        public VirtuosoSegmentedFile parent;
              public String assetId;
              public String selection;
              public String[] selectionArgs;
              public ContentResolver resolver;

        public int offset = 0;
        public int limit = -1;

        public boolean hasRows = false;
        /**
         * Cursor column indexes, looked up in columnNames order on every page.
         */
        public int[] columnIndexes = new int[10];
        /**
         * The order must match the PlaybackInfo constructor arguments in nextInfo.
         */
        public static String[] columnNames = new String[]{ "filePath", "assetUrl", "_id", "errorType",
                "contentLength", "mimeType", "fileSubtype", "enc_fragment", "fastplay"
                , "containsAd" };

        public PlaybackInfoQueryResult(VirtuosoSegmentedFile parent, Context context, String assetId, String selection, String[] selectionArgs)
        {
            this.parent = parent;
            this.selection = selection;
            this.selectionArgs = selectionArgs;
            this.assetId = assetId;
            this.resolver = context.getContentResolver();
            try {
                loadBatch();
            } catch (Exception e) {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "problem retrieving fragments for [" + parent.uuid + "]", new Object[]{ e });
                hasRows = false;
            }
        }

        @Override
        public void setLimit(int max) {
            // Cap on the total rows returned; 0 or less means no cap. It takes effect from the
            // next page load.
            this.limit = max;
        }

        public void close() {
            if ( cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

        @Override
        public boolean hasResults() {
            return hasRows;
        }

        /**
         * Advances the cursor. At the end of a page it loads the next page and calls itself; an
         * empty page sets hasRows false and returns null.
         */
        @Override
        public PlaybackInfo nextInfo() {
            PlaybackInfo info = null;
            if ( cursor != null && cursor.getCount() > 0 )
            {
                boolean advanced;
                if ( cursor.isBeforeFirst()) {
                    advanced = cursor.moveToFirst();
                }
                else {
                    advanced = cursor.moveToNext();
                }
                if ( !advanced )
                {
                    loadBatch();
                    return nextInfo();
                }
                info = new PlaybackInfo(
                        cursor.getString(columnIndexes[0]),
                        cursor.getString(columnIndexes[1]),
                        cursor.getInt(columnIndexes[2]),
                        cursor.getInt(columnIndexes[3]),
                        cursor.getDouble(columnIndexes[4]),
                        cursor.getString(columnIndexes[5]),
                        cursor.getString(columnIndexes[6]),
                        cursor.getShort(columnIndexes[7]) == 1,
                        cursor.getInt(columnIndexes[8]),
                        cursor.getInt(columnIndexes[9])

                );
            }
            else
            {
                hasRows = false;
            }
            return info;
        }

        // Loads the next page of at most 1000 rows, never going past the optional overall limit.
        public final void loadBatch()
        {
            // Example: a limit of 2500 at offset 2000 loads 500 rows. At offset 2500 the page size
            // is 0, so no query runs and hasRows turns false.
            if ( cursor != null && !cursor.isClosed() )
            {
                cursor.close();
                cursor = null;
            }

            String sortOrder;
            int limit = this.limit <= 0 ? 1000 :this.limit - this.offset < 1000 ? this.limit - this.offset : 1000 ;
            if ( limit > 0 )
            {
                Uri uri = Uri.parse(ContentUris2.getContentUri(assetId) + "/parent/" + parent.uuid);
                // %1d and %2d are minimum widths, so the numbers print in full.
                sortOrder = String.format("segIndx ASC, _id ASC LIMIT %1d, %2d", offset, limit);
                cursor = resolver.query(uri, columnNames, selection, selectionArgs, sortOrder);
                offset += limit;
            }
            else
            {
                cursor = null;
            }
            hasRows = ( cursor != null && cursor.getCount() > 0 );
            if ( hasRows )
            {
                for ( int i = 0; i < columnIndexes.length; ++i )
                {
                    columnIndexes[i] = cursor.getColumnIndex(columnNames[i]);
                }
            }
        }
    }

    /**
     * Same paging as PlaybackInfoQueryResult, but it returns VirtuosoFileSegment objects with
     * every column and has no overall cap.
     */
    public static class SegmentQueryResult implements SegmentQuery {
        public Cursor cursor;
        public VirtuosoSegmentedFile parent;
               public String assetId;
               public String selection;
               public String[] selectionArgs;
               public ContentResolver resolver;

        public int offset = 0;
        public boolean hasRows = false;


        public SegmentQueryResult(VirtuosoSegmentedFile parent, Context context, String assetId, String selection, String[] selectionArgs)
        {
            this.parent = parent;
            this.selection = selection;
            this.selectionArgs = selectionArgs;
            this.assetId = assetId;
            this.resolver = context.getContentResolver();
            try {
                loadBatch();
            } catch (Exception e) {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "problem retrieving fragments for [" + parent.uuid + "]", new Object[]{ e });
                hasRows = false;
            }
        }

        public void close() {
            if ( cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

        @Override
        public boolean hasRows() {
            return hasRows;
        }

        /**
         * Same advance-and-reload rule as nextInfo; the end is reached when a page comes back
         * empty.
         */
        @Override
        public ISegment nextSegment() {
            VirtuosoFileSegment segment = null;
            if ( cursor != null && cursor.getCount() > 0 )
            {
                boolean advanced;
                if ( cursor.isBeforeFirst()) {
                    advanced = cursor.moveToFirst();
                }
                else {
                    advanced = cursor.moveToNext();
                }
                if ( !advanced )
                {
                    loadBatch();
                    return nextSegment();
                }
                segment = new VirtuosoFileSegment( cursor, parent );
            }
            else
            {
                hasRows = false;
            }
            return segment;
        }

        // Loads the next page of 1000 segment rows.
        public final void loadBatch()
        {
            if ( cursor != null && !cursor.isClosed() )
            {
                cursor.close();
                cursor = null;
            }

            Uri uri = Uri.parse( ContentUris2.getContentUri(assetId) + "/parent/" + parent.uuid );
            String sortOrder = String.format("segIndx ASC, _id ASC LIMIT %1d, %2d", offset, 1000 );
            cursor = resolver.query(uri, null, selection, selectionArgs, sortOrder);
            offset += 1000;
            hasRows = ( cursor != null && cursor.getCount() > 0 );
        }
    }

}
