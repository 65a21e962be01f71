/*
 * Stand-in for the XCC client library, which cannot be had here: just what XccInvokeWorker calls.
 */
package com.teldavel.xcc;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import com.teldavel.xcc.exceptions.XccException;

/**
 * Sends module invocations to the server as HTTP GET requests.
 */
public class Session {

    protected final ContentSource source;

    Session(final ContentSource _source) {
        source = _source;
    }

    /**
     * @return a request that invokes the module
     */
    public Request newModuleInvoke(final String _module) {
        return new Request(_module);
    }

    /**
     * Send GET scheme://host:port/module?NAME=value&amp;...; the body is the one result.
     */
    public ResultSequence submitRequest(final Request _request) throws XccException {
        final StringBuilder query = new StringBuilder();
        for (final Map.Entry<String, String> variable : _request.variables.entrySet()) {
            query.append(query.length() == 0 ? "?" : "&").append(variable.getKey()).append('=')
                .append(URLEncoder.encode(variable.getValue(), StandardCharsets.UTF_8));
        }
        final String url = source.scheme + "://" + source.uri.getHost() + ":"
            + source.uri.getPort() + "/" + _request.module + query;
        try {
            final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            if (conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(
                        source.options.context.getSocketFactory());
            }
            final String userInfo = source.uri.getUserInfo();
            if (null != userInfo) {
                conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                        .encodeToString(userInfo.getBytes(StandardCharsets.UTF_8)));
            }
            final int status = conn.getResponseCode();
            if (status < 200 || status > 299) {
                throw new XccException(url + ": " + status + " " + conn.getResponseMessage());
            }
            final byte[] body;
            try (InputStream in = conn.getInputStream()) { body = in.readAllBytes(); }
            return new ResultSequence(0 == body.length
                    ? Collections.<ResultItem>emptyList()
                    : Collections.singletonList(new ResultItem(body)));
        } catch (final IOException e) {
            throw new XccException(url, e);
        }
    }

}
