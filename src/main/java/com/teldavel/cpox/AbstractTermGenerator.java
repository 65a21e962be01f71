package com.teldavel.cpox;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Draws terms from the text of the elements named in nameList, read from XML files and zip
 * archives of XML files. Each term keeps the xml:lang in effect where it stands.
 */
public abstract class AbstractTermGenerator implements TermGenerator {

    protected static final String XML_NAMESPACE = "http://www.w3.org/XML/1998/namespace";
    protected static final String DEFAULT_LANGUAGE = "en";

    /** Local names of the elements whose text holds the terms; set by each subclass. */
    protected static String[] nameList;

    protected Configuration config;
    /** Each term is {word, language}. */
    protected List<String[]> terms = new ArrayList<String[]>();
    protected int position = 0;
    protected String language;

    public AbstractTermGenerator(final Configuration _config, final String[] _paths) {
        config = _config;
        for (int i=0; i<_paths.length; i++) {
            try (Stream<Path> files = Files.walk(Paths.get(_paths[i]))) {
                for (final Path file : (Iterable<Path>)files.sorted()::iterator) {
                    read(file);
                }
            } catch (final IOException e) {
                throw new FatalException(_paths[i], e);
            } catch (final XmlPullParserException e) {
                throw new FatalException(_paths[i], e);
            }
        }
        if (terms.isEmpty()) {
            throw new FatalException("no terms found in " + Arrays.toString(_paths));
        }
    }

    private void read(final Path _file) throws IOException, XmlPullParserException {
        final String name = _file.getFileName().toString();
        if (name.endsWith(".xml")) {
            try (InputStream in = Files.newInputStream(_file)) { parse(in); }
        } else if (name.endsWith(".zip")) {
            try (ZipFile zip = new ZipFile(_file.toFile())) {
                final Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    final ZipEntry entry = entries.nextElement();
                    if (!entry.getName().endsWith(".xml")) { continue; }
                    try (InputStream in = zip.getInputStream(entry)) { parse(in); }
                }
            }
        }
    }

    /**
     * Add the words of the named elements in one XML document.
     */
    protected void parse(final InputStream _in) throws IOException, XmlPullParserException {
        final XmlPullParser parser = config.getXppFactory().newPullParser();
        parser.setInput(_in, config.getProperties().getProperty(Configuration.INPUT_ENCODING_KEY));
        final List<String> names = Arrays.asList(nameList);
        final LinkedList<String> languages = new LinkedList<String>();
        languages.push(DEFAULT_LANGUAGE);
        int inside = 0;
        for (int event = parser.getEventType();
                event != XmlPullParser.END_DOCUMENT;
                event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                final String lang = parser.getAttributeValue(XML_NAMESPACE, "lang");
                languages.push(null == lang ? languages.peek() : lang);
                if (names.contains(parser.getName())) { inside++; }
            } else if (event == XmlPullParser.END_TAG) {
                languages.pop();
                if (names.contains(parser.getName())) { inside--; }
            } else if (event == XmlPullParser.TEXT && inside > 0) {
                for (final String word : parser.getText().split("[^\\p{L}\\p{N}]+")) {
                    if (!word.isEmpty()) { terms.add(new String[] { word, languages.peek() }); }
                }
            }
        }
    }

    /**
     * Reorder the terms by the seed and start again from the first.
     */
    public synchronized void shuffle(final int _seed) {
        Collections.shuffle(terms, new Random(_seed));
        position = 0;
    }

    /**
     * @return the next term, wrapping round at the end
     */
    public synchronized String nextWord() {
        final String[] term = terms.get(position);
        position = (position + 1) % terms.size();
        language = term[1];
        return term[0];
    }

    /**
     * @return the next terms
     */
    public synchronized String[] nextWords(final int _count) {
        final String[] words = new String[_count];
        for (int i=0; i<_count; i++) { words[i] = nextWord(); }
        return words;
    }

    /**
     * @return the language of the last term returned
     */
    public synchronized String getLanguage() { return language; }

}
