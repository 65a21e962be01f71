package com.teldavel.cpox;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import junit.framework.TestCase;

public class DirectorTests extends TestCase {

    /**
     * Write the settings to a properties file and return its path.
     */
    static String writeProperties(final String... _lines) throws IOException {
        final File file = File.createTempFile("cpox", ".properties", new File("."));
        Files.write(file.toPath(), List.of(_lines));
        return file.getPath();
    }

    /**
     * Run a load test as Director.main does, on the sample data, and return the director.
     */
    static Director runDirector(final String... _lines) throws Exception {
        final Director director = new Director(new String[] { writeProperties(_lines),
            writeProperties("TEST_TIME=1", "LOG_LEVEL=WARNING", "GENERATOR_PATH=test-classes/wiki") });
        director.run();
        return director;
    }

    static List<String> read(final Director _director, final String _name) throws IOException {
        return Files.readAllLines(new File(_director.resultsDirectory, _name).toPath());
    }

    /**
     * Check that every action kind appears, that no action failed, and that summary.txt counts the
     * rows.
     */
    static void assertResults(final Director _director) throws IOException {
        final List<String> rows = read(_director, "results.csv");
        assertTrue(rows.get(0).startsWith("worker,timestamp,"));
        for (final String row : rows.subList(1, rows.size())) {
            assertFalse(row, "-1".equals(row.split(",")[5]));
        }
        for (final String action : new String[] { "search", "view", "bookmark", "update", "verify" }) {
            assertTrue(action, rows.stream().anyMatch(row -> row.contains(",\"" + action + " ")));
        }
        final List<String> summary = read(_director, "summary.txt");
        assertEquals("count: " + (rows.size() - 1), summary.get(0).replaceAll(" +", " "));
        assertEquals("errors: 0", summary.get(1).replaceAll(" +", " "));
    }

    public void testDryRun() throws Exception {
        final Director director = runDirector(
                "WORKER_CLASS=com.teldavel.cpox.NullWorker", "WORKERS_PER_CONTROLLER=2");
        assertResults(director);
        assertTrue(read(director, "results.csv").stream()
                .anyMatch(row -> row.startsWith("Controller-0-Worker-1,")));
        assertTrue(read(director, "configuration.properties").contains("WORKERS_PER_CONTROLLER=2"));
    }

    public void testConfigurationLayers() throws Exception {
        System.setProperty("TEST_TIME", "9");
        System.setProperty("WORKERS_PER_CONTROLLER", "3");
        try {
            final Configuration config = new Director(new String[] {
                writeProperties("TEST_TIME=5", "BOGUS=1", "CONNECTION_STRING=http://a/ http://b/"),
                "missing.properties",
                writeProperties("TEST_TIME=7") }).getConfig();
            assertEquals(7000000000l, config.getTestTimeNanos());
            assertEquals(3, config.getWorkersPerController());
            assertNull(config.getProperties().getProperty("BOGUS"));
            assertEquals("wiki-zip", config.getGeneratorPath());
            assertEquals("http://a/", config.getConnectionString());
            assertEquals("http://b/", config.getConnectionString());
            assertEquals("http://a/", config.getConnectionString());
        } finally {
            System.clearProperty("TEST_TIME");
            System.clearProperty("WORKERS_PER_CONTROLLER");
        }
    }

}
