package com.teldavel.cpox;

import junit.framework.TestCase;

public class TimedEventTests extends TestCase {

	/**
	 * Create and stop a bunch of events, and make sure
	 * every duration is positive.
	 */
	public void testMonotonicDuration() {
		
		for (int i=0; i < 123456; ++i) {
			
			TimedEvent e = new TimedEvent();
			
			e.stop();
			
			// Even an immediate stop must record at least 1 ns.
			assertFalse(e.getDuration() < 1);
						
		}
		
	}

	
}
