/*
 * Stands in for the XQuery search application server that cpox load-tests, which cannot be had
 * here. It serves search.xqy, view.xqy, bookmark.xqy, update.xqy and verify.xqy over the XML files
 * (and zip archives of them) under DIR, on 127.0.0.1 only, until stopped:
 *
 *     java stubs/SearchServer.java PORT DIR [USER:PASSWORD]
 *
 * With USER:PASSWORD, every request without those Basic credentials gets 401.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SearchServer {

    /** A document: its XML, its language and the words of its text, in lower case. */
    record Document(String xml, String language, Set<String> words) {}

    static final Pattern LANGUAGE = Pattern.compile("xml:lang=\"([^\"]+)\"");
    static final Pattern TERM = Pattern.compile(
            "([^\\s:]+):\"([^\"]*)\"|([^\\s:]+):(\\S+)|(\\S+)");
    /** HttpWorker's parameter names, and the external variable names each stands for. */
    static final Map<String, String> NAMES = Map.of(
            "s", "START", "lang", "LANGUAGE", "q", "QUERY", "id", "ID",
            "token", "TOKEN", "uid", "USER-ID", "did", "DOC-ID");

    static final Map<String, Document> documents = new TreeMap<>();
    static final Map<String, Set<String>> bookmarks = new HashMap<>();
    static final Map<String, String> tokens = new HashMap<>();
    static String authorization;

    public static void main(final String[] args) throws IOException {
        final Path dir = Paths.get(args[1]);
        try (Stream<Path> files = Files.walk(dir)) {
            for (final Path file : (Iterable<Path>) files.sorted()::iterator) {
                final String uri = dir.relativize(file).toString();
                if (uri.endsWith(".xml")) {
                    add(uri, Files.readString(file));
                } else if (uri.endsWith(".zip")) {
                    try (ZipFile zip = new ZipFile(file.toFile())) {
                        for (final ZipEntry entry : Collections.list(zip.entries())) {
                            if (entry.getName().endsWith(".xml")) {
                                add(uri + "/" + entry.getName(), new String(
                                    zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
                            }
                        }
                    }
                }
            }
        }
        if (args.length > 2) {
            authorization = "Basic " + Base64.getEncoder().encodeToString(
                    args[2].getBytes(StandardCharsets.UTF_8));
        }
        final ServerSocket server = new ServerSocket(
                Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.err.println("serving " + documents.size() + " documents on "
                + server.getLocalSocketAddress());
        while (true) {
            final Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static void add(final String _uri, final String _xml) {
        final Matcher language = LANGUAGE.matcher(_xml);
        final Set<String> words = new HashSet<>();
        for (final String word : _xml.replaceAll("<[^>]*>", " ").split("[^\\p{L}\\p{N}]+")) {
            words.add(word.toLowerCase());
        }
        documents.put(_uri, new Document(_xml, language.find() ? language.group(1) : "en", words));
    }

    /**
     * Read one GET request and answer it; the connection is closed after.
     */
    static void serve(final Socket _socket) {
        try (Socket socket = _socket) {
            final BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            final String[] requestLine = String.valueOf(in.readLine()).split(" ");
            String credentials = null;
            for (String line = in.readLine(); null != line && !line.isEmpty(); line = in.readLine()) {
                if (line.toLowerCase().startsWith("authorization:")) {
                    credentials = line.substring("authorization:".length()).trim();
                }
            }
            if (requestLine.length < 2) { return; }
            final String target = requestLine[1];
            final int question = target.indexOf('?');
            final String path = question < 0 ? target : target.substring(0, question);
            final Map<String, String> params = new HashMap<>();
            if (question >= 0) {
                for (final String pair : target.substring(question + 1).split("&")) {
                    final String[] nameValue = pair.split("=", 2);
                    params.put(NAMES.getOrDefault(nameValue[0], nameValue[0]), URLDecoder.decode(
                            nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8));
                }
            }
            final OutputStream out = socket.getOutputStream();
            if (null != authorization && !authorization.equals(credentials)) {
                respond(out, "401 Unauthorized", "WWW-Authenticate: Basic realm=\"search\"\r\n", "");
                return;
            }
            final String[] answer;
            synchronized (documents) {
                answer = answer(path.substring(path.lastIndexOf('/') + 1), params);
            }
            respond(out, answer[0], "", answer[1]);
        } catch (final IOException e) {
            System.err.println(e);
        }
    }

    /**
     * @return the status and the body for a module and its parameters
     */
    static String[] answer(final String _module, final Map<String, String> _params) {
        final String id = _params.getOrDefault("ID", _params.get("DOC-ID"));
        final boolean known = null != id && documents.containsKey(id);
        switch (_module) {
        case "search.xqy":
            return new String[] { "200 OK", search(_params.getOrDefault("QUERY", ""),
                    Integer.parseInt(_params.getOrDefault("START", "1"))) };
        case "view.xqy":
            return known ? new String[] { "200 OK", documents.get(id).xml() } : notFound(id);
        case "bookmark.xqy":
            if (!known) { return notFound(id); }
            final Set<String> marked = bookmarks.computeIfAbsent(
                    _params.get("USER-ID"), user -> new HashSet<>());
            if (!marked.add(id)) {
                return new String[] { "409 Conflict", "already bookmarked: " + id };
            }
            return new String[] { "200 OK", String.valueOf(marked.size()) };
        case "update.xqy":
            if (!known) { return notFound(id); }
            tokens.put(id, _params.get("TOKEN"));
            return new String[] { "200 OK", "" };
        case "verify.xqy":
            return new String[] { "200 OK", String.valueOf(tokens.values().stream()
                    .filter(token -> token.equals(_params.get("TOKEN"))).count()) };
        default:
            return notFound(_module);
        }
    }

    static String[] notFound(final String _what) {
        return new String[] { "404 Not Found", "not found: " + _what };
    }

    /**
     * @return the documents holding every word and meeting every name:value constraint
     */
    static String search(final String _query, final int _start) {
        final List<String> matches = new ArrayList<>();
        final Map<String, Integer> languages = new TreeMap<>();
        for (final Map.Entry<String, Document> document : documents.entrySet()) {
            boolean match = true;
            final Matcher term = TERM.matcher(_query);
            while (match && term.find()) {
                if (null != term.group(5)) {
                    match = document.getValue().words().contains(term.group(5).toLowerCase());
                } else {
                    final String name = null != term.group(1) ? term.group(1) : term.group(3);
                    final String value = null != term.group(1) ? term.group(2) : term.group(4);
                    match = "lang".equals(name) && value.equals(document.getValue().language());
                }
            }
            if (match) {
                matches.add(document.getKey());
                languages.merge(document.getValue().language(), 1, Integer::sum);
            }
        }
        final StringBuilder xml = new StringBuilder("<response total=\"" + matches.size()
                + "\" start=\"" + _start + "\">\n");
        for (int i = _start - 1; i >= 0 && i < matches.size() && i < _start + 9; i++) {
            xml.append("<result index=\"" + (i + 1) + "\" uri=\"" + escape(matches.get(i)) + "\"/>\n");
        }
        xml.append("<facet name=\"lang\">");
        languages.forEach((language, count) -> xml.append("<facet-value name=\"" + escape(language)
                + "\" count=\"" + count + "\">" + escape(language) + "</facet-value>"));
        return xml.append("</facet>\n</response>\n").toString();
    }

    static String escape(final String _text) {
        return _text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    static void respond(final OutputStream _out, final String _status, final String _headers,
            final String _body) throws IOException {
        final byte[] body = _body.getBytes(StandardCharsets.UTF_8);
        _out.write(("HTTP/1.1 " + _status + "\r\n" + _headers
                + "Content-Type: text/xml; charset=UTF-8\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        _out.write(body);
        _out.flush();
    }

}
