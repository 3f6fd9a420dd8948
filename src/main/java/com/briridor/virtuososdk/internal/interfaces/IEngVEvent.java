package com.briridor.virtuososdk.internal.interfaces;

/**
 * Adds setters for target and time to the getters of IVirtuosoEvent.
 */
public interface IEngVEvent extends IVirtuosoEvent
{
	/**
	 * Set the target string for the event. 
	 */
	public void setTarget(String target);
	
	/**
	 * Set the timestamp of the event
	 */
	public void setEventTime(long eventTime);

}
