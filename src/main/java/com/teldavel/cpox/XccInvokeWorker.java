/*
 * Runs each worker action as a module invoke on the server named by the config's connection
 * string. The constructor reads that string, picks TLS for secure schemes, builds a content source
 * and opens one session that the worker keeps for all later calls. Each action method builds a
 * request for its own module, sets the module's external variables, stores it in the shared
 * request field and then calls doRequest. doRequest submits that request and returns the first
 * result item as a stream.
 */
package com.teldavel.cpox;

import com.teldavel.xcc.ContentSource;
import com.teldavel.xcc.ContentSourceFactory;
import com.teldavel.xcc.Request;
import com.teldavel.xcc.ResultSequence;
import com.teldavel.xcc.SecurityOptions;
import com.teldavel.xcc.Session;
import com.teldavel.xcc.exceptions.XccConfigException;
import com.teldavel.xcc.exceptions.XccException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class XccInvokeWorker extends Worker {

    protected String connectionString;
    protected ContentSource cs;
    protected Session session;
    protected Request request;
    protected SecurityOptions securityOptions;
    /**
     * Stays false unless the connection string's scheme is secure; securityOptions is set only
     * when this is true.
     */
    protected boolean isSecure = false;

    /**
     * TLS with the JVM's trust store (javax.net.ssl.trustStore) to check the server certificate.
     */
    protected static SecurityOptions newTrustedOptions()
        throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers, trust managers and random source make the context use the installed
        // providers' defaults.
        sslContext.init(null, null, null);
        return new SecurityOptions(sslContext);
    }

    public XccInvokeWorker(Controller controller, int index) {
        super(controller, index);
        connectionString = config.getConnectionString();
        try {
            URI uri = new URI(connectionString);
            String scheme = uri.getScheme();
            isSecure = "https".equals(scheme) || "xccs".equals(scheme);
            if (isSecure) {
                securityOptions = newTrustedOptions();
            }
            cs = isSecure ? ContentSourceFactory.newContentSource(uri, securityOptions) :
                ContentSourceFactory.newContentSource(uri);
            session = cs.newSession();
        } catch (XccConfigException e) {
            throw new FatalException(connectionString, e);
        } catch (URISyntaxException e) {
            throw new FatalException(connectionString, e);
        } catch (KeyManagementException e) {
            throw new FatalException(connectionString, e);
        } catch (NoSuchAlgorithmException e) {
            throw new FatalException(connectionString, e);
        }
    }

     @Override 
     protected InputStream bookmarkAction(String user, String id) throws ActionException {
        request = session.newModuleInvoke("bookmark.xqy");
        request.setNewStringVariable("USER-ID", user);
        request.setNewStringVariable("DOC-ID", id);
        return doRequest();
    }

    @Override 
    protected InputStream searchAction(String [] query, String language, int start,
                                       Map<String,String> facets) throws ActionException {
        request = session.newModuleInvoke("search.xqy");
        request.setNewIntegerVariable("START", start);
        request.setNewStringVariable("LANGUAGE", language);
        // Terms are joined with spaces, then each facet is added as key:"value" in the map's
        // iteration order; query {"red","car"} with facet color=blue gives red car color:"blue".
        StringBuilder queryString = new StringBuilder(Utilities.join(query, " "));
        if (!facets.isEmpty()) {
            Iterator<String> keys = facets.keySet().iterator();
            String key = null;
            String value = null;
            while (keys.hasNext()) {
                key = keys.next();
                value = facets.get(key);
                queryString.append(" ").append(key).append(":\"").append(value).append("\"");
            }
        }
        request.setNewStringVariable("QUERY", queryString.toString());
        return doRequest();
    }

    /**
     * Reads the request field, so the calling action must set it first.
     */
    private InputStream doRequest() throws ActionException {
        try {
            ResultSequence rs = session.submitRequest(request);
            // A null sequence is passed on as null, while an empty one becomes a zero-byte stream
            // that callers can still read.
            if (rs == null) {
                return null;
            }
            if (!rs.hasNext()) {
                return new ByteArrayInputStream(new byte[0]);
            }
            // Only the first item is returned; any later items in the sequence are left unread.
            return rs.next().asInputStream();
        } catch (XccException e) {
            // Server and connection errors from the submit reach the caller as ActionException.
            throw new ActionException(e);
        }
    }

    @Override 
    protected InputStream updateAction(String id, String token) throws ActionException {
        // Like the other actions, replaces the shared request before doRequest runs.
        request = session.newModuleInvoke("update.xqy");
        request.setNewStringVariable("ID", id);
        request.setNewStringVariable("TOKEN", token);
        return doRequest();
    }

    @Override 
    protected InputStream verifyAction(String token) throws ActionException {
        request = session.newModuleInvoke("verify.xqy");
        request.setNewStringVariable("TOKEN", token);
        return doRequest();
    }

    @Override 
    protected InputStream viewAction(String id) throws ActionException {
        request = session.newModuleInvoke("view.xqy");
        request.setNewStringVariable("ID", id);
        return doRequest();
    }
}
