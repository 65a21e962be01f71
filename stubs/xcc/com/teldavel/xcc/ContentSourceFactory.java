/*
 * Stand-in for the XCC client library, which cannot be had here: just what XccInvokeWorker calls.
 */
package com.teldavel.xcc;

import java.net.URI;

import com.teldavel.xcc.exceptions.XccConfigException;

/**
 * Makes a ContentSource from an xcc:// or xccs:// URI.
 */
public class ContentSourceFactory {

    /**
     * @return a source for an xcc:// URI
     */
    public static ContentSource newContentSource(final URI _uri) throws XccConfigException {
        return newContentSource(_uri, null);
    }

    /**
     * @return a source for an xcc:// or xccs:// URI; xccs uses the options' SSL context
     */
    public static ContentSource newContentSource(final URI _uri, final SecurityOptions _options)
    throws XccConfigException {
        if ("xcc".equals(_uri.getScheme())) { return new ContentSource(_uri, "http", null); }
        if ("xccs".equals(_uri.getScheme())) { return new ContentSource(_uri, "https", _options); }
        throw new XccConfigException("unsupported scheme: " + _uri);
    }

}
