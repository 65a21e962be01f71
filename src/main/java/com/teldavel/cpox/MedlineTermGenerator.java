/*
 * Supplies words for load tests through the shared term-generator base class, with the static
 * block choosing the element names the words come from. main builds a configured generator, prints
 * the first 100 words, then prints every 10,000th word until about three million calls.
 */
package com.teldavel.cpox;

public class MedlineTermGenerator extends AbstractTermGenerator {

	static {
		// Sets the inherited static nameList when the class is initialized, before any constructor
		// runs.
		nameList = new String[]{"ArticleTitle", "AbstractText"};
	}
	
	///////// ////////////////////////////////
	// Constructors
	
	public MedlineTermGenerator(Configuration configuration, String[] args) {
		super(configuration, args);
	}
	
	/////////
	// Test harness
	
	public static void main(String[] args) throws Exception {
		Configuration configuration = new Configuration();
		configuration.configure();

		TermGenerator gen = new MedlineTermGenerator(configuration, args);

		for (int i=0; i < 100; ++i){
			System.out.println(i +": " + gen.nextWord());
		}
	
		long count = 0;
		do {
			count++;
			String word = gen.nextWord();
			if (0 == (count % 10000))
				System.out.println(count + ": " + word);
		} while (count <= 3000000);

	}

}
