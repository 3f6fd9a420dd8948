package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.briridor.virtuososdk.client.IAssetPermission;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import shared.common.content.util.ContentUris2;
import shared.engine.core.model.segment.FileSegment;
import shared.engine.core.model.segment.SegmentQuery;
import shared.engine.core.storage.segments.CursorSegment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Segmented file that tracks the fast play segments of an asset as they download.
 */
public class VirtuosoFastPlayFile extends VirtuosoSegmentedFile {

	/* file type: */
	public int fileType;

	/* Whether Fast Play file is ready or not */
	public boolean fastPlayReady;
	
	/* Reported as both priority and error count; set through setMaxRetries. */
	public int totalSegments;
	
	/* Expected size reported until a video segment has completed. */
	public double defaultExpectedSize;
	
	public CommonUtil.AtomicDouble downloadedBytes;

	/*Our segment state that is loaded when the file is created.
	 * This allows us to keep various completion counts in check as 
	 * the file completes
	 **/
	public SegmentedFileState segmentState;

	/*cursor used for segment iteration*/
	public Cursor cursor = null;

	/**
	 * our cache of segments. Null until it is first needed.
	 */
	public List<FileSegment> segmentCache = null;
	
	/**
	 * Construct a file object from the provided cursor.
	 * 
	 * @param ctx context
	 * @param cr cursor
	 */
	public VirtuosoFastPlayFile(Context ctx, Cursor cr) {
		super(cr);
		// These assignments run after super(cr), so they overwrite any value the superclass
		// constructor stored through setAttempts or setMaxRetries.
		this.fileType = 0;
		this.totalSegments = 0;
		this.defaultExpectedSize = 0;
		this.downloadedBytes = new CommonUtil.AtomicDouble(0);
		// The segment counts are loaded from the database here, before any counting getter can be
		// used.
		this.initSegmentState(ctx);
		this.enabled = this.fastPlayReady;
		this.state = this.fileType;
	}
	

	/**
	 * Retrieve the total number of fragments to download
	 * @return count number of non raw fast play segments
	 */
	@Override
	public int getFragmentCount() {
		return this.segmentState.segmentCount;
	}

	/**
	 * Retrieve the total number of completed fragments
	 * @return count number of complete fragments
	 */
	@Override
	public int getDownloadedCount(ContentResolver cr) {
		if (cr==null) throw new IllegalArgumentException("Invalid cr");
		return this.segmentState.completedCount.get();
	}

	/**
	 * State is the file type
	 */
	@Override
	public int getState() {
		return this.fileType;
	}

	/**
	 * Mark as complete by resetting the active count.
	 */
	@Override
	public void markComplete() {
		// Only activeCount is reset; the completed and failed counts are kept.
		this.segmentState.activeCount.set(0);
		// DO NOT EVER call super.
	}

	/**
	 * Called to retrieve a permission object from the file.
	 * The FP file always returns a permanent permission.
	 * @return permission
	 */
	@Override
	public IAssetPermission getPermission( ) {
		// A new object is returned on each call, and setPermission never changes it.
		return new PermanentPermission();
	}

	/**
	* set the current count of complete fragments
	**/
	@Override
	public void setSegmentCount(int count) {
		this.segmentState.completedCount.set(count);
	}
	

    /**
     * Query all segments.
     * 
     * @param ctx The application {@link Context}.
     * 
     * @return {@link SegmentQuery} The segment query result.
     */
	@Override
    public SegmentQuery queryAll(Context ctx) {
        return this.queryOne(ctx, "isRaw=0 AND fastplay!=0", null);
    }
	
	
	/**
	 * @return segmentState.failedCount
	 */
	@Override
	public int getSegmentIndex() {
		return this.segmentState.failedCount.get();
	}
	
	/**
	 * Increments the video segment counter when an errored video segment is handled, then updates the segment.
	 * @param ctx Context
	 * @param segment segment
	 * @return result of the segment update
	 */
	@Override
	public boolean retrySegment(Context ctx, FileSegment segment) {
		// A segment without an error is only written back.
		if(segment.hasError()) {
			if (!segment.isPermissionError()) {
				if (segment.getType()==2) {
					this.segmentState.failedCount.getAndIncrement();
				}		
				super.retrySegment(ctx, segment);
			} else {
				// remove the permission error without handing the segment to the superclass
				segment.setPermissionError(false);
				// Permission errors are cleared without calling super.retrySegment, but type 2
				// segments still raise failedCount.
				if (segment.getType()==2) {
					this.segmentState.failedCount.getAndIncrement();
				}				
			}
		}
		// The segment is written back on every path.
		return segment.update(ctx, false);
	}
	
	/**
	* Ignored.
	*/
	@Override
	public void setExpiryTime(long time) {
	}

	
	/*
	 * Ignored; this file always reports a permanent permission.
	 *
	 * @param updatedPermission sets updatedPermission
	 */
	@Override
	public void setPermission(IAssetPermission updatedPermission) {
		// just ignore 
	}
		
	/**
	 * Get the priority for the file
	 * 
	 * @return the value set through setMaxRetries
	 */
	@Override
	public int getPriority() {
		return totalSegments;
	}

	/**
	 * Get the asset type of the file
	 * @return type 10
	 */
	@Override
	public int getType() {
		return 10;
	}
	
	/**
	 * Wrapper to retrieve a collection of {@link ISegment} objects that can be played on device.
	 * 
	 * @param ctx The application {@link Context}.
	 * 
	 * @return the non raw fast play segments
	 */
	@Override 
	public List<ISegment> getPlayableSegments(Context ctx) {
	    return this.querySegments(ctx, "isRaw=0 AND fastplay!=0", null);
	}
	
	/**
	 * @return the value set through setMaxRetries
	 */
	@Override
	public long getErrorCount() {
		return this.totalSegments;
	}

	/**
	 * Ignored.
	 * @param code
	 */
	@Override
	public void setErrorCode(int code) {
		// ignore
	}
	
	/**
	 * Ignored.
	 * @param rate
	 */
	@Override
	public void setQuality(int rate) {
		// ignore
	}
	
	/**
	 * Get the set number of retries left for the file
	 * @return 0
	 */
	@Override
	public int getRetryCount( ) {
		return 0;
	}
	
	/**
	 * Ratio of the current size to the expected size.
	 * @return ratio
	 */
	@Override
	public double getDownloadRatio() {
		// This is double division, so a zero expected size yields Infinity or NaN rather than an
		// exception.
		return ((double)this.getCurrentSize())/((double)this.getExpectedSize());
	}
	
	/**
	 * Returns a {@link ContentValues} object that can be used to insert/update this
	 * object into the download manager database.
	 * 
	 * @return {@link ContentValues}
	 */
	@Override
	public ContentValues toContentValues() {
		final ContentValues values = new ContentValues();
		values.put("currentSize", this.getCurrentSize());
        values.put("expectedSize", this.getExpectedSize());
        values.put("contentLength", this.sizeEstimate);
        values.put("filePath", this.getBaseUrl2());
        // These counts come from segmentState, which holds the counts this class updates.
        values.put("hlsFragmentCompletedCount", this.segmentState.completedCount.get());
        values.put("hlsVideoFragmentCompletedCount", this.segmentState.failedCount.get());
        values.put("hlsFragmentCount", this.segmentState.segmentCount);
        values.put("hlsVideoFragmentCount", this.segmentState.videoSegmentCount);
        values.put("httpStatusCode", this.httpStatusCode);
        values.put("protected", this.isProtected);
        values.put("unsupportedProtection", this.unsupportedProtection);
        values.put("protectionUuid", this.protectionUuid);
        values.put("hasAllLicenses", this.hasAllLicenses);
        // The ratio is stored as raw long bits, so readers must convert it back with
        // Double.longBitsToDouble.
        values.put("activePercentOfDownloads", Double.doubleToRawLongBits(this.getDownloadRatio()));
        values.put("fastplay", this.playable);
        values.put("fastPlayReady",this.hiddenFlag);
        return values;
	}

	/**
	 * @return always null
	 */
	@Override
	public String getDetail() {
		return null;
	}

	/**
	 * Increments the active count and returns the new value.
	 * @return count
	 */
	@Override
	public int getDownloadedCount() {
		// Each call advances activeCount. Only markComplete resets it, and getSegmentErrorCount
		// reads it without changing it.
		return this.segmentState.activeCount.incrementAndGet();
	}
	
	@Override
	public void setVersion(int version) {
		segmentState.failedCount.set(version);
	}
	
	/**
	 * Retrieve the expected length 
	 * 
	 * If the file type is 10, return the downloadedBytes value.
	 * 
	 * Otherwise the value is defaultExpectedSize until the first video fragment has
	 * completed, then the average completed segment size times the video fragment count.
	 * 
	 * @return length current length
	 */
	@Override
	public double getExpectedSize() {
	
		// For file type 10 the expected size is the downloaded byte total itself, not a
		// projection.
		if (10 == this.fileType) {
			return this.downloadedBytes.get();
		}

		//get the count of completed video fragments
		int videoCompleted = this.segmentState.failedCount.get();

		//if none have been complete yet, report the default
		if(videoCompleted == 0) { 
			// This also keeps the division below from using a zero divisor.
			return this.defaultExpectedSize;
		}

		//Get the session bytes downloaded
		double totalBytes = this.downloadedBytes.get();

		//Divide the downloadedBytes by the videoCompleted
		double averageSegmentLength = totalBytes / videoCompleted;

		// Example: 3,000,000 downloaded bytes over 3 completed video segments average 1,000,000
		// each, and a state2.videoSegmentCount of 10 gives an expected size of 10,000,000.
		if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
			CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "cur(" + totalBytes + ") comp(" + videoCompleted + ") exp(" + state2.videoSegmentCount * averageSegmentLength + ")");
		}

		//return the expected value
		return state2.videoSegmentCount * averageSegmentLength;
	}
	
	

	/**
	 * @return the current active count
	 */
	@Override
	public int getSegmentErrorCount() {
		return this.segmentState.activeCount.get( );
	}

	/**
	 * 
	 * @return permanent permission
	 *
	 */
	public static class PermanentPermission implements IAssetPermission {

		@Override
		public boolean isExpired() {
			return false;
		}
		
		@Override
		public String getStatusMessage() {
			return "Permitted";
		}

		@Override
		public int getRemainingPlays() {
			return 0;
		}

		@Override
		public int getResponseCode() {
			return 200;
		}

		@Override
		public int getPermissionType() {
			return 1;
		}

		@Override
		public boolean isPermitted() {
			return true;
		}
		
	}
	

	/**
	 * Rebuilds the segment state from the fast play segments stored for this file.
	 * 
	 * @param ctx Context
	 * 
	 */
	public final void initSegmentState(Context ctx) {
		// A fresh state object is built on every call, so counts stored earlier through
		// setSegmentCount or setVersion are discarded.
		this.segmentState = new SegmentedFileState();

		// Increment the total non raw segment count and increment completed
		// if the segment has finished downloading.
	    SegmentQueryResult q = null;
	    try {
	    	q = (SegmentQueryResult) this.queryOne(ctx, "fastplay!=0", null);

	    	while (q.hasRows) {
	    		ISegment s = q.nextSegment();
	    		if(s == null) { 
	    			break;
	    		}
	    		VirtuosoFileSegment vfs = (VirtuosoFileSegment) s;
	    		// If the segment is raw we ignore it
	    		if (vfs.isRaw) continue;
	    		this.segmentState.segmentCount = this.segmentState.segmentCount + 1;
	    		this.segmentState.videoSegmentCount = this.segmentState.videoSegmentCount + 1;
				// This evaluates as !vfs.pending, so only segments whose pending flag is false
				// count as completed, and each one raises both completedCount and failedCount.
				if (!vfs.pending!=false) {
					this.segmentState.completedCount.incrementAndGet();
					this.segmentState.failedCount.incrementAndGet();
				}
	    	}
	    } catch (Exception e ) {
	    	// An exception keeps the counts gathered up to that point and does not fail
	    	// construction.
	    	CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "Issue fetching segments on FP file state initialisation: " + e.getMessage());
	    } finally {
	    	// The query result is closed on every path, including when the cast or the iteration
	    	// throws.
	    	if (q!=null) q.close();
	    }

	}



	/**
	 * Creates the segment cache if it does not exist yet.
	 */
	@Override
	public void clearSegments() {
		if(segmentCache == null) {
			// This only allocates; an existing cache keeps its contents.
			this.segmentCache = new ArrayList<FileSegment>(VirtuosoSegmentedFile.MAX_FRAGMENTS);
		}
	}
	
	/**
	 * Returns the next pending fast play segment.
	 * When the cache is empty it is refilled from the database, skipping segments
	 * whose id is already in ids.
	 * 
	 * @param ctx Context
	 * @param ids ids of segments that are already loaded
	 * 
	 * @return segment or null
	 */	
	@Override
	public FileSegment queryByIds(Context ctx, Set<Integer> ids) {
		
		// refresh our cache
		if((null == this.segmentCache) || this.segmentCache.isEmpty()) {
			
			//Close the cursor - if present
			if(null != cursor) {
				// The previous cursor is closed before a new query replaces it. The new cursor
				// stays open in the field until the next refill or resetProgress.
				if(!cursor.isClosed()) {
					cursor.close();
				}
				this.cursor = null;
			}


			// The context is only checked when a refill is needed; a non-empty cache is served
			// without one.
			if (ctx==null) throw new IllegalArgumentException("Invalid Context");
			ContentResolver cr = ctx.getContentResolver();
			if (this.segmentCache==null) {
				clearSegments();
			}
			if (this.segmentCache.size() > 0) {
				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) 
				{
					CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "ERROR ERROR ERROR FastPlay Cache should be empty!!!!!!!!!! ");
				}
				this.segmentCache.clear();
			}
			try {
				// The LIMIT is carried in the ORDER BY text and caps each refill at MAX_FRAGMENTS
				// rows, sorted by errorType and then by _id.
				String orderby = "errorType ASC, _id ASC LIMIT 0, " + MAX_FRAGMENTS;
			 	Uri uri=Uri.parse(ContentUris2.toUriString(this.label)+"/parent/"+this.uuid);
				this.cursor = cr.query(uri, null, 
										"isRaw=0 AND fastplay!=0 AND errorType<>10 AND pending=1", null, orderby); 

				if (null!=cursor && cursor.moveToFirst()) {
					do  {
						VirtuosoFileSegment s = new CursorSegment(this.cursor, this);
						// ids must be non-null once the query returns rows. Segments whose row id
						// is already in ids are left out of the cache.
						if (ids.contains(s.rowId)) {
							// this id is already in our hashset so discard it
							if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
								CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "segment : " + s.rowId + " for [" + this.uuid + "] already loaded!! discarding...");
							}
						} else {
							this.segmentCache.add(s);
						}
					} while(this.cursor.moveToNext());
				}

			} catch (Exception e) {
				// A failure partway through iteration keeps the segments added so far.
				CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "problem refreshCursor for [" + this.uuid + "]", e);
			} 
			
			// at this point we have refreshed our cache and we need to check if any change to state is required
			if (!this.segmentCache.isEmpty() && this.segmentCache.size() > segmentState.segmentCount) {
				// rebuild the state to pick up the new segment count
				this.initSegmentState(ctx);
			}
			
		}
		
		FileSegment seg = null;
		if (!this.segmentCache.isEmpty()) {
			// Segments are handed out one per call in query order. The result is null when both
			// the cache and the refill are empty.
			seg = this.segmentCache.remove(0);
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE) && CnCLogger.Log.canLog(CommonUtil.CnCLogLevel.VERBOSE)) {
				CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "Fastplay sending segment with ID [" + seg.getId( ) + "]");
			}
		}

		return seg;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setMaxRetries( int maxRetries ) {
		totalSegments = maxRetries;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setAttempts(int attempts) {
		fileType = attempts;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setHidden(boolean hidden) {
		this.fastPlayReady = hidden;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void resetProgress() {
		if (null != cursor) {
			if (!cursor.isClosed())	{
				cursor.close();
			}
			cursor = null;
		}

		// Dropping the cache makes the next queryByIds query the database again.
		if (null != segmentCache) {
			segmentCache.clear();
			segmentCache = null;
		}
	}

	@Override
	public int getCompletedFragmentCount() {
		return segmentState.completedCount.get();
	}
}
