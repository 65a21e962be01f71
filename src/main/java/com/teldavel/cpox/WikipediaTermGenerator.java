/*
 * Supplies words from the "text" element names through the shared term-generator base. main loads
 * system properties into the configuration and shuffles with seed 12345. It then prints words with
 * their language: the first 100, then every 10,000th up to about three million.
 */
package com.teldavel.cpox;

public class WikipediaTermGenerator extends AbstractTermGenerator {

	static {
		// Assigns the same inherited static nameList that the Medline generator assigns, when this
		// class is initialized.
		nameList = new String[]{"text"};
	}
	
	///////// ////////////////////////////////
	// Constructors
	
	public WikipediaTermGenerator(Configuration configuration, String[] args) {
		super(configuration, args);
	}

	/////////
	// Test harness
	
	public static void main(String[] args) throws Exception {
		Configuration configuration = new Configuration();
		configuration.load(System.getProperties());
		configuration.configure();

		TermGenerator gen = new WikipediaTermGenerator(configuration, args);

		// Applies the fixed seed 12345 before any word is drawn.
		gen.shuffle(12345);

		for (int i=0; i < 100; ++i){
			System.out.println(String.format("%d: %s (lang=%s)", i, gen.nextWord(), gen.getLanguage()));
		}
	
		long count = 0;
		do {
			count++;
			String word = gen.nextWord();
			if (0 == (count % 10000))
				System.out.println(String.format("%d: %s (lang=%s)", count, word, gen.getLanguage()));
		} while (count <= 3000000);
	}

}
