/*
 * Stand-in for the XCC client library, which cannot be had here: just what XccInvokeWorker calls.
 */
package com.teldavel.xcc.exceptions;

/**
 * A request that failed.
 */
public class XccException extends Exception {

    private static final long serialVersionUID = 1L;

    public XccException(final String _message) {
        super(_message);
    }

    public XccException(final String _message, final Throwable _cause) {
        super(_message, _cause);
    }

}
