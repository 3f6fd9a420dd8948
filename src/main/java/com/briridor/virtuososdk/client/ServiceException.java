package com.briridor.virtuososdk.client;

/**
 * Thrown when a Virtuoso service fails.
 */

public class ServiceException extends ClientException {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable when the class changes.
	 */
	public static final long serialVersionUID = -6917962153407112259L;

	/**
	 * Create an exception with a specific message and cause.
	 * @param message
	 * @param cause
	 */
	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
