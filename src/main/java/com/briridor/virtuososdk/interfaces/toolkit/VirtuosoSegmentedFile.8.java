package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.briridor.virtuososdk.client.AncillaryFile;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import sdk.engine.core.download.ManifestParserHost.SegmentListener;
import sdk.engine.core.download.SegmentRequest;
import sdk.engine.core.manifest.hss.HssFragmentInfo;
import sdk.engine.core.manifest.hss.HssManifest;
import sdk.engine.core.manifest.hss.ManifestEntry;
import sdk.engine.core.manifest.hss.ManifestSource;
import sdk.engine.core.manifest.hss.Representation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile {
    public String manifest = "";
    public long videoRate = 0L;
    public long audioRate = 0L;
    public long targetDuration = 0L;
    public long summedDuration = -1L;
    public SegmentedFileState state2;
    public String hlsCodecs;

    public static class FragDescriptor {
        public String url;
        public long duration;
        public boolean encrypted;
        public String remotePath;
        public String localPath;
        public String rawTag;
        public String rawData;
        public int fileType;
        public String fileSubtype;
        public String mimeType;
        public int width;
        public int height;
        public boolean fastplay = false;
        public boolean pending = false;
        public int retryCount = 0;
        public int errorCount = 0;
        public long contentLength = -1L;
        public int segmentIndex = 0;

        public FragDescriptor() {}
    }

    @Override
    public void insertSegment(SegmentRequest segReq, int videoBitrate, int audioBitrate,
                              String codecs, SegmentCallback callback) throws AssetCreationFailedException {
        this.videoRate = videoBitrate;
        this.audioRate = audioBitrate;
        hlsCodecs = codecs;
        targetDuration = segReq.hssManifest.targetDuration;
        // Long division: a chunkDuration of zero throws ArithmeticException, and the result is
        // truncated. For example, targetDuration 6000 and chunkDuration 100 give 60; 6050 and 100
        // also give 60.
        summedDuration = targetDuration / segReq.hssManifest.chunkDuration;


        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "HSS TargetDuration: " + targetDuration + " , SummedDuration: " + summedDuration + "", new Object[]{});
        }
        List<ManifestSource> fileList = segReq.hssManifest.streams;

        List<FragDescriptor> fragDescriptors = new ArrayList<FragDescriptor>();
        LinkedList<ManifestSource> videoList = new LinkedList<ManifestSource>();
        LinkedList<Representation> videoCandidates = new LinkedList<Representation>();
        LinkedList<ManifestSource> audioList = new LinkedList<ManifestSource>();
        LinkedList<Representation> audioCandidates = new LinkedList<Representation>();
        LinkedList<ManifestSource> textList = new LinkedList<ManifestSource>();
        LinkedList<Representation> textCandidates = new LinkedList<Representation>();

        long duration = 0;
        try {

            for(ManifestSource source : fileList) {
                if(source.type.equals("text")) {
                    textList.add(source);
                    Representation maxRep = null;
                    Iterator<Representation> it = source.representations.iterator();
                    while(it.hasNext()) {
                        Representation rep = it.next();
                        // Each text stream needs at least one representation, because maxRep is
                        // dereferenced right after this loop.
                        if(maxRep==null || rep.bitrate>maxRep.bitrate) {
                            maxRep = rep;
                        }
                    }
                    textCandidates.add(maxRep);
                    // This holds the highest text bitrate of the last text stream seen, and it
                    // feeds the size estimate below.
                    duration = maxRep.bitrate;
                } else if(source.type.equals("video")) {
                    videoList.add(source);
                    Representation maxRep = null;
                    Representation minRep = null;
                    Iterator<Representation> it = source.representations.iterator();
                    while(it.hasNext()) {
                        Representation rep = it.next();
                        // This keeps the highest bitrate that does not exceed videoBitrate. With
                        // reps of 300k, 800k and 1500k and a cap of 1000k, it picks 800k.
                        if(maxRep==null || rep.bitrate>maxRep.bitrate) {
                            if(rep.bitrate <= videoBitrate) {
                                maxRep = rep;
                            }
                        }
                        // A minRep with a bitrate of zero or less is always replaced, so a
                        // non-positive bitrate is kept only when every rep has one.
                        if(minRep==null || rep.bitrate<minRep.bitrate || minRep.bitrate<=0) {
                            minRep = rep;
                        }
                    }
                    // If no rep fits under the cap, the lowest is used: with a cap of 200k the
                    // example above picks 300k. videoRate is overwritten for each stream, so the
                    // last video stream wins.
                    if(maxRep == null && minRep != null) {
                        videoCandidates.add(minRep);
                        this.videoRate = minRep.bitrate;
                    } else {
                        videoCandidates.add(maxRep);
                        this.videoRate = maxRep.bitrate;
                    }
                } else if(source.type.equals("audio")) {
                    audioList.add(source);
                    Representation maxRep = null;
                    Representation minRep = null;
                    Iterator<Representation> it = source.representations.iterator();
                    while(it.hasNext()) {
                        Representation rep = it.next();
                        if(maxRep==null || rep.bitrate>maxRep.bitrate) {
                            if(rep.bitrate <= audioBitrate) {
                                maxRep = rep;
                            }
                        }
                        if(minRep==null || rep.bitrate<minRep.bitrate || minRep.bitrate<=0) {
                            minRep = rep;
                        }
                    }
                    // Same rule as for video. audioRate ends up as the bitrate picked for the last
                    // audio stream.
                    if(maxRep == null && minRep != null) {
                        audioCandidates.add(minRep);
                        this.audioRate = minRep.bitrate;
                    } else {
                        audioCandidates.add(maxRep);
                        this.audioRate = maxRep.bitrate;
                    }
                }
            }

            for(ManifestSource source : videoList) {
                for(HssFragmentInfo fInfo : source.fragments) {
                    // Candidates were added in the same order as videoList, so position N in one
                    // list matches position N in the other.
                    FragDescriptor frag = createHssFragment(fInfo,videoCandidates.get(videoList.indexOf(source)).bitrate);
                    fragDescriptors.add(frag);
                }
            }

            int fastCount = 0;
            int fastPlayIndex = 0;
            // Audio fragments are slotted between the video fragments. With V0..V3 the order
            // becomes A0 V0 A1 V1 A2 V2 A3 V3. An index equal to the size appends, so A4 goes at
            // the end; the index then passes the size, and the next pass starts at 1 with a step
            // one larger.
            for(ManifestSource source : audioList) {
                for(HssFragmentInfo fInfo : source.fragments) {
                    FragDescriptor frag = createHssFragment(fInfo,audioCandidates.get(audioList.indexOf(source)).bitrate);
                    fragDescriptors.add(fastPlayIndex,frag);
                    fastPlayIndex += fastCount + 2;
                    if(fastPlayIndex > fragDescriptors.size()) {
                        // past the end of the list: wrap around to the next slot near the start
                        fastCount++;
                        fastPlayIndex = fastCount;

                    }
                }
            }

            // Text continues from the audio position and step, so it fills the next free slots
            // instead of starting over.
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

            Representation mAudioRep = null;
            double estimatedSize = 0;
            for(int i = 0; i< audioCandidates.size(); ++i) {
                mAudioRep = audioCandidates.get(i);
                // This only matches a candidate whose bitrate equals the final audioRate.
                // Otherwise the fallback below, which ignores channels, applies.
                if (audioRate == mAudioRep.bitrate) {
                    // base our estimate on the number of channels, and a bytecount of 1->1 with bitrate
                    int channelCount = mAudioRep.channels>0?mAudioRep.channels:2;
                    // audioRate/8 is long division. For example, 128000/8 = 16000, times 2
                    // channels, times a summedDuration of 60, gives 1,920,000.
                    estimatedSize = (audioRate/8)*channelCount*summedDuration;
                    break;
                }
            }
            if (estimatedSize <=0){
                estimatedSize = summedDuration * (audioRate/8.0);
            }

            long videoByteRate = videoRate/8;

            // Factor in bytecount per second and the number of files. Then calculate total size
            // of estimated file
            expectedSize =  (videoByteRate * summedDuration) + estimatedSize + (summedDuration * duration);
            // times 110% just to be safe
            expectedSize =  expectedSize*1.1;
            // The first 50 are stored before onReady, so the caller can proceed while the rest are
            // added. callback must be a SegmentListener, or the cast throws ClassCastException.
            if (fragDescriptors.size() > 50) {
                // add the fragments in two groups: the first 50, then the rest
                int block1 = 50;
                int block2 = fragDescriptors.size() - 50;
                // subList returns views of fragDescriptors, not copies.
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

            // Each stream is rebuilt holding only the representation chosen by the same rules as
            // above, so the playback manifest describes what was queued for download.
            for(ManifestSource source : segReq.hssManifest.streams){
                Representation maxRep = null;
                Representation minRep = null;
                ManifestSource clone = source.clone();
                // Every cloned stream gets order 1, and its single representation gets index 0.
                clone.order=1;
                if(source.type.equals("text")) {

                    Iterator<Representation> it = source.representations.iterator();
                    while(it.hasNext()) {
                        Representation rep = it.next();
                        if(maxRep==null || rep.bitrate>maxRep.bitrate) {
                            maxRep = rep;
                        }
                    }
                    Representation clonedRep = maxRep.clone();
                    clonedRep.index=0;
                    clone.representations.add(clonedRep);

                    for(HssFragmentInfo fInfo : source.fragments) {
                        HssFragmentInfo fInfoClone = fInfo.clone();
                        fInfoClone.setStreamType(clone.type);
                        clone.fragments.add(fInfoClone);
                    }
                } else if(source.type.equals("video")) {

                    Iterator<Representation> it = source.representations.iterator();
                    while(it.hasNext()) {
                        Representation rep = it.next();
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
                        Representation clonedRep = minRep.clone();
                        clonedRep.index=0;
                        clone.representations.add(clonedRep);
                        clone.width = minRep.width;
                        clone.height = minRep.height;
                    } else {
                        Representation clonedRep = maxRep.clone();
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

                    Iterator<Representation> it = source.representations.iterator();
                    while(it.hasNext()) {
                        Representation rep = it.next();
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
                        Representation clonedRep = minRep.clone();
                        clonedRep.index=0;
                        clone.representations.add(clonedRep);
                    } else {
                        Representation clonedRep = maxRep.clone();
                        clonedRep.index=0;
                        clone.representations.add(clonedRep);
                    }

                    for(HssFragmentInfo fInfo : source.fragments) {
                        HssFragmentInfo fInfoClone = fInfo.clone();
                        fInfoClone.setStreamType(clone.type);
                        clone.fragments.add(fInfoClone);
                    }
                }

                // Streams of any other type are still added, but no representation is picked and
                // no fragments are copied for them.
                playbackManifest.streams.add(clone);
            }

            // Tags were copied before the streams were rebuilt and are appended after them.
            for(ManifestEntry entry : cloneTags) {
                playbackManifest.tags.add(entry);
            }

            // Set the manifest on the asset
            this.manifest = playbackManifest.toString();
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Generated playback manifest: \n", new Object[]{});
            }
            String[] lines = this.manifest.toString().split("\n");
            for (String line : lines) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, this.getClass().getName(), new Object[]{line});
                }
            }
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "HSS TargetDuration: " + targetDuration + " , SummedDuration: " + summedDuration + " Initial expectedSize" + expectedSize+" A/V bitrates: "+(audioRate/8L)+"/"+(videoByteRate), new Object[]{});

        } catch(CloneNotSupportedException e) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR)) {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "Caught exception populating manifest.  Most likely this manifest is invalid.", e);
            }
        }
    }

    public void addAncillaryFiles(List<AncillaryFile> files) throws AssetCreationFailedException {
        List<VirtuosoSegmentedFile.FragDescriptor> fragDescriptors = new ArrayList<VirtuosoSegmentedFile.FragDescriptor>();
        for(AncillaryFile file : files) {
            VirtuosoSegmentedFile.FragDescriptor fd = new VirtuosoSegmentedFile.FragDescriptor();
            // The tags are stored comma-joined in rawTag, and the description goes in rawData.
            fd.url = file.url.toString();
            fd.fileType = 9;
            fd.fileSubtype = "ancillary";
            fd.rawTag = TextUtils.join(",",  file.tags);
            fd.rawData = file.description;
            fragDescriptors.add(fd);
        }
        // No callback is passed for ancillary files.
        int added = addSegmentDescriptors(fragDescriptors, true, null);
        if (added != fragDescriptors.size()) {
            throw new AssetCreationFailedException(uuid, "Could not add ancilliary fragments to asset");
        }
    }

    /**
     * Both lists belong to the caller. Each one is cleared only after its own step succeeds, and a
     * failure throws with that list left intact.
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
        // Each call increments activeCount and returns the new value, so even a read changes the
        // count.
        return state2.activeCount.incrementAndGet();
    }

    @Override
    public long getVideoBitrate() {
        return videoRate;
    }

    /**
     * This interleaves media segments (segReq) with fastplay fragments, appending to
     * fragDescriptors after any entries it already holds. All three lists are cleared on success.
     * Nothing is cleared when the add fails.
     */
    public final int addSegments(List<FragDescriptor> fragDescriptors, List<FragDescriptor> fastplay, List<FragDescriptor> segReq, SegmentCallback callback) throws AssetCreationFailedException {
        int fileCount = segReq.size();
        int fpcount = fastplay.size();

        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)){
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Adding "+(fileCount+fpcount)+" media segments.", new Object[]{});
        }

        // When there are fewer segments than fastplay fragments, the output pairs up as S0 F0 S1
        // F1, and the extra fastplay fragments follow on their own.
        if(fileCount-fpcount < 0) {
            for(int i=0; i<fpcount; i++) {
                if(i<fileCount) {
                    fragDescriptors.add(segReq.get(i));
                }
                fragDescriptors.add(fastplay.get(i));
            }
        } else if(fileCount-fpcount > 0) {
            // When there are more segments, the fastplay fragments line up with the last ones.
            // With 5 segments and 2 fastplay fragments, the offset is 3 and the order is S0 S1 S2
            // S3 F0 S4 F1.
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

        // Returns 0 when there is nothing to add.
        int added = 0;
        if(fragDescriptors.size() > 0) {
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

    public final void sendLicenseUpdate(Context context, boolean failedCopyAfterFinalization) {
        Bundle b = new Bundle();
        // The asset itself travels in the bundle as a Parcelable.
        b.putParcelable("notification_file", this);
        b.putBoolean("did_fail", failedCopyAfterFinalization);

        // The action is prefixed with the asset's label, so each receiver can filter by label.
        String message = label + "." + "virtuoso.intent.action.ASSET_LICENSE_UPDATE";

        CommonUtil.BroadcastHelper.sendBroadcast(message, b, null, context, VirtuosoContentBox.ClientMessageReceiver.class);
    }
}
