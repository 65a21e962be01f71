package com.teldavel.cpox;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A worker plays one simulated user visit after another until TEST_TIME has passed:
 * search, now and then a facet drill-down, then view, bookmark, update and verify one result.
 * Each action is a row of its ResultLogger.
 */
public abstract class Worker extends Thread {

    /** One action against the backend. */
    protected interface Action {
        InputStream call() throws ActionException;
    }

    protected Controller controller;
    protected Configuration config;
    protected SimpleLogger logger;
    protected Random random = new Random();
    protected Set<String> bookmarkedIds = new HashSet<String>();
    protected Set<String> updatedIds = new HashSet<String>();
    protected ResultLogger results;
    protected volatile long requestCount = 0;

    public Worker(final Controller _controller, final int _index) {
        controller = _controller;
        config = _controller.getConfig();
        logger = config.getLogger();
        setName(_controller.getName() + "-Worker-" + _index);
    }

    protected abstract InputStream bookmarkAction(String _user, String _id)
    throws ActionException;

    protected abstract InputStream searchAction(
            String[] _query, String _language, int _start, Map<String, String> _facets)
    throws ActionException;

    protected abstract InputStream updateAction(String _id, String _token)
    throws ActionException;

    protected abstract InputStream verifyAction(String _token)
    throws ActionException;

    protected abstract InputStream viewAction(String _id)
    throws ActionException;

    /**
     * Play user visits until TEST_TIME has passed or the controller stops.
     */
    public void run() {
        final long end = System.nanoTime() + config.getTestTimeNanos();
        try {
            results = new ResultLogger(config.getStart(), getName());
            try {
                while (System.nanoTime() < end && controller.isActive()) {
                    visit();
                }
            } finally {
                results.close();
            }
        } catch (final IOException e) {
            controller.reportException(new FatalException(getName(), e));
        } catch (final XmlPullParserException e) {
            controller.reportException(new FatalException(getName(), e));
        } catch (final FatalException e) {
            controller.reportException(e);
        }
    }

    /**
     * One user visit; it ends at the first failed action.
     */
    protected void visit() throws IOException, XmlPullParserException {
        final TermGenerator generator = controller.getGenerator();
        final String[] words;
        final String language;
        synchronized (generator) {
            words = generator.nextWords(1 + random.nextInt(3));
            language = generator.getLanguage();
        }
        final String search = "search " + Utilities.join(words, " ") + " lang " + language;
        byte[] body = perform(search, () -> searchAction(
                words, language, 1, Collections.<String, String>emptyMap()));
        if (null == body) { return; }

        final List<String> uris = new ArrayList<String>();
        final Map<String, List<String>> facets = new HashMap<String, List<String>>();
        parseResponse(body, uris, facets);

        if (!facets.isEmpty() && random.nextBoolean()) {
            final List<String> names = new ArrayList<String>(facets.keySet());
            final String name = names.get(random.nextInt(names.size()));
            final List<String> values = facets.get(name);
            final Map<String, String> facet = Collections.singletonMap(
                    name, values.get(random.nextInt(values.size())));
            body = perform(search + " " + name + " " + facet.get(name),
                    () -> searchAction(words, language, 1, facet));
            if (null == body) { return; }
            uris.clear();
            parseResponse(body, uris, facets);
        }
        if (uris.isEmpty()) { return; }

        final String id = uris.get(random.nextInt(uris.size()));
        if (null == perform("view " + id, () -> viewAction(id))) { return; }

        if (!bookmarkedIds.contains(id)) {
            final String user = getName() + "-" + Utilities.formatDateTime(config.getStart());
            if (null == perform("bookmark " + user + " " + id, () -> bookmarkAction(user, id))) {
                return;
            }
            bookmarkedIds.add(id);
        }

        final String token = Long.toHexString(random.nextLong());
        if (null == perform("update " + id + " " + token, () -> updateAction(id, token))) {
            return;
        }
        updatedIds.add(id);

        perform("verify " + token, () -> verifyAction(token));
    }

    /**
     * Time one action and log it; a failure is logged as an error row and reported.
     *
     * @return the response body, or null if the action failed
     */
    protected byte[] perform(final String _description, final Action _action)
    throws IOException {
        final TimedEvent te = new TimedEvent();
        te.setDescription(_description);
        final ByteArrayOutputStream copy = new ByteArrayOutputStream();
        try {
            final InputStream in;
            try {
                in = _action.call();
                results.log(te, new FilterInputStream(in) {
                    public int read(final byte[] b, final int off, final int len)
                    throws IOException {
                        final int n = super.read(b, off, len);
                        if (n > 0) { copy.write(b, off, n); }
                        return n;
                    }
                });
            } catch (final IOException e) {
                throw new ActionException(_description, e);
            }
        } catch (final ActionException e) {
            results.log(te, e);
            controller.reportException(config.isFatalErrors() ? new FatalException(e) : e);
            return null;
        }
        requestCount++;
        return copy.toByteArray();
    }

    /**
     * Collect the result uris and the facet values listed in a search response.
     */
    protected void parseResponse(
            final byte[] _body, final List<String> _uris, final Map<String, List<String>> _facets)
    throws XmlPullParserException, IOException {
        final XmlPullParser parser = config.getXppFactory().newPullParser();
        parser.setInput(new ByteArrayInputStream(_body), null);
        String facet = null;
        for (int event = parser.getEventType();
                event != XmlPullParser.END_DOCUMENT;
                event = parser.next()) {
            if (event != XmlPullParser.START_TAG) { continue; }
            if ("result".equals(parser.getName())) {
                _uris.add(parser.getAttributeValue(null, "uri"));
            } else if ("facet".equals(parser.getName())) {
                facet = parser.getAttributeValue(null, "name");
            } else if ("facet-value".equals(parser.getName())) {
                _facets.computeIfAbsent(facet, name -> new ArrayList<String>())
                    .add(parser.getAttributeValue(null, "name"));
            }
        }
    }

    /**
     * @return the number of successful actions
     */
    public long getRequestCount() { return requestCount; }

    /**
     * @return the closed results file, for reading back
     */
    public Reader getResultsReader() throws IOException { return results.getReader(); }

}
