package com.briridor.virtuososdk.client;

import android.os.Parcelable;

/**
 * Interface to an event. Contains the name of the event and any data associated with it.
 */
public interface IEvent extends Parcelable {
	
	/**
	 * Event name; any payload comes back from getData() as a string.
	 */
	String name();
	
	long getTimestamp();
	
	String getData();
}
