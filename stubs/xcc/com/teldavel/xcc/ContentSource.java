/*
 * Stand-in for the XCC client library, which cannot be had here: just what XccInvokeWorker calls.
 */
package com.teldavel.xcc;

import java.net.URI;

/**
 * Where module invocations are sent.
 */
public class ContentSource {

    protected final URI uri;
    protected final String scheme;
    protected final SecurityOptions options;

    ContentSource(final URI _uri, final String _scheme, final SecurityOptions _options) {
        uri = _uri;
        scheme = _scheme;
        options = _options;
    }

    /**
     * @return a session on this source
     */
    public Session newSession() {
        return new Session(this);
    }

}
