/*
 * Times one operation in nanoseconds from construction, building up a byte count and an error flag
 * until the first stop freezes the duration. Before that, getDuration reports the time elapsed so
 * far. Later stops return the frozen value and change nothing.
 */
package com.teldavel.cpox;

public class TimedEvent {

	private static final String DEFAULT_DESCRIPTION = "(n/a)";

	private long bytes = 0;
	private long duration = -1;
	private boolean error = false;
	private long start;
	private String description = null;

	////////
	// Constructors

	public TimedEvent() {
		
		start = System.nanoTime();
		description = DEFAULT_DESCRIPTION;
	
	}

	
	/**
	 * Unlike the no-argument constructor, this one leaves description null.
	 */
	public TimedEvent(boolean _error) {
		
		error = _error;
		start = System.nanoTime();
		
	}

	///////
	// Instance methods
	
	public long getBytes() {
		return bytes;
	}

	public long stop() {
		// A negative byte total is passed as 0 and so resets bytes to 0. Any other total is passed
		// through unchanged.
		return stop(bytes < 0 ? 0 : bytes, error);
	}

	public long stop(long _bytes) {
		return stop(_bytes, error);
	}

	public void stop(boolean _error) {
		// Passing -1 keeps the accumulated byte count while the error flag is set.
		stop(-1, _error);
	}

	public long stop(long _bytes, boolean _error) {

		// Only the first stop records anything; repeated calls return the same duration.
		if (duration > -1) return duration;
		
		duration = System.nanoTime() - start; 
		
		assert duration > 0L;
		
		if (_bytes > -1)
			bytes = _bytes;
		
		error = _error;
		
		return duration;
	}

	public long getDuration() {
		if (duration < 0)
			return System.nanoTime() - start;
		else
			return duration;
	}

	public boolean isError() {
		return error;
	}

	public long getStart() {
		return start;
	}

	public void increment(long _bytes) {
		bytes += _bytes;
	}

	public void setError(boolean flag) {
		error = flag;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

}
