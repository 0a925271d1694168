/*
 * Stand-in for the maker's HTTP client library (com.ralvalor.pki.apache.client), which can't be
 * had: a request that fails to reach the server.
 */
package com.ralvalor.pki.apache.client.core;

public class ApacheHttpException extends Exception {

    private static final long serialVersionUID = 1L;

    public ApacheHttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
