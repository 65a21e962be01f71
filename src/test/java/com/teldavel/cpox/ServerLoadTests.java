package com.teldavel.cpox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Load tests against the search server stand-in, started as a user starts it.
 */
public class ServerLoadTests {

    static Process wiki;
    static Process all;
    static int wikiPort;
    static int allPort;

    static Process start(final int _port, final String _dir) throws Exception {
        final Process server = new ProcessBuilder(
                System.getProperty("java.home") + "/bin/java", "../stubs/SearchServer.java",
                String.valueOf(_port), _dir, "user:secret").start();
        // The server prints one line once it listens.
        new BufferedReader(new InputStreamReader(server.getErrorStream())).readLine();
        return server;
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) { return socket.getLocalPort(); }
    }

    @BeforeClass
    public static void startServers() throws Exception {
        wikiPort = freePort();
        allPort = freePort();
        wiki = start(wikiPort, "test-classes/wiki");
        all = start(allPort, "test-classes");
    }

    @AfterClass
    public static void stopServers() {
        wiki.destroy();
        all.destroy();
    }

    @Test
    public void httpWorkersUseEachUrlInTurn() throws Exception {
        final Director director = DirectorTests.runDirector("WORKERS_PER_CONTROLLER=2",
                "CONNECTION_STRING=http://user:secret@localhost:" + wikiPort
                + "/ http://user:secret@localhost:" + allPort + "/");
        DirectorTests.assertResults(director);
        for (final String row : DirectorTests.read(director, "results.csv")) {
            if (row.contains(",\"view ")) {
                // Only the second server's uris have a folder in them.
                assertEquals(row, row.startsWith("Controller-0-Worker-1,"), row.contains("/"));
            }
        }
    }

    @Test
    public void xccInvokeWorker() throws Exception {
        DirectorTests.assertResults(DirectorTests.runDirector(
                "WORKER_CLASS=com.teldavel.cpox.XccInvokeWorker",
                "CONNECTION_STRING=xcc://user:secret@localhost:" + allPort + "/"));
    }

    @Test
    public void xccsTrustsOnlyTheTrustStore() throws Exception {
        // A TLS server with a new self-signed certificate for localhost, answering no results.
        final File store = new File("localhost.p12");
        store.delete();
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-keyalg", "RSA", "-alias", "localhost", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-keystore", store.getPath(), "-storepass", "secret12")
                .start().waitFor());
        final KeyManagerFactory keys = KeyManagerFactory.getInstance(
                KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(store, "secret12".toCharArray()), "secret12".toCharArray());
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        final HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            final byte[] body = "<response/>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        final String[] settings = { "WORKER_CLASS=com.teldavel.cpox.XccInvokeWorker",
            "CONNECTION_STRING=xccs://localhost:" + server.getAddress().getPort() + "/" };
        try {
            // Not in the JVM's trust store: every search fails.
            final List<String> untrusted = DirectorTests.read(
                    DirectorTests.runDirector(settings), "summary.txt");
            assertEquals("count: 0", untrusted.get(0).replaceAll(" +", " "));
            assertTrue(untrusted.get(1), !untrusted.get(1).endsWith(" 0"));
            System.setProperty("javax.net.ssl.trustStore", store.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "secret12");
            final List<String> trusted = DirectorTests.read(
                    DirectorTests.runDirector(settings), "summary.txt");
            assertEquals("errors: 0", trusted.get(1).replaceAll(" +", " "));
            assertTrue(trusted.get(0), !trusted.get(0).endsWith(" 0"));
        } finally {
            server.stop(0);
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }

    @Test
    public void wrongCredentialsAreErrorRows() throws Exception {
        // A server of its own: the JVM keeps the credentials that another test gave its server.
        final int port = freePort();
        final Process server = start(port, "test-classes/wiki");
        final Director director;
        try {
            director = DirectorTests.runDirector(
                    "CONNECTION_STRING=http://user:wrong@localhost:" + port + "/");
        } finally {
            server.destroy();
        }
        final List<String> rows = DirectorTests.read(director, "results.csv");
        assertTrue(rows.size() > 2);
        for (final String row : rows.subList(1, rows.size())) {
            assertTrue(row, row.contains(",\"search ") && row.split(",")[5].equals("-1"));
        }
        final List<String> summary = DirectorTests.read(director, "summary.txt");
        assertEquals("count: 0", summary.get(0).replaceAll(" +", " "));
        assertEquals("errors: " + (rows.size() - 1), summary.get(1).replaceAll(" +", " "));
    }

}
