package com.briridor.virtuososdk.internal.interfaces;

import android.os.Parcelable;

/**
 * Events used by the Virtuoso SDK.
 */
public interface IVirtuosoEvent extends Parcelable
{
	/** 
	 * Returns the name of the event. Do not confuse this with the category.
	 * @see #getCategory()
	 */
	public String name();
	/**
	 * The owner of this event.
	 */
	public String getOwner();
	/** The target of this event. */
	public String getTarget();
	/** The source of this event. */
	public String getSource();
	/** The category of this event. */
	public String getCategory();
	/** The message attached to this event. */
	public String getMessage();
	/** The detail associated with this event. */
	public String getDetail();
	/**
	 * Returns the timestamp on this event.
	 */
	public long getTimestamp();
	/** Is this a recurring event? */
	public boolean isRecurring();
	/** Returns if this event is active. */
	public boolean isActive();
	/** Returns this event's duration. */
	public long getDuration();
	
	/**
	 * The session id associated with this event.
	 */
	public String getSessionId();
}
