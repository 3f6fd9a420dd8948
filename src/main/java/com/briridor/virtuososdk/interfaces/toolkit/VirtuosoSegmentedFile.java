package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.briridor.virtuososdk.drm.DrmRefreshWorker;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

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

/**
 * Segmented file defines an asset composed of segments described by a
 * playlist or manifest file.  The manifest is stored as part of the
 * segmented file object, optionally in compressed form.
 *
 */
public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile {

    public static final int MAX_FRAGMENTS = 100;
    
    @Override
    public long getDuration2() {
        return targetDuration;
    }

    @Override
    public void setHeader(String encType, String hlsVersion) {
        this.keyUrl = encType;
        this.hlsVersion = hlsVersion;
    }

    @Override
    public String getManifestUrl2() {
        return this.protectionUuid;
    }

    /**
     * Contains meta data about a fragment / segment contained within a manifest.
     * 
     *
     */
    public static class FragDescriptor {
        public String url;
        public String rawTag;
        public String rawData;
        public String rawAttribs;
        public long duration;
        public int rawParent;
        public int rawId;
        public boolean isRaw = false;
        public boolean containsAd = false;
        public int fileType;
        public String fileSubtype;
        public int fastplay = 0;
        public int fpBitRate = 0;
        public boolean encrypted;
        public String encData;
        public String encMethod;

        public long expectedSize = -1;
        public int retryCount = 0;

        public FragDescriptor() {}
    }

    public boolean active = true;
    public String keyUrl;
    public String hlsVersion;
    public String manifest = "";
    public byte[] cachedData = null;
    public long bitrate = 0;
    public long totalBytes = 0;
    public long targetDuration = 0;
    /** summed duration of the segment list. */
    public long durationSeconds = -1;
    
    /**
     * Its counters are atomic so that concurrent segment work can update them without locks.
     */
    public static final class SegmentedFileState {
        public int segmentCount = 0;
        public int videoSegmentCount = 0;
        public AtomicInteger completedCount = new AtomicInteger(0);
        public AtomicInteger failedCount = new AtomicInteger(0);
        public CommonUtil.AtomicDouble progress = new CommonUtil.AtomicDouble(0.0);
        public AtomicInteger activeCount = new AtomicInteger(0);
        public CommonUtil.AtomicDouble downloadRate = new CommonUtil.AtomicDouble(0.0);
        public CommonUtil.AtomicDouble averageSize = new CommonUtil.AtomicDouble(0.0);
    }

    public SegmentedFileState state2;

    public static final class ExistingSegmentState {
        public String mimeType;
        public double contentLength;
        public int httpStatusCode;
        public int errorType;
        public String filePath;
        public double currentSize;
        public double expectedSize;
    }

    /**
     * This stays null until existing segments are recorded.
     */
    public HashMap<String, ExistingSegmentState> existingSegments = null;

    public int width = -1;
    public int height = -1;
    
    public String filePath;
    public String protectionUuid;
    public boolean hasAllLicenses;

    public boolean isProtected;
    public boolean unsupportedProtection;

    public String hlsCodecs;
    public List<FileSegment> segments = null;

    public SegmentSizeStats sizeStats = new SegmentSizeStats();

    public CommonUtil.AtomicDouble averageSize = new CommonUtil.AtomicDouble(0.0);

    /**
     * Constructor.
     */
    public VirtuosoSegmentedFile() {
        this(4);
    }

    public static byte[] compress(String str) throws IOException {
        // The size is only an initial buffer hint.
        ByteArrayOutputStream obj = new ByteArrayOutputStream(str.length());
        GZIPOutputStream gzip = new GZIPOutputStream(obj);
        // getBytes() uses the platform default charset. decompress() decodes with the same
        // default, so the two must stay paired.
        gzip.write(str.getBytes());
        gzip.close();
        byte[] compressed = obj.toByteArray();
        obj.close();
        return compressed;
    }

    /**
     * Input that is not gzip data throws IOException.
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
        String downloadUrl = null;
        
        String[] sub = {};
        if(!TextUtils.isEmpty(subFolder)) {
            // The marker is split as a regular expression, but it has no special characters. Only
            // the first two parts are used, joined as "first/second".
            sub = subFolder.split("TEMPLATED_CNC_SUBFOLDER");
        }
        String subFolder2 = null;
        if(sub.length > 1) {
            subFolder2 = sub[0] + "/" + sub[1];
        } else if (sub.length > 0) {
            subFolder2 = sub[0];
        }
        // Type 2 segments always go under "fp", with the sub-folder, if any, below it.
        if(segmentType==2) {
            subFolder2 = "fp".concat(subFolder2!=null?"/".concat(subFolder2):"");
        }

        if(!TextUtils.isEmpty(line)) {
            try {
                StringBuilder destination = new StringBuilder();
                // The base path is joined with no separator, so it must end with "/".
                destination.append(basePath);

                if(subFolder2 != null) {
                    destination.append(subFolder2);
                    destination.append("/");
                    File subdir = new File(destination.toString());
                    if (!subdir.exists()) {
                        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Creating directory: " + destination.toString(), new Object[0]);
                        }
                        try {
                            // A failed mkdirs is only logged, and the path is still returned.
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

                String prefix = Integer.toString(index);
                if(containsAd) {
                    // The random part is the UUID string from offset 14, 22 characters. This keeps
                    // names unique across repeated ad fragments.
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
                    // For example, index 3 and ".../seg_3.ts" give "3-seg_3.ts". A URL whose path
                    // ends in "/" gives "3.ts".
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
                // A key replaces the file name with "key<index>.key" in the same directory.
                downloadUrl = downloadUrl.substring(0, downloadUrl.lastIndexOf("/"))+"/key"+index+".key";
            }
        }
        return downloadUrl;
    }
    
    /**
     * The clause order must match buildPathParts with the same two values, so each "?" gets its
     * argument. When both are empty, the fallback still has one placeholder.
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
     * This returns 1/segmentCount as the per-segment share, for example 0.25 for 4 segments. The
     * value is cached in downloadRate. Zero segments yield 0.0 and leave downloadRate untouched.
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
        // The compare-and-set only replaces an exact positive 0.0, so the first thread to store
        // wins. Every caller then returns the stored value, not necessarily its own.
        d.downloadRate.bits.compareAndSet(Double.doubleToRawLongBits(0.0), Double.doubleToRawLongBits(prog));
        return d.downloadRate.get();
    }

    /** @return the selection arguments that match {@link #buildSelection(String, String)} */
    public static String[] buildPathParts(String subFolderBase, String subFolder) {
        // Called with the same values as buildSelection, this returns as many arguments, in the
        // same order.
        if(!TextUtils.isEmpty(subFolderBase) && !TextUtils.isEmpty(subFolder)) {
            return new String[]{ subFolderBase, subFolder };
        } else if(!TextUtils.isEmpty(subFolder)) {
            return new String[]{ subFolder };
        }
        return new String[] { subFolderBase };
    }

    /**
     * Each playlist entry i needs at least two timings in totals.get(i) and at least maxFragments
     * fragments, or get() throws IndexOutOfBoundsException.
     */
    public final void collectFragments(List<ManifestSource> playlist, List<List<FragmentTiming>> totals, long target, List<FragDescriptor> results, List<FragDescriptor> results2, int maxFragments) {
        for(int i=0; i<playlist.size(); i++) {
            ManifestSource plist = playlist.get(i);
            List<FragmentTiming> duration = totals.get(i);
            long t6 = duration.get(0).timestamp;
            long t10 = duration.get(1).timestamp;
            // Alternate rates equal to the target, or to each other, are dropped by setting them
            // to -1, so no fragment is added twice for one rate.
            if(t6==target) {
                t6 = -1;
            }
            if(t10==target || t10==t6) {
                t10 = -1;
            }
            for(int j=0; j<maxFragments; j++) {
                HssFragmentInfo f = plist.fragments.get(j);
                FragDescriptor fd = createHssFragment(f, target);
                // The rate is narrowed to int. Target-rate descriptors get fastplay 1 and go to
                // results; alternate-rate descriptors get fastplay 2 and go to results2.
                fd.fpBitRate = (int) target;
                fd.fastplay = 1;
                results.add(fd);
                // Only a positive alternate rate produces an extra descriptor.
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

    @Override
    public int getFragmentCount() {
        return state2.segmentCount;
    }

    @Override
    public void downloadSegment(SegmentFilter filter, int targetBitrate, String file,
                          IEngVSegmentedFile.SegmentCallback callback, SegmentObserver.Callback observer)
            throws AssetCreationFailedException {
        Context context = CommonUtil.getConfig().context;
        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "AssetUuid: " + this.uuid.toString() + " populate HLS", new Object[0]);
        }

        bitrate = targetBitrate;
        // The codecs string is stored in hlsCodecs; the target bitrate also drives the size
        // estimate below.
        this.hlsCodecs = file;

        // The filter must be a ManifestRequest, or this cast throws ClassCastException.
        ManifestRequest request = (ManifestRequest) filter;
        this.targetDuration = request.getDuration();

        // The base is the base URL up to, but not including, its last "/". The base URL must
        // contain a "/" for this substring to work.
        String base = "";
        if(request.baseUrl != null) {
            String baseUrl = request.baseUrl.toString();
            base = baseUrl.substring(0, baseUrl.lastIndexOf("/"));
        }
        manifest = request.getManifest();
        // This parses before the Context check below, so manifest, targetDuration and the size
        // fields are already changed if that check throws.
        List<FragDescriptor> fragments = parseManifest(request, base, -1);
        Object extra = request.extra;
        if(TextUtils.isEmpty(request.variantId) && extra != null) {
            if(extra instanceof ManifestTree) {
                ManifestTree root = (ManifestTree) extra;
                String resolution = root.resolution;
                if(!TextUtils.isEmpty(resolution)){
                    // should be like this: WIDTHxHEIGHT.
                    String[] split = resolution.split("x");
                    // Only an exact WIDTHxHEIGHT pair is used. For example, "1280x720" sets width
                    // 1280 and height 720. Any other shape keeps the previous values, and
                    // non-numeric parts throw NumberFormatException.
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
        // Integer.MAX_VALUE gets a fixed rate of 51200 bytes per second. Otherwise bits are turned
        // into bytes, so 800000 gives 100000.
        long rate = bitrate == Integer.MAX_VALUE ? (1024 * 50) : (bitrate / 8);
        // The duration-based estimate is only made for manifest type 2. Other types keep the
        // current expectedSize, which is still scaled by 1.2 below.
        if(request.manifestType == 2) {
            // estimate the size from the summed duration and the bitrate.
            expectedSize = durationSeconds * rate;
            List<SegmentMarker> ids = observer.markers;
            // add an overhead depending on the type of each marker.
            if(ids != null && ids.size() > 0) {
                for (SegmentMarker id : observer.markers) {
                    // Markers of type 4 or 5 add 1024 bytes per second of duration, and type 3
                    // adds 64000. With 600 s at 800000 bps, the base is 60,000,000; one type 3
                    // marker makes 98,400,000; after the 1.2 factor it is 118,080,000.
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
        // This check runs only after the manifest has been parsed and the size estimated.
        if(context == null) {
            throw new IllegalArgumentException("Invalid Context");
        }
        if(extra != null) {
            // the line may be empty; in that case we don't attempt to insert the record.
            String line = null;
            String lang = null;
            // A ManifestTree keeps type 2 with no language or sub-folder. Only a
            // ManifestMediaEntry supplies those values.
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
                    // A failed insert is only logged, and creating the segments still goes ahead.
                    cr.insert(AssetManifestInfo.contentUri(label), values);
                } catch(Exception e ) {
                    if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR)) {
                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "Root Manifest insertion failed", new Object[]{e});
                    }
                }
            }
        }

        // Every parsed fragment must be stored, or the asset creation fails as a whole.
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
        // Any fragment of file type 7 marks the asset as DRM protected. This sets the local flag;
        // the isProtected field is not changed here.
        for(FragDescriptor frag : fragments) {
            if(frag.fileType == 7){
                isProtected = true;
                break;
            }
        }
        // handle any preliminary DRM licensing.
        if(isProtected){
            // When background download is allowed, a refresh is only scheduled if the asset is not
            // yet ready. Otherwise the asset uuid is handed to DrmRefreshWorker.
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

    @Override
    public String getBaseUrl() {
        // This returns the manifest text. It is decompressed from cachedData once and then kept in
        // manifest.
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
        // The resolver is only checked for null. The count comes from the in-memory state2
        // counter.
        if(cr == null) {
            throw new IllegalArgumentException("Invalid cr");
        }
        return state2.completedCount.get();
    }

    @Override
    public URL getPlaylistUrl() throws MalformedURLException {
        int type = new NetworkTypeResolver().resolve(this.uuid);
        // A URL is only built when the resolver returns type 1.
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
        // Only status codes 6, 7 and 8 build a path. Any other status leaves url empty, and new
        // URL("") throws MalformedURLException.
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

    @Override
    public synchronized FileSegment getFirstSegment(Context context) {
        // An empty id set means no segment is excluded from the query.
        return queryByIds(context, new HashSet<>());
    }

}
