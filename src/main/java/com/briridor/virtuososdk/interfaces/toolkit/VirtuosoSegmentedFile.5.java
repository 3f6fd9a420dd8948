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
import engine.manifest.dash.model.AdaptationSet;
import engine.manifest.dash.model.InitSegment;
import engine.manifest.dash.model.Period;
import engine.manifest.dash.model.Representation;
import engine.manifest.dash.model.Segment;
import engine.manifest.dash.model.SegmentSource;
import java.util.ArrayList;
import java.util.List;

public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile {
	public long bitrate = 0L;
	public long maxBitrate = 0L;
	public long durationSeconds = -1L;
	public String keyUrl;
	public SegmentedFileState state2;
	public boolean isProtected;
	public boolean unsupportedProtection;
	public String protectionUuid;
	public boolean protectionFlag;

	/**
	 * Mirrors the manifest as a tree of raw descriptors (source, period, adaptation set,
	 * representation, template, init segment and segment entries) and queues download targets
	 * beside it. Both are handed to addSegments in batches, and the listener is told it is ready
	 * exactly once.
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
			// A period with zero duration is sized with the whole presentation's duration.
			long len = (periodDuration != 0) ? periodDuration / 1000 : duration;
			List<AdaptationSet> adaptationSets = p.adaptationSets;

			for (AdaptationSet as : adaptationSets) {
				List<Representation> reps = as.representations;
				switch (as.type) {
					// Audio counts double: 128000 bandwidth over 10 gives 128000/8*10*2 = 320000.
					// Dividing by 8 first drops any remainder.
					case 3:
						for (Representation rep : reps)
							expectedSize += (double) ((rep.bandwidth / 8) * len * 2);
						break;
					// Video at 2000000 bandwidth over 10 gives 250000*10 = 2500000.
					case 2:
						for (Representation rep : reps)
							expectedSize += (double) ((rep.bandwidth / 8) * len);
						break;
					// Text adds a flat 512 per unit of length for each representation, whatever
					// its bandwidth, e.g. 10 gives 5120.
					case 5:
						for (Representation rep : reps)
							expectedSize += (double) (len * 512);
						break;
				}
			}
		}
		durationSeconds = duration;

		FragDescriptor frag = new FragDescriptor();
		frag.isRaw = true;
		frag.encrypted = false;
		frag.rawAttribs = segSrc.attributes;
		frag.rawData = segSrc.getRawData();
		frag.encData = segSrc.encData;
		frag.rawTag = segSrc.tag;
		// The source node is the root with id 0, and every period names it as parent.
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
			// Ids are the position in raws offset by pCount, the running total returned by
			// addSegments, so ids keep counting across batches.
			frag.rawId = raws.size() + pCount;
			frag.rawParent = 0;
			raws.add(frag);
			int periodId = frag.rawId;
			duration += p.duration;
			List<AdaptationSet> adaptationSets = p.adaptationSets;
			String baseLoc = periodIndex + "";
			for (AdaptationSet as : adaptationSets) {
				boolean asHasWVx1 = as.hasDrm();
				boolean asIsProtected = as.isWidevineProtected();
				String asKey = as.getPssh();
				String sublocation = baseLoc;
				if (as.type != 2) {
					// Video stays in the period folder, e.g. "0". Audio in English goes to
					// "0/audio-en", and text with no language to "0/text".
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
					frag.url = loc;
				}

				raws.add(frag);
				int adaptatationId = frag.rawId;
				for (Representation rep : reps) {
					// These maxima feed only the debug log.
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
					// Set before the template builds its url and segment urls below.
					rep.template.width = rep.width;
					rep.template.bandwidth = rep.bandwidth;
					int repId = frag.rawId;

					// Create intermediate templated url data
					frag = new FragDescriptor();
					frag.isRaw = true;
					frag.encrypted = false;
					frag.rawAttribs = rep.template.attributes;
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
						// With an init segment but no init url from the template, the segment's
						// own source url becomes the key source.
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
						// A key descriptor is queued only when bit 0 of the license manager
						// version is set. Only then does hasDrm become true.
						if (!TextUtils.isEmpty( drmUrl) && (lm.getVersion() & 1)>0) {
							frag = new FragDescriptor();
							frag.isRaw = true;
							frag.fileType = 7;
							frag.source = drmUrl;
							frag.containsAd = false;
							frag.rawId = -1;
							frag.rawData = UUIDS.WIDEVINE.toString();
							// retryCount here holds the descriptor's running index in its
							// category. Video, audio, text and all others keep separate counters.
							frag.retryCount = otherIndex;
							otherTargets.add(frag);
							otherIndex++;

							hasDrm = true;
						}
					} else {
						if (asHasWVx1 || rep.hasDrm()) {
							if (CnCLogger.Log.isEnabled(CommonUtil.CnCLogLevel.WARN)) {
								CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "Content uses unsupported protection 1 drm_supported:" + true, new Object[0]);
							}

							isProtected = true;
							unsupportedProtection = true;
							// This descriptor has no source or rawData. It only marks the
							// representation as carrying protection.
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
						// The init descriptor hangs under the init segment node when one exists.
						// Otherwise it keeps the default parent.
						if (initNodeId>-1) {
							frag.rawParent = initNodeId;
						}

						frag.retryCount = otherIndex;
						otherIndex++;
						otherTargets.add(frag);

					}

					// With a segment list only the size of this result is used, and the entries
					// are read from the template.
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
							// Every list entry gets a raw node. A download target is made only for
							// the first entry with a given url, so repeated urls are fetched once.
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
					// Flushes early only on large trees: more than 1000 descriptors in all and at
					// least 8 queued targets.
					if (totalAssets>1000 && (videoTargets.size() + otherTargets.size()>=8)) {
						totalPendingAssets += videoTargets.size() + otherTargets.size();
						int added = addSegments(raws, videoTargets, otherTargets, listener);
						pCount += added;

						// Readiness is signalled only after more than 10 descriptors have been
						// handed over.
						if (!notifiedReady && pCount>10) {
							listener.notifyReady();
							notifiedReady = true;
						}
					}
				}
				// A pssh on the adaptation set adds one more key descriptor, after all its
				// representations.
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
				int videoCount = videoTargets.size();
				totalPendingAssets += videoCount + otherTargets.size();
				// Every adaptation set is flushed when it ends, whatever the list sizes.
				int added = addSegments(raws, videoTargets, otherTargets, listener);
				pCount += added;
				// This needs at least 8 targets queued so far, not just more than 10 handed over.
				if (!notifiedReady && totalPendingAssets>=8 && pCount>10) {
					listener.notifyReady();
					notifiedReady = true;
				}
			}
			periodIndex++;
		}

		// The final flush catches anything left. The listener is notified here if no earlier
		// threshold was met.
		addSegments(raws, videoTargets, otherTargets, listener);
		if (!notifiedReady) {
			listener.notifyReady();
		}

		if (CnCLogger.Log.isEnabled(CommonUtil.CnCLogLevel.DEBUG)) {
			CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "MPD TargetDuration: " + mpdTargetDuration + " , SummedDuration: " + duration + expectedSize + " A/V bitrates: " + maxAudioBitrate + "/" +  maxVideoBitrate, new Object[0]);
		}

		state2.downloadRate.setValue(0.0);

		// With cellular enabled and the asset not ready, the asset is marked visible and pushed to
		// the asset manager. Without cellular, only its uuid is registered with DrmRefreshWorker.
		if (hasDrm) {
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
		// Stored as given. No check is made that minimum is at most maximum.
		bitrate = minimum;
		maxBitrate = maximum;
	}
	@Override
	public String getContentType() {
		return keyUrl;
	}

	public final void scheduleRefresh() {
		// Persists this asset's current fields through the configured asset manager.
		CommonUtil.getConfig().assetManager.updateAsset(this);
	}
	
	// simple class to store the fragment descriptor information
	
	public static class FragDescriptor {

		public String url;
		public int fastplay;
		public String rawData;
		public String rawAttribs;
		public String rawTag;
		public boolean isRaw;
		public boolean encrypted;
		public String encData;
		public int rawId;
		public int rawParent;
		public int fileType;
		public int fpBitRate;
		public long expectedSize;
		public boolean containsAd;
		public String encMethod;
		public String source;
		public int retryCount;
		public long duration;

		/**
		 * expectedSize starts at -1, which sets an unset size apart from a real size of 0.
		 */
		public FragDescriptor() {
			fastplay = 0;
			isRaw = false;
			containsAd = false;
			fpBitRate = 0;
			expectedSize = -1;
			retryCount = 0;
		}
	}

}
