/*
 * Stand-in for the XCC client library, which cannot be had here: just what XccInvokeWorker calls.
 */
package com.teldavel.xcc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A module invocation with its external variables.
 */
public class Request {

    protected final String module;
    protected final Map<String, String> variables = new LinkedHashMap<String, String>();

    Request(final String _module) {
        module = _module;
    }

    public void setNewStringVariable(final String _name, final String _value) {
        variables.put(_name, _value);
    }

    public void setNewIntegerVariable(final String _name, final int _value) {
        variables.put(_name, Integer.toString(_value));
    }

}
