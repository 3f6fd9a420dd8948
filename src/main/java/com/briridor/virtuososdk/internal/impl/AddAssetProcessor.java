package com.briridor.virtuososdk.internal.impl;

import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.builders.AssetParams;
import com.briridor.virtuososdk.client.builders.HLSAssetBuilder.HLSAssetParams;
import com.briridor.virtuososdk.client.builders.HSSAssetBuilder.HSSAssetParams;
import com.briridor.virtuososdk.client.builders.MPDAssetBuilder.MPDAssetParams;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoSegmentedFile;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import sdk.core.engine.data.store.AssetDispatcher;
import sdk.core.engine.data.store.AssetStore;

import java.util.List;

/**
 * Helper class to process asset parameters and build VirtuosoSegmentedFile objects
 */
public abstract class AddAssetProcessor extends Thread {
	
	/**
	 * These fields are read by run() on the processor thread after start().
	 */
	public AssetParams params;
	public AssetStore assetStore;
	public AssetDispatcher dispatcher;
	
	public AddAssetProcessor(AssetParams params, AssetStore assetStore, AssetDispatcher dispatcher) {
		this.params = params;
		this.assetStore = assetStore;
		this.dispatcher = dispatcher;
	}
	
	/**
	 * Create and start the correct processor class based on the type of the passed asset params. 
	 * Processor classes run asset parsing on their own thread.
	 * 
	 * @param params the asset params to parse
	 * @param assetStore the store used for parsed assets
	 * @param dispatcher the dispatcher that receives the created asset
	 */
	public static void startProcessor(AssetParams params, AssetStore assetStore, AssetDispatcher dispatcher) {
		try {
			AddAssetProcessor processor;
			// Processor chosen by the ordinal of the params type
			switch(params.assetParamsType.ordinal()) {
				// Ordinal 0 and any ordinal above 3 reach default. Reordering the params-type
				// constants changes which processor each type gets.
				case 1:
					processor = new HlsAssetProcessor(params,assetStore, dispatcher);
					break;
				case 2:
					processor = new HssAssetProcessor(params,assetStore,dispatcher);
					break;
				case 3:
					processor = new MpdAssetProcessor(params, assetStore,dispatcher);
					break;
				default:
					throw new IllegalArgumentException("Unrecognised asset params type");
			}
			
			// Parsing runs on the new thread, so this method returns before the asset exists.
			processor.start();
		} catch(IllegalThreadStateException e) {
			// This rethrow is not caught by the IllegalArgumentException handler below. It
			// propagates to the caller without notifying the observer.
			throw new IllegalArgumentException(e.getMessage());
		} catch(IllegalArgumentException e) {
			// An unknown type is reported with code 6 and a null asset, then logged; nothing is
			// thrown to the caller.
			if(params.observer != null)
				params.observer.onParseFailed(null, 6, false);
			CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "Failed to create asset: " + e.getMessage());
		}
	}
	
	/**
	 * Check to see there is already a stored asset with the same title. Exceptions while reading the configuration are ignored
	 * @param assetParams the params of the asset file being parsed
	 */
	public void checkDuplicate(AssetParams assetParams) {
		try {
			// If the config cannot be read, the check falls through and duplicates are refused.
			if(CommonUtil.getManifestConfig().allowDuplicates)
				return;
		} catch(Exception e) {}
		
		// Matching is by title only. A null or empty result means no duplicate.
		List<IIdentifier> existingAssets = this.assetStore.queryByTitle(assetParams.title);
		if(existingAssets != null && existingAssets.size() > 0)
			throw new AssetAlreadyExistsException(assetParams.title);
	}
	
	/**
	 * The main loop for the asset processor. After checking for duplicates, calls the 
	 * implementation of createSegmentedFile. If successful the returned VirtuosoSegmentedFile
	 * instance is handed to the dispatcher.
	 */
	@Override
	public void run() {
		VirtuosoSegmentedFile seg = null;
		try {
			// First check for duplicates
			checkDuplicate(this.params);
			// Then attempt to create the asset
			seg = createSegmentedFile();
			params.cacheId = seg.uuid;
			if(params.ancillaryFiles != null && params.ancillaryFiles.size() > 0) {
				// Ancillary files are attached only when the list is non-empty, and before
				// dispatch.
				seg.addAncillaryFiles(params.ancillaryFiles);
			}
			// Dispatch happens only after the duplicate check, creation and attachment all
			// succeed.
			dispatcher.dispatch(seg, params);
		} catch(AssetCreationFailedException e) {
			// seg is assigned only when createSegmentedFile returns. A non-null seg means the
			// failure came later, so the asset is saved with attempts set to 21.
			if(seg != null) {
				seg.setAttempts(21);
				assetStore.saveAsset(seg, true);
			}
			if(params != null) {
				if(params.observer != null) 
					params.observer.onParseFailed(seg, 6, false);
			}
		} catch(AssetAlreadyExistsException e) {
			// checkDuplicate runs before seg is assigned, so a duplicate found there leaves seg
			// null and nothing is saved.
			if(seg != null) {
				seg.setAttempts(21);
				assetStore.saveAsset(seg, true);
			}
			// Observer codes: 9 for a duplicate title, 6 for any other failure.
			if(params != null) {
				if(params.observer != null) 
					params.observer.onParseFailed(seg, 9, false);
			}
			CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "Failed to create asset: " + e.getMessage());
		} catch(IllegalArgumentException e) {
			if(seg != null) {
				seg.setAttempts(21);
				assetStore.saveAsset(seg, true);
			}
			if(params != null) {
				if(params.observer != null) 
					params.observer.onParseFailed(seg, 6, false);
			}
			CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "Failed to create asset: " + e.getMessage());
		}
	}
	
	/**
	 * Implemented by derived classes to create the segmented file from the asset params
	 * @return the created VirtuosoSegmentedFile instance 
	 * @throws AssetCreationFailedException
	 */
	public abstract VirtuosoSegmentedFile createSegmentedFile() throws AssetCreationFailedException;
	
	public static class HlsAssetProcessor extends AddAssetProcessor {
		
		public HlsAssetProcessor(AssetParams params, AssetStore assetStore, AssetDispatcher dispatcher) {
			super(params,assetStore, dispatcher);
		}

		@Override
		public VirtuosoSegmentedFile createSegmentedFile() throws AssetCreationFailedException {
			VirtuosoSegmentedFile seg;
			// A params object that does not match the ordinal's subclass throws, and run() reports
			// that as code 6.
			if(params instanceof HLSAssetParams) {
				HLSAssetParams hlsParams = (HLSAssetParams)params;
				// url is dereferenced here, so it must be non-null.
				seg = assetStore.createHlsAsset(hlsParams.title, hlsParams.url.toString(), hlsParams.parserId, hlsParams.hlsCodecs,
						hlsParams.isLive, hlsParams.isEncrypted, hlsParams.segmentCount, hlsParams.minBitrate);
			} else {
				throw new IllegalArgumentException("Incorrect asset parameters for HLSAssetProcessor");
			}
			return seg;
		}
		
	}
	
	public static class HssAssetProcessor extends AddAssetProcessor {
		
		public HssAssetProcessor(AssetParams params, AssetStore assetStore, AssetDispatcher dispatcher) {
			super(params,assetStore,dispatcher);
		}

		@Override
		public VirtuosoSegmentedFile createSegmentedFile() throws AssetCreationFailedException {
			VirtuosoSegmentedFile seg = null;
			if(params instanceof HSSAssetParams) {
				HSSAssetParams hss = (HSSAssetParams)params;
				seg = assetStore.createHssAsset(hss.title, hss.url.toString(), hss.parserId, hss.isLive, hss.isEncrypted);
			} else {
				throw new IllegalArgumentException("Incorrect asset parameters for HLSAssetProcessor");
			}
			return seg;
		}
		
	}
	
	public static class MpdAssetProcessor extends AddAssetProcessor {

		public MpdAssetProcessor(AssetParams params, AssetStore assetStore, AssetDispatcher dispatcher) {
			super(params, assetStore,dispatcher);
		}

		@Override
		public VirtuosoSegmentedFile createSegmentedFile() throws AssetCreationFailedException {
			VirtuosoSegmentedFile seg = null;
			if(params instanceof MPDAssetParams) {
				MPDAssetParams mpd = (MPDAssetParams)params;
				seg = assetStore.createMpdAsset(mpd.title,mpd.url.toString(),mpd.parserId,mpd.isLive,mpd.isEncrypted,mpd.segmentCount,mpd.minBitrate, mpd.maxBitrate);
			} else {
				throw new IllegalArgumentException("Incorrect asset parameters for HLSAssetProcessor");
			}
			return seg;
		}
		
	}
	
	/**
	 * This exception is unchecked, so checkDuplicate need not declare it; run() catches it
	 * explicitly.
	 */
	public static class AssetAlreadyExistsException extends RuntimeException {
		public AssetAlreadyExistsException(String title) {
			super(title + " already exists in Virtuoso catalog. Duplicate assets are not allowed");
		}
	}
}
