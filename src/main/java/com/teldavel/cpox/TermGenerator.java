/*
 * Defines a word source: single or batched words, the language of the output, and reseeding the
 * order by an integer seed.
 */
package com.teldavel.cpox;

public interface TermGenerator {

	/////////
	// Interface methods
	
	public abstract String getLanguage();

	public abstract String nextWord();

	public abstract String[] nextWords(int numWords);

	public abstract void shuffle(int seed);

}
