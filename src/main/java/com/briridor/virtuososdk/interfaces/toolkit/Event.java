/*
 * Carries one event across process boundaries as an Android Parcelable. The first constructor
 * copies fields from an internal event and maps its name to a dot-prefixed constant, writeToParcel
 * flattens the fields, and CREATOR rebuilds an Event through the Parcel constructor. Strings go
 * through writeNullableString and readNullableString so that a null value comes back as null after
 * the trip. The write order and the read order in the Parcel constructor must stay identical,
 * because a Parcel holds values only by position, not by name.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.os.Parcel;
import android.os.Parcelable;

import com.briridor.virtuososdk.client.IEvent;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoEvent;

 /**
 * Implementation of the IEvent interface.  Event object allow an event to be 
 * passed asynchronously via an Intent.  
 */
public class Event implements IEvent {

	/**
	 * Creates an Event from an internal event
	 * 
	 * @param event The event being converted
	 */
	public Event(IVirtuosoEvent event)
	{
	
		active = false;

	    this.timestamp = event.getTimestamp();
	    // The internal event's message becomes the asset id and its detail becomes the title.
	    this.assetId = event.getMessage();
	    this.assetTitle = event.getDetail();
	    this.assetUri = event.getAssetUri();
	    this.duration = event.getDuration();
	    this.hidden = event.isHidden();
	    this.active = event.isActive();

	    event.getCategory();
	    event.getMetadata();
	    event.getExtraData();
	    
	    // Translates the internal event name into the public name; any name not listed falls to
	    // default, which leaves eventName null, and that null is later parcelled as the text null.
	    switch (event.name()) {
		    case "app_launch":
		    	this.eventName = ".EVENT_APP_LAUNCH";
		    	break;
		    case "asset_expire":
		    	this.eventName = ".EVENT_ASSET_EXPIRE";
		    	break;
		    case "download_complete":
		    	this.eventName = ".EVENT_DOWNLOAD_COMPLETE";
		    	break;
		    case "download_start":
		    	this.eventName = ".EVENT_DOWNLOAD_START";
		    	break;
		    case "download_error":
		    	this.eventName = ".EVENT_DOWNLOAD_ERROR";
		    	break;
		    case "max_error_reset":
		    	this.eventName = ".EVENT_MAX_ERRORS_RESET";
		    	break;
		    case "play_start":
		    	this.eventName = ".EVENT_PLAY_START";
		    	break;
		    case "play_stop":
		    	this.eventName = ".EVENT_PLAY_STOP";
		    	break;
		    case "queue_for_download":
		    	this.eventName = ".EVENT_QUEUE_FOR_DOWNLOAD";
		    	break;
		    case "asset_delete":
		    	this.eventName = ".EVENT_ASSET_DELETED";
		    	break;
		    case "reset":
		    	this.eventName = ".EVENT_RESET";
		    	break;
		    case "subscribe":
		    	this.eventName = ".EVENT_SUBSCRIBE";
		    	break;
		    case "unsubscribe":
		    	this.eventName = ".EVENT_UNSUBSCRIBE";
		    	break;
		    case "asset_removed_from_queue":
		    	this.eventName = ".EVENT_ASSET_REMOVED_FROM_QUEUE";
		    	break;
		    case "playback_initiated":
		    	this.eventName = ".EVENT_PLAYBACK_INITIATED";
		    	break;
                    case "download_limit_reached":
		    	this.eventName = ".EVENT_DOWNLOAD_LIMIT_REACHED";
		    	break;
		    default:
		    	break;
		}
	}

	/* (non-Javadoc)
	 * @see com.briridor.virtuososdk.client.IEvent#name()
	 */
	@Override
	public String name() {
		return eventName;
	}
	
	/* (non-Javadoc)
	 * @see com.briridor.virtuososdk.client.IEvent#getAssetId()
	 */
	@Override
	public String getAssetId()  {
		return assetId;
	}

	/* (non-Javadoc)
	 * @see com.briridor.virtuososdk.client.IEvent#getDuration()
	 */
	@Override
	public long getDuration()  {
		return duration;
	}

	/*
	 * Write a string into the Parcel, converting null into a special "null" string
	 */
	public void writeNullableString(Parcel dest, String stringToWrite) {
		// Stores null as the text null so that readNullableString can turn it back into null.
		dest.writeString(stringToWrite == null ? "null" : stringToWrite); //$NON-NLS-1$
	}

	/*
	 * Read a string from the Parcel, converting the special "null" string into null
	 */
	public String readNullableString(Parcel src) {
		String returnString = src.readString();
		// The comparison ignores case, so a real string spelled null in any case, such as NULL,
		// also comes back as null; a null read from the parcel is returned unchanged.
		if (returnString != null && returnString.equalsIgnoreCase("null"))  //$NON-NLS-1$
			return null;
		else
			return returnString;
	}
	
	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel aDest, int aFlags) {
		// Booleans go out as 1 or 0 ints; this sequence of one long, four strings, one long, two
		// ints and a final string must match the Parcel constructor exactly.
		aDest.writeLong(timestamp);
		writeNullableString(aDest, eventName);
		writeNullableString(aDest, assetId);
		writeNullableString(aDest, assetTitle);
		writeNullableString(aDest, assetUri);
		aDest.writeLong(duration);
		aDest.writeInt(hidden ? 1 : 0);
		aDest.writeInt(active ? 1 : 0);
		writeNullableString(aDest, extras);	
	}
	
	/**
	 * Creates a new instance of this class
	 */
public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
		
		/* (non-Javadoc)
		 * @see android.os.Parcelable.Creator#createFromParcel(android.os.Parcel)
		 */
		@Override
		public Event createFromParcel(Parcel source) {
			// Delegates to the Parcel constructor, which reads values back in the order
			// writeToParcel wrote them.
			return new Event(source);
		}

		/* (non-Javadoc)
		 * @see android.os.Parcelable.Creator#newArray(int)
		 */
		@Override
		public Event[] newArray(int size) {
			return new Event[size];
		}
	};

	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		// No file descriptors are written into the parcel, so no content flags are reported.
		return 0;
	}
	
	/*
	 * Initialization from a parcel
	 */
	public Event(Parcel in){
		active = false;
		timestamp = in.readLong();
		eventName = readNullableString(in);
		assetId = readNullableString(in);
		assetTitle = readNullableString(in);
		assetUri = readNullableString(in);
		duration = in.readLong();
		// Any nonzero int reads as true, which covers the 1 written for true.
		hidden = in.readInt() != 0 ? true : false;
		active = in.readInt() != 0 ? true : false;
		// extras is read last because it is written last; a new field has to be added at the same
		// position in both methods.
		extras = readNullableString(in);;
	}
	
	public long timestamp;
	/**
	 * Dot-prefixed public event name, or null when the internal name was not one of those listed
	 * in the constructor.
	 */
	public String eventName;
	public String assetId;
	public String assetTitle;
	public String assetUri;
	public long duration;
	public boolean hidden;
	public String extras;
	public boolean active;
}
