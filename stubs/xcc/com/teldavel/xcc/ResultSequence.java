/*
 * Stand-in for the XCC client library, which cannot be had here: just what XccInvokeWorker calls.
 */
package com.teldavel.xcc;

import java.util.Iterator;
import java.util.List;

/**
 * The results of a request.
 */
public class ResultSequence {

    protected final Iterator<ResultItem> items;

    ResultSequence(final List<ResultItem> _items) {
        items = _items.iterator();
    }

    public boolean hasNext() { return items.hasNext(); }

    public ResultItem next() { return items.next(); }

}
