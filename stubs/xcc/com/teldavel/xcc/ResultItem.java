/*
 * Stand-in for the XCC client library, which cannot be had here: just what XccInvokeWorker calls.
 */
package com.teldavel.xcc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * One result of a request.
 */
public class ResultItem {

    protected final byte[] body;

    ResultItem(final byte[] _body) {
        body = _body;
    }

    public InputStream asInputStream() {
        return new ByteArrayInputStream(body);
    }

}
