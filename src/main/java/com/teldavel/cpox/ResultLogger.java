/*
 * Writes one CSV row per timed request, one file per logger name, under a directory named for the
 * run's date. Callers log an event with a response stream, a precomputed response time or an
 * exception. All three stop the event and go through logMessage, which numbers rows in order.
 * close must come before getReader.
 */
package com.teldavel.cpox;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Date;

public class ResultLogger implements Closeable {

	////////
	// Member Variables


	protected File log;
	protected byte[] readBuffer = new byte[32768];
	protected FileWriter writer;
	protected long index = 0;

	////////
	// Constructors

	
	public ResultLogger(Date _date, String name) throws IOException {
		
		// createNewFile refuses an existing path, so a second logger with the same date and name
		// throws instead of overwriting.
		log = new File("ResultLogger/" + Utilities.formatDateTime(_date) + "/" + name);
		log.getParentFile().mkdirs();
		if (log.createNewFile())
			writer = new FileWriter(log);
		else
			throw new IOException("log file already exists: " + log.getCanonicalPath());
		writer.append("timestamp,index,description,responseNanos,bytes,totalNanos\n");

	}

	
	/////////
	// Instance methods


	public void log(TimedEvent te, InputStream inputStream) throws java.io.IOException {
	
		// Adds the description's length to the byte count before the body is read, so the bytes
		// column includes the request text.
		te.increment(te.getDescription().length());
		// Response time is taken before draining the stream, while totalNanos after stop also
		// includes the time spent reading it.
		long response = te.getDuration();
		
		BufferedInputStream bin = null;
		try {
			int actual = 0;
			bin = new BufferedInputStream(inputStream);
			// Drains the stream only to count its bytes. read returns -1 at the end, and the
			// buffer contents are discarded.
			while ((actual = bin.read(readBuffer)) > -1)
				te.increment(actual);

			} finally {
				
				if (null != bin) bin.close();
				
			}
		te.stop();
		logMessage(te.getDescription(), response, te.getBytes(), te.getDuration());

	}

	public void log(TimedEvent te, long response) throws IOException {
		
		te.stop();
		logMessage(te.getDescription(), response, te.getBytes(), te.getDuration());
		
	}
	
	private void logMessage(String description, long response, long bytes, long duration) throws IOException {
		
		// Quotes the description and escapes inner quotes with a backslash. The row index starts
		// at 0 and rises by one per row.
		writer.append(Utilities.formatDateTime() + "," + index + "," + "\"" + description.replace("\"", "\\\"") + "\"," + response + "," + bytes + "," + duration + "\n");
		index++;
		
	}
	
	public void close() throws IOException {
		
		writer.flush();
		writer.close();
		writer = null;
	
	}

	public void log(TimedEvent te, Exception e) throws IOException {
		
		te.stop();
		// Failures write -1 for both the response time and the bytes.
		logMessage(te.getDescription(), -1L, -1L, te.getDuration());
		
	}

	public String getPath() throws IOException {
		return log.getCanonicalPath();
	}


	public Reader getReader() throws IOException {

		// Reading is allowed only after close has set writer to null.
		if (null != writer) throw new IOException("writer is still open");
		
		return new FileReader(log);
		
	}

}
