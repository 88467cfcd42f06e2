/*
 * Checked failure of a connection test, carrying the underlying message and cause.
 */
package com.k15t.scroll.acrolinx.services.client;

public class ConnectionTestFailedException extends Exception {

    public ConnectionTestFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
