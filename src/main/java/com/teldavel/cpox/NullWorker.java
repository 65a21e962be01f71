/*
 * Answers each worker action with an in-memory stream and a log line, without contacting any
 * service. Search builds a fixed-shape XML page. Bookmark and verify report counts taken from the
 * inherited bookmarkedIds and updatedIds collections. Update and view return empty streams.
 */
package com.teldavel.cpox;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

public class NullWorker extends Worker {

	public NullWorker(Controller controller, int id) {
		super(controller, id);
	}

	@Override
	protected InputStream bookmarkAction(String userName, String entryId) throws ActionException {
		
		logger.info("bookmark " + userName + ", " + entryId);
		
		// A repeat bookmark of the same entry fails. Otherwise the body is the next count: with 3
		// ids already held it returns "4". This method does not itself add the id to
		// bookmarkedIds.
		if (bookmarkedIds.contains(entryId)) {
			throw new ActionException (userName + "already bookmarked " + entryId);
		}
		
		return new ByteArrayInputStream(("" + (1 + bookmarkedIds.size())).getBytes());
				
	}

	@Override
	protected InputStream searchAction(String[] words, String language,
			int page, Map<String, String> facetValues)
			throws ActionException {

		logger.info("search " + words.length + ", " + page + ", " + facetValues.size());
		
		String xml = "<response total=\"987654210\" start=\"" + page + "\">\n";
		
		// base++ gives the ten results consecutive entry numbers, so base 500 yields entry500
		// through entry509.
		int base = Math.abs(random.nextInt());
		
		for (int i=0; i < 10; ++i)
			xml = xml + "<result index=\"" + i + "\" uri=\"entry" + base++ + "\"/>\n";
		
		// Each of the four facets lists values 5 down to 1, and each value's count equals its
		// number.
		for (int f=0; f < 4; ++f) {
			xml = xml + "<facet name=\"facet" + f + "\">";
			for (int v=5; v > 0; --v) 
				xml = xml + "<facet-value name=\"value" + v + "\" count=\"" + v + "\">value" + v + "</facet-value>";
			xml = xml + "</facet>";
		}
		
		xml = xml + "</response>\n";

		return new ByteArrayInputStream(xml.getBytes());

	}

	@Override
	protected InputStream updateAction(String entryId, String token) throws ActionException {

		logger.info("update " + entryId + ", " + token);
		
		return new ByteArrayInputStream(new byte []{});

	}


	@Override
	protected InputStream verifyAction(String token) throws ActionException {

		logger.info("verify " + token);
		
		// The body is the size of updatedIds written as decimal text.
		return new ByteArrayInputStream(("" + updatedIds.size()).getBytes());
		
	}


	@Override
	protected InputStream viewAction(String entryId) throws ActionException {

		logger.info("view " + entryId);
		
		return new ByteArrayInputStream(new byte []{});
		
	}


}
