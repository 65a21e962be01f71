/*
 * Defines iteration over TestInterface items, where shuffle receives a caller-owned Random rather
 * than an integer seed.
 */
package com.teldavel.cpox;

import java.util.Random;

public interface TestIterator {

	public abstract boolean hasNext();

	public abstract TestInterface next();

	public abstract void shuffle(Random random);

	public abstract void reset();

}
