package com.teldavel.cpox;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import junit.framework.TestCase;

public class WikipediaTermGeneratorTests extends TestCase {

    static Configuration configuration() {
        final Configuration config = new Configuration();
        config.configure();
        return config;
    }

    /**
     * Draw every term once, as word/language.
     */
    static Set<String> drawAll(final AbstractTermGenerator _generator) {
        final Set<String> terms = new HashSet<String>();
        for (int i = 0; i < _generator.terms.size(); i++) {
            terms.add(_generator.nextWord() + "/" + _generator.getLanguage());
        }
        return terms;
    }

    public void testWordsAndLanguages() {
        final WikipediaTermGenerator generator =
            new WikipediaTermGenerator(configuration(), new String[] { "test-classes/wiki" });
        final Set<String> terms = drawAll(generator);
        assertTrue(terms.contains("Zugspitze/de"));
        assertTrue(terms.contains("über/de"));
        assertTrue(terms.contains("river/en"));
        assertFalse(terms.contains("Wikipedia/en"));
    }

    public void testShuffleAndWrapRound() {
        final String[] paths = new String[] { "test-classes/wiki" };
        final WikipediaTermGenerator one = new WikipediaTermGenerator(configuration(), paths);
        final WikipediaTermGenerator two = new WikipediaTermGenerator(configuration(), paths);
        one.shuffle(12345);
        two.shuffle(12345);
        final String[] words = one.nextWords(one.terms.size());
        assertEquals(String.join(" ", words), String.join(" ", two.nextWords(words.length)));
        assertEquals(words[0], one.nextWord());
        two.shuffle(54321);
        assertFalse(String.join(" ", words).equals(String.join(" ", two.nextWords(words.length))));
    }

    public void testZipArchive() throws Exception {
        final File zip = new File("wiki-test.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (final String name : new String[] { "en.xml", "de.xml" }) {
                out.putNextEntry(new ZipEntry("wiki/" + name));
                out.write(Files.readAllBytes(new File("test-classes/wiki/" + name).toPath()));
            }
        }
        final Configuration config = configuration();
        assertEquals(
            drawAll(new WikipediaTermGenerator(config, new String[] { "test-classes/wiki" })),
            drawAll(new WikipediaTermGenerator(config, new String[] { zip.getPath() })));
    }

}
