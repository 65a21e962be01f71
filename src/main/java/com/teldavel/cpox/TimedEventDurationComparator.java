/*
 * Orders events by duration, shortest first, reading live elapsed time for events that have not
 * been stopped.
 */
package com.teldavel.cpox;

import java.util.Comparator;

public class TimedEventDurationComparator implements Comparator<TimedEvent> {

	public int compare(TimedEvent one, TimedEvent two) {

		long diff = one.getDuration() - two.getDuration();
		
		// Clamps the long difference into int range so large gaps keep their sign. A 3-second gap
		// of 3,000,000,000 ns becomes Integer.MAX_VALUE.
		return (int) Math.max(Math.min(diff, Integer.MAX_VALUE), Integer.MIN_VALUE);

	}

	public boolean equals(TimedEvent one, TimedEvent two) {
		
		if (one.getDuration() == two.getDuration())
			return true;
		else
			return false;
	}

	
}
