package com.teldavel.cpox;

import junit.framework.TestCase;

public class MedlineTermGeneratorTests extends TestCase {

    public void testTitleAndAbstractInOrder() {
        final MedlineTermGenerator generator = new MedlineTermGenerator(
            WikipediaTermGeneratorTests.configuration(), new String[] { "test-classes/medline" });
        assertEquals("Caffeine and sleep latency in adults Evening caffeine delayed sleep onset in 24"
            + " healthy adults", String.join(" ", generator.nextWords(generator.terms.size())));
        assertEquals("en", generator.getLanguage());
    }

    public void testNoTermsIsFatal() {
        try {
            new MedlineTermGenerator(
                WikipediaTermGeneratorTests.configuration(), new String[] { "test-classes/wiki" });
            fail();
        } catch (final FatalException e) {
            assertTrue(e.getMessage().contains("test-classes/wiki"));
        }
    }

}
