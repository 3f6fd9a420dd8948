package com.briridor.virtuososdk.client;

/**
 * Base of the exceptions the Virtuoso client reports.
 */
public class ClientException extends Exception {

    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
