/*
 * Stand-in for the XCC client library, which cannot be had here: just what XccInvokeWorker calls.
 */
package com.teldavel.xcc.exceptions;

/**
 * A connection URI that cannot be used.
 */
public class XccConfigException extends XccException {

    private static final long serialVersionUID = 1L;

    public XccConfigException(final String _message) {
        super(_message);
    }

}
