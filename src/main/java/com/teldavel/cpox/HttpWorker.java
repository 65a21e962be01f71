/*
 * A Worker that turns each action into an HTTP GET against a base URL taken from the
 * configuration, then returns the response body stream. Each action builds its query string,
 * URL-encoding most values through encode(), and hands it to doRequest(). doRequest() maps
 * failures to ActionException for errors confined to one request, or to FatalException for errors
 * it escalates. The constructor also installs the base URL's user credentials as the JVM-wide
 * default Authenticator.
 */
package com.teldavel.cpox;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

/**
 * An HttpWorker makes HTTP requests to the ML server.
 * 
 */
public class HttpWorker extends Worker {

    /**
     * Field initializers run after the Worker constructor returns. Each worker takes the next
     * entry of the connection rotation, e.g. with two URLs, workers 0, 1 and 2 get the first,
     * second and first.
     */
    protected String baseUrl = config.getConnectionString();
    
    public HttpWorker(final Controller _controller, final int _index) {
        super(_controller, _index);
        
        try {
            // Set up authentication
            final URL url = new URL(baseUrl);
            // For an authority such as "user:pass@host:8000" this yields ["user", "pass"].
            final String[] auth = url.getAuthority().split("@")[0].split(":");
            // Authenticator.setDefault is JVM-wide, so the credentials of the most recently
            // constructed worker serve every connection in the process.
            Authenticator.setDefault (
                new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(
                            auth[0], auth[1].toCharArray());
                    }
                }
            );
            
        } catch (final MalformedURLException e) {
            throw new FatalException(baseUrl, e);
        }
    }
    
    protected InputStream bookmarkAction(
            final String username, 
            final String id) 
    throws ActionException {
        final String urlString;
        try {
            // Only the document id goes through encode(); username is appended as given.
            urlString = baseUrl + "/bookmark.xqy?uid=" + username
            + "&did=" + encode(id);
        } catch (final Exception e) {
            throw new ActionException(username + ", " + id, e);
        }
        
        return doRequest(urlString);
    }

    protected InputStream searchAction(
            final String[] query, 
            final String language, 
            final int start, 
            final Map<String, String> facets)
    throws ActionException {
        // Held outside the loop so the ActionException message names the facet that failed to
        // encode.
        String key   = null;
        String value = null;
        final StringBuilder urlString = new StringBuilder(baseUrl);
        
        // start, language and the joined query terms are appended without encode().
        urlString.append("/search.xqy?")
            .append("s=").append(start)
            .append("&lang=").append(language)
            .append("&q=").append(Utilities.join(query, "+"));
        
        if (!facets.isEmpty()) {
            final Iterator<String> keys = facets.keySet().iterator();
            try {
                String quote = "\"";
                while (keys.hasNext()) {
                    key   = keys.next();
                    value = facets.get(key);
                    // timestamp values are left unquoted and others are quoted; e.g.
                    // {author=Smith, timestamp=5} adds +author:"Smith"+timestamp:5, in the map's
                    // iteration order.
                    quote = key.equals("timestamp") ? "" : "\"";
                    urlString.append("+")
                        .append(key).append(":")
                        .append(quote).append(encode(value)).append(quote);
                }
            } catch (final Exception e) {
                throw new ActionException(key + "=" + value, e);
            }
        }
        return doRequest(urlString.toString());
    }

    /**
     * Issue an HTTP GET request and return the response stream
     * @param urlString
     * @return the response stream
     * @throws ActionException
     */
    private InputStream doRequest(
            final String urlString) 
            throws ActionException {
        HttpURLConnection conn = null;
        try {
            final URL url = new URL(urlString);
            // A new connection object per request; the response body stream is returned open to
            // the caller.
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Connection", "keep-alive");
            conn.setRequestMethod("GET");
            conn.setDoOutput(true);
            return conn.getInputStream();
        } catch (final FileNotFoundException e) {
            try {
                throw new ActionException(
                        urlString + ": " + 
                        ((null==conn) ? "null" : conn.getResponseMessage()), e, false);
            } catch (final IOException e1) {
                // If even the response message cannot be read, the error escalates to a
                // FatalException.
                throw new FatalException(e1);
            }
        } catch (final MalformedURLException e) {
            // Treated as fatal, since every request is built on the same configured base URL.
            throw new FatalException(urlString, e);
        } catch (final IOException e) {
            // Other I/O failures, such as a refused connection, become errors for this request
            // only.
            throw new ActionException(urlString, e);
        }
    }
    
    private String encode(final String value) 
    throws URISyntaxException, UnsupportedEncodingException {
        // null stays null, and string concatenation then inserts the text "null".
        if (null == value) { return null; }
        // Always UTF-8 from the default constant, regardless of the INPUT_ENCODING property.
        return URLEncoder.encode(value, Configuration.INPUT_ENCODING_DEFAULT);
    }

    protected InputStream updateAction(
            final String id, 
            final String token) 
    throws ActionException {
        final String urlString;
        try {
            // Both id and token are encoded.
            urlString = baseUrl + "/update.xqy?id=" + encode(id) + "&token=" + encode(token);
        } catch (final Exception e) {
            throw new ActionException(
                    id + ", " + token, e);
        }
        return doRequest(urlString);
    }

    protected InputStream verifyAction(
            final String token) 
    throws ActionException {
        final String urlString;
        try {
            urlString = baseUrl + "/verify.xqy?token=" + encode(token);
        } catch (final Exception e) {
            throw new ActionException(token, e);
        }
        return doRequest(urlString);
    }

    protected InputStream viewAction(final String id) 
    throws ActionException {
        final String urlString;
        try {
            urlString = baseUrl + "/view.xqy?id=" + encode(id);
        } catch (final Exception e) {
            throw new ActionException(id, e);
        }
        return doRequest(urlString);
        
    }
    
}
