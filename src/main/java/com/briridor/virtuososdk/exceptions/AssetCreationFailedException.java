package com.briridor.virtuososdk.exceptions;

/**
 * Thrown when an asset cannot be created
 */
public class AssetCreationFailedException extends Exception 
{
	public AssetCreationFailedException(String msg)
	{
		super(msg);
	}
	
	/**
	 * @param status not used in the message
	 * @param msg The error message
	 */
	public AssetCreationFailedException(String status, String msg)
	{
		// The status argument is dropped; only msg becomes the message.
		super(msg);
	}
}
