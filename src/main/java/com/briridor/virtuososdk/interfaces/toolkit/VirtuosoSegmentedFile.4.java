package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Base64;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.drm.IDrmInitData;
import com.briridor.virtuososdk.client.drm.ILicenseManager;
import com.briridor.virtuososdk.client.drm.LicenseManager;
import com.briridor.virtuososdk.client.drm.UUIDS;
import com.briridor.virtuososdk.client.drm.UnsupportedDrmException;
import com.briridor.virtuososdk.drm.DrmRefreshWorker;
import com.briridor.virtuososdk.drm.KeyFetcher;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import sdk.data.content.util.ContentUris2;
import sdk.internal.engine.model.segment.FileSegment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile {

	public boolean active = true;
	public byte[] cachedData = null;
	public long bitrate = 0L;
	public long fileSize = 0L;
	public long targetDuration = 0L;

	/**
	 * The duration of the file in seconds
	 */
	public long durationSeconds = -1L;

	/**
	 * The width of video delivered in this file (in px).
	 */
	public int width = -1;

	/**
	 * The height of video delivered in this file (in px).
	 */
	public int height = -1;

	public List<FileSegment> segments = null;
	public SegmentSizeStats segmentSizeStats = new SegmentSizeStats();
	public String keyUrl;
	public String hlsVersion;

	/**
	 * The segmented file state containing the total number of segments and segments which have been downloaded
	 */
	public SegmentedFileState state;

	public String filePath;
	public String hlsCodecs;
	public boolean isProtected;
	public boolean unsupportedProtection;
	public String protectionUuid;
	public boolean hasAllLicenses;

	/**
	 * Description of a single fragment used to build its database row.
	 */
	public static class FragDescriptor {
		public String url;
		public long duration;
		public boolean encFragment;
		public String encMethod;
		public String encData;
		public String rawTag;
		public String rawData;
		public int fileType;
		public String fileSubtype;
		public String rawAttribs;
		public int rawParent;
		public int rawId;
		public boolean isRaw = false;
		public boolean completed = false;
		public int fastplay = 0;
		public int fpBitRate = 0;
		public long length = -1L;
		public int index = 0;

		public FragDescriptor() {}
	}

	/**
	 * Mutable counter that can be shared with callbacks.
	 */
	public static final class IntWrapper {
		public int count = 0;

		private IntWrapper() {}

		public static int getAndIncrement(IntWrapper wrapper) {
			return wrapper.count++;
		}
	}

	/**
	 * Captures the current state of a segmented file object in a thread safe manner.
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
		
		public AtomicInteger completedCount;
		
		public AtomicInteger failedCount;

		public AtomicInteger activeCount;
		
		public CommonUtil.AtomicDouble progress;
		
		public CommonUtil.AtomicDouble downloadRate;
		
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
	 * State of a segment that already exists in the database.
	 */
	public static final class ExistingSegmentState {
		public double expectedSize;
		public double currentSize;
		public String filePath;
		public int errorType;
		public int httpStatusCode;
		public double contentLength;
		public String mimeType;
	}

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
			// The cast needs loadSegments to return an ArrayList; any other List type throws
			// ClassCastException, which the outer catch logs, and the method then returns the
			// prior hasAllLicenses.
			final ArrayList<ISegment> parts = (ArrayList<ISegment>)fragments;
			int totalSegments = parts.size();
			final IntWrapper pendingCounter = new IntWrapper();
			final ILicenseManager lm = LicenseManager.getLicenseManagerForAsset(ctx, this);
			// When bit 0 of the license manager version is clear, no key fetch is attempted, so
			// only segments already at errorType 10 count toward hasAllLicenses.
			boolean mayContainKeys = (lm.getVersion() & 1) > 0;
			
			// now lets gather keys
			Iterator<ISegment> piter = parts.iterator();
			while(piter.hasNext())
			{
				final FileSegment segment = (FileSegment) piter.next();
				// Segments already at errorType 10 are counted without being fetched again.
				if (segment.getErrorType() == 10)
				{
					pendingCounter.count++;
					continue;
				}
				// Only errorType 1 segments whose rawData matches SCHEME_UUID (ignoring case) are
				// fetched; all others are skipped but still count in totalSegments.
				if (segment.getErrorType() != 1)
					continue;
				String scheme = segment.getRawData();
				if (TextUtils.isEmpty(scheme) || !scheme.equalsIgnoreCase(UUIDS.SCHEME_UUID.toString()) || !mayContainKeys)
					continue;

				// Each fetch is made synchronous by this latch; every branch below must count it
				// down exactly once, either directly or from onKeyResponse, or the await below
				// blocks.
				final CountDownLatch latch = new CountDownLatch(1);
				KeyFetcher fetcher = null;
				
				try {
					fetcher = new KeyFetcher(CommonUtil.appContext, UUIDS.SCHEME_UUID, lm, new KeyFetcher.KeyFetchListener(){

						@Override
						public void onKeyResponse(String cacheId, byte[] key, Exception e, int error) {
							if (e != null )
							{
								// Error 100 flags the whole file as unsupported and leaves the
								// segment's errorType as it was; any other error is stored on the
								// segment.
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

								// Persisted before counting, so the row and pendingCounter agree
								// once the latch is released.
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
					// The thrown exception reaches the generic catch below, which flags the file
					// as unsupported and releases the latch.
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
								// Decoded on each call with NO_WRAP, so the cache id must be
								// base64 without line breaks.
								return new SchemeInitData("video/mp4", Base64.decode(cacheId, Base64.NO_WRAP));
							}
							
						});
					} else {
						// No callback runs on this path, so the latch is counted down here.
						if (CnCLogger.Log.isEnabled(CommonUtil.CnCLogLevel.DEBUG))
							CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "key already set for cacheid: " + keyUrl);
						segment.setErrorType(10);
						segment.save(ctx, false);
						pendingCounter.count++;
						latch.countDown();
					}
					
				} catch (UnsupportedDrmException e) {
					if (CnCLogger.Log.isEnabled(CommonUtil.CnCLogLevel.ERROR))
						CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "fetchLicenses : ", e);
					unsupportedProtection = true;
					latch.countDown();

				} catch (Exception e) {
					if (CnCLogger.Log.isEnabled(CommonUtil.CnCLogLevel.ERROR))
						CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "fetchLicenses : ", e);
					unsupportedProtection = true;
					latch.countDown();
				}
				try {
					latch.await();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				} finally {
					// The fetcher is released whether the wait finished or was interrupted.
					if (fetcher != null)
						fetcher.release();
				}
				// Read after the wait, so it reflects the callback's result; any value but 10
				// counts as a failure, including an errorType 1 left unchanged by error 100 or an
				// exception.
				if (segment.getErrorType() == 10)
				{
					anyLicensed = true;
				}
				else
				{
					anyFailed = true;
				}
			}
			// Every loaded segment must be at errorType 10; with 5 segments and 4 licensed this
			// stays false.
			hasAllLicenses = pendingCounter.count == totalSegments;
		}			
		catch(Exception e)
		{
			if (CnCLogger.Log.isEnabled(CommonUtil.CnCLogLevel.ERROR))
				CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "Problem checking Licenses.", e);
		}
		
		// Both updates can go out in one call when some segments succeed and others fail.
		if (anyLicensed)
			sendLicenseUpdate(ctx, true);
		if (anyFailed)
			sendLicenseUpdate(ctx, false);
		// make sure this is re-awakened for the more complicated keys
		DrmRefreshWorker.triggerReschedule(CommonUtil.appContext);

		return hasAllLicenses;
	}
	
	@Override
	public String getManifestUrl()
	{
		return hlsCodecs;
	}

	/**
	 * Builds the row for one fragment; values from an existing row are written last, so they
	 * replace the errorType set for a completed type 7 fragment.
	 */
	public final ContentValues buildSegmentValues(FragDescriptor descriptor, ExistingSegmentState existing) {
		ContentValues values = createSegmentValues(descriptor.url);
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
		// containsAd is always written as 2 for rows built here.
		values.put("containsAd", Integer.valueOf(2));
		values.put("fastplay", Integer.valueOf(descriptor.fastplay));
		values.put("fpBitRate", Integer.valueOf(descriptor.fpBitRate));
		if (descriptor.isRaw) {
			values.put("pending", Integer.valueOf(0));
		}
		if (descriptor.fileType == 7 && descriptor.completed) {
			values.put("errorType", Integer.valueOf(10));
			// Times are stored in whole seconds since the epoch.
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

	@Override
	public boolean matchesSegment(FileSegment frag, Context ctx)
	{
		frag.setParentUuid(uuid);
		int result = 0;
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
		
		// Counts grow only when a row was actually written; a failed write is logged and reported
		// as false.
		if (result > 0) {
			state.segmentCount++;
			// Type 2 fragments are also counted as video segments.
			if (frag.getType() == 2)
				state.videoSegmentCount++;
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
		if (CnCLogger.Log.isEnabled(CommonUtil.CnCLogLevel.DEBUG))
			CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Updating total segment counts in downloader for asset " + localId + " from " + state.segmentCount + ", " + state.videoSegmentCount + " to " + segments + ", " + videoSegments);
		SegmentedFileState current = state;
		current.segmentCount = segments;
		current.videoSegmentCount = videoSegments;
		this.segments.clear();
	}

	@Override
	public void setManifestUrl(String url) 
	{
		filePath = url;
	}

	/**
	 * Loads only segments of type 7.
	 */
	public List<ISegment> loadSegments(Context ctx)
	{
		if (TextUtils.isEmpty("7") && TextUtils.isEmpty(null)) {
			throw new IllegalArgumentException("Invalid types");
		}
		return querySegments(ctx, selectionForTypes("7", null), selectionArgsForTypes("7", null));
	}
	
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
		super.readFromParcel(source);
		// must be same order as the writer
		filePath = readOptionalString(source);
		state.segmentCount = source.readInt();
		state.videoSegmentCount = source.readInt();
		state.completedCount.set(source.readInt());
		state.failedCount.set(source.readInt());
		bitrate = source.readLong();
		fileSize = source.readLong();
		int datalen = source.readInt();
		// The length read just before sizes the array, and readByteArray needs that same length,
		// so the writer must put the length ahead of the bytes.
		cachedData = new byte[datalen];
		source.readByteArray(cachedData);
		targetDuration = source.readLong();
		active = source.readInt() == 1;
		hlsVersion = readOptionalString(source);
		keyUrl = readOptionalString(source);
		hlsCodecs = readOptionalString(source);
		width = source.readInt();
		height = source.readInt();
		isProtected = source.readInt() == 1;
		unsupportedProtection = source.readInt() == 1;
		hasAllLicenses = source.readInt() == 1;
		protectionUuid = readOptionalString(source);
		durationSeconds = source.readLong();
		state.activeCount.set(source.readInt());
		// the progress is stored as the raw bits of the double
		CommonUtil.AtomicDouble progress = state.progress;
		long progressBits = source.readLong();
		// The bits are set directly with no conversion, so the writer must write the double's bit
		// pattern rather than a rounded or scaled value.
		progress.bits.set(progressBits);
	}
}
