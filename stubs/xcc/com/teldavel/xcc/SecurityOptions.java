/*
 * Stand-in for the XCC client library, which cannot be had here: just what XccInvokeWorker calls.
 */
package com.teldavel.xcc;

import javax.net.ssl.SSLContext;

/**
 * The SSL context for xccs connections.
 */
public class SecurityOptions {

    protected final SSLContext context;

    public SecurityOptions(final SSLContext _context) {
        context = _context;
    }

}
