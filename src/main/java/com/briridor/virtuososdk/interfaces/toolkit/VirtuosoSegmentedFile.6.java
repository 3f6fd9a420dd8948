package com.briridor.virtuososdk.interfaces.toolkit;

import android.text.TextUtils;

import com.briridor.virtuososdk.client.drm.ILicenseManager;
import com.briridor.virtuososdk.client.drm.LicenseManager;
import com.briridor.virtuososdk.client.drm.UUIDS;
import com.briridor.virtuososdk.drm.DrmRefreshWorker;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import lib.media.common.io.file.FileIo;
import lib.media.dash.mpd.AdaptationSet;
import lib.media.dash.mpd.Period;
import lib.media.dash.mpd.Representation;
import lib.media.dash.mpd.SegmentInfo;
import lib.media.dash.mpd.SegmentSource;
import lib.media.dash.mpd.SegmentTemplate;
import lib.media.dash.mpd.TimelineEntry;
import lib.shared.net.util.ContentUris2;

import i.f_2;
import i.r;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Segmented asset whose replaceSegments rewrites a DASH manifest to local paths and queues
 * fragment descriptors for download.
 */
public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile
{

    public CommonUtil.AtomicDouble averageSize = new CommonUtil.AtomicDouble(0.0);

    /**
     * One download item. fastplay 1 marks items whose representation matched one in the cache
     * manifest, and 2 marks new items. expectedSize stays -1 unless an estimate is computed.
     */
    public static class FragDescriptor {
        public boolean isRaw = false;
        public int fileType;
        public String fileSubtype;
        public String url;
        public String rawAttribs;
        public String rawData;
        public String rawTag;
        public int rawId;
        public int rawParent;
        public boolean containsAd = false;
        public int fastplay = 0; // 1 = already fastplayed, 2 = not fastplayed
        public int fpBitRate = 0;
        public long expectedSize = -1;
        public long duration;
        public int retryCount = 0;
        public boolean encrypted;
        public String encData;
        public String encMethod;

        public FragDescriptor() {}
    }

    /**
     * Set to true by replaceSegments when protection is found, and never cleared there.
     */
    public boolean isProtected;
    public boolean unsupportedProtection;
    public String protectionUuid;

    /**
     * MPEG-DASH content replace with local refs
     */
    @Override
    public void replaceSegments(SegmentSource data, SegmentSource cache, int fragsToCreate, int fragsRecreated, int cacheSize, boolean verifyCache, IEngVSegmentedFile.SegmentCallback callback) throws AssetCreationFailedException {
        // With no periods the method returns before anything is queued, no manifest file is
        // written and no DRM refresh is scheduled.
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
            // Cache periods are matched by position, so cache must have at least as many periods
            // as data. After this, a is the period index plus one.
            Period cacheP = cache.periods.get(a++);
            for (AdaptationSet as : p.adaptationSets) {
                AdaptationSet asCache = null;
                for (AdaptationSet cAS : cacheP.adaptationSets )
                {
                    // A null asCache marks the whole adaptation set as new. Its representations
                    // then also get a null rCache.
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
                    // Builds the folder name, e.g. the first period's audio set labelled "en"
                    // gives "0/audio-en". Video stays "0".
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
                    // Copies baseIndex and duration into the segment info before any count, id or
                    // URL is derived from it.
                    info.baseIndex = r.baseIndex;
                    info.duration = r.duration;

                    SegmentTemplate template = info.template;

                    String segInfoInit = info.getInitUrl();
                    // The Widevine branch applies only to representations not found in the cache.
                    if (( asWidevine || r.isEncrypted() ) && rCache == null ) {

                        isProtected = true;
                        protectionUuid = UUIDS.WIDEVINE_UUID.toString();

                        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        {
                            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Content is widevine protected AS level: "+asWidevine);
                            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "init url : " + segInfoInit);
                        }
                        String initUrl = segInfoInit;
                        // Without an init URL, the media template stands in as the license
                        // descriptor URL.
                        if(template != null && TextUtils.isEmpty(initUrl))
                        {
                            initUrl = template.getMediaTemplate();
                            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                            {
                                CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Should use : " + initUrl);
                            }
                        }

                        ILicenseManager licenseManager = LicenseManager.getLicenseManagerForAsset(CommonUtil.appContext, this);
                        // A license descriptor is queued only when bit 0 of the license manager
                        // version is set and a URL exists. This also arms the DRM refresh at the
                        // end.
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
                        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.WARN))
                        {
                            CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "Content uses unsupported protection 1 drm_supported:" + true);
                        }
                        isProtected = true;
                        unsupportedProtection = true;
                        // This descriptor carries no url or rawData; it only records the
                        // protection.
                        FragDescriptor fd = new FragDescriptor();
                        fd.isRaw = true;
                        fd.fileType = 7;
                        fd.containsAd = false;
                        fd.rawId=-1;
                        fd.fastplay =2;
                        fpSegsNew.add(fd);
                    }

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
                        // For a non-templated representation that still has a template, the
                        // template is pointed at the init URL and its media template is cleared.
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
                        int fragCount = r.segmentInfo.countSegments(p.getDurationString());
                        // The upper bound is inclusive, so ids run from the start index through
                        // fragCount.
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
                                long dur = r.duration;
                                // Size estimate: duration 4000 gives 20000. With no init URL and
                                // startOffset 512 it becomes 20512.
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
                            // count is incremented before the checks. With cacheSize 3, a new
                            // representation queues every segment with the 3rd onward marked raw,
                            // while a cached one queues 3 and stops.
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
                        // Set for every non-timeline representation, even one that yielded no
                        // segments.
                        replaced = true;
                    }
                    else
                    {
                        // lastfd copies the first entry that has a duration, or repeats with a
                        // URL. It is appended after the loop and is the only timeline descriptor
                        // given an expected size.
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
                            // Entries sharing a URL produce one descriptor, so repeats do not
                            // duplicate downloads.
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

                                // The entry now carries the resolved URL and drops its media URL
                                // before the manifest is serialized.
                                String templ = fd.url;
                                entry.mediaUrl = null;
                                entry.url = templ;

                                // Unlike the non-timeline path, cacheSize caps unique URLs for new
                                // and cached representations alike. A cacheSize of 0 or less still
                                // allows one.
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
                    // The representation PSSH is requested only for Widevine content not found in
                    // the cache.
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
                // Hands over the lists after every adaptation set, in addition to the
                // size-triggered hand-over inside the loop.
                addFastPlayFragments(fpSegsNew, fpSegsAll, callback);
            }
        }

        // Runs once more after all periods, even when no adaptation set was visited.
        addFastPlayFragments(fpSegsNew, fpSegsAll, callback);

        // The placeholder prefix is written literally into every URL level: manifest, periods,
        // adaptation sets, content protection and representations.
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

        // Runs after prefixing, and only when a timeline representation was seen.
        if (recalcBounds) {
            data.recalculateBounds();
        }

        StringBuffer fastplayMpd = new StringBuffer();
        fastplayMpd.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>").append("\r\n");

        String manifest = data.toXml(0);
        // An empty serialization leaves any existing fastplay_manifest untouched.
        if(manifest.length() > 0) {
            // No separator is added, so getBaseUrl2() must end with one.
            File f = new File(getBaseUrl2()+"fastplay_manifest");
            try {
                if (!f.exists()) {
                    f.createNewFile();
                }
                f_2 sout_ = FileIo.wrapWriter(FileIo.openOutputStream(f));

                // output the xml
                r textSink = (r)sout_;
                textSink.u1(manifest);
                textSink.flush();
                textSink.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Scheduled when at least one Widevine license descriptor was queued, whether or not the
        // manifest was written.
        if(promptDrmRefresh)
        {
            DrmRefreshWorker.setAssetUuid(CommonUtil.appContext, this.uuid );
        }
    }
}
