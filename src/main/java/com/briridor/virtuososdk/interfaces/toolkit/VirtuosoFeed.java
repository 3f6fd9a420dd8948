package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;

import com.briridor.virtuososdk.internal.interfaces.IFeed;

public class VirtuosoFeed extends VirtuosoIdentifier implements IFeed {

	/** The time this object was created, in seconds*/
	public long creationTime;
	/** The time this object was last updated, in seconds*/
	public long updateTime;
	/** The maximum number of items */ 
	public int maxItems;
	/** The bit rate*/ 
	public int bitRate;
	/** The number of pending items*/ 
	public int pendingItems;
	/** The number of delete items*/ 
	public int deleteItems;
	/** The feed type, or empty.*/
	public String feedType;
	/** The delete items after flag*/
	public boolean deleteItemsAfter;
	/** True if assets in the feed are downloaded sequentially*/
	public boolean downloadSequentially;
	
	public VirtuosoFeed() 
	{
		super(5,5);
		// Milliseconds are divided by 1000, so creation and update times are whole seconds.
		creationTime = System.currentTimeMillis()/1000;
		updateTime = creationTime;
		// Both constructors set the same defaults, and loadFromCursor or readFromParcel replaces
		// them.
		maxItems = Integer.MAX_VALUE;
		bitRate = 1;
		deleteItems = 1;
		pendingItems = 0;
		this.deleteItemsAfter = true;
		this.downloadSequentially = true;
	}

	public VirtuosoFeed(String uuid) 
	{
		super(5,5);
		creationTime = System.currentTimeMillis()/1000;
		updateTime = creationTime;
		maxItems = Integer.MAX_VALUE;
		bitRate = 1;
		deleteItems = 1;
		pendingItems = 0;
		this.deleteItemsAfter = true;
		this.downloadSequentially = true;
		this.uuid = uuid;
	}

	/**
	 * 
	 * @return true if no local id has been assigned
	 */
	public boolean isUnassigned()
	{
		return localId <= 0; 
	}
	
	/**
	 * Sets the object based on a database query result.
	 * @param c cursor
	 */
	public void loadFromCursor(Cursor c)
	{
		localId = c.getInt(c.getColumnIndex("_id"));
		creationTime = c.getLong(c.getColumnIndex("creationTime"));
		// The column key "udpateTime" must stay identical to the one written in toContentValues.
		updateTime = c.getLong(c.getColumnIndex("udpateTime"));
		bitRate = c.getInt(c.getColumnIndex("bitRate"));
		maxItems = c.getInt(c.getColumnIndex("maxItems"));
		deleteItems = c.getInt(c.getColumnIndex("deleteItems"));
		pendingItems = c.getInt(c.getColumnIndex("pendingItems"));
		uuid = c.getString(c.getColumnIndex("feedUuid"));
		feedType = c.getString(c.getColumnIndex("feedType"));
		// Only a stored 1 reads as true; any other value reads as false.
		deleteItemsAfter = c.getInt(c.getColumnIndex("deleteItemsAfter")) == 1;
		downloadSequentially = c.getInt(c.getColumnIndex("downloadSequentially")) == 1;
	}

	
	/**
	 * Returns a ContentValues object used to write this object to the database
	 */
	public ContentValues toContentValues() {
		// localId and label are not written, so localId is only ever set from the cursor's _id
		// column or from a parcel.
		ContentValues values = new ContentValues();
		values.put("creationTime", creationTime);
		values.put("udpateTime", updateTime);
		values.put("deleteItems", deleteItems);
		values.put("bitRate", bitRate);
		values.put("maxItems", maxItems);
		values.put("pendingItems", pendingItems);
		values.put("feedUuid", uuid);
		values.put("feedType", feedType);
		values.put("deleteItemsAfter", deleteItemsAfter ? 1 : 0);
		values.put("downloadSequentially", downloadSequentially ? 1 : 0);
		return values;
	}
	
	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The fields after label must stay in the same order as the reads that follow
		// super.readFromParcel.
		dest.writeInt(type);
		dest.writeInt(this.flags);
		writeOptionalString(dest, uuid);
		dest.writeInt(localId);
		writeOptionalString(dest, label);
		dest.writeLong(creationTime);
		dest.writeLong(updateTime);
		dest.writeInt(maxItems);
		dest.writeInt(bitRate);
		dest.writeInt(deleteItems);
		dest.writeInt(pendingItems);
		writeOptionalString(dest, feedType);
		// serialise deleteItemsAfter as an int
		dest.writeInt(deleteItemsAfter ? 1 : 0);
		dest.writeInt(downloadSequentially ? 1 : 0);
	}

	@Override
	public void readFromParcel(Parcel other)
	{
		super.readFromParcel(other);
		creationTime = other.readLong();
		updateTime = other.readLong();
		maxItems = other.readInt();
		bitRate = other.readInt();
		deleteItems = other.readInt();
		pendingItems = other.readInt();
		feedType = readOptionalString(other);
		// Booleans travel as ints, and only 1 reads back as true.
		deleteItemsAfter = other.readInt() == 1;
		downloadSequentially = other.readInt() == 1;
	}

	/**
	 * Construct a VirtuosoFeed instance from a Parcel.
	 */
	public VirtuosoFeed(Parcel in) 
	{
		super(0, 0);
		// All fields are read in the order writeToParcel writes them.
		readFromParcel(in);
	}
}
