package com.teldavel.cpox;

/**
 * One action failed; the run goes on.
 * A terse exception is logged by its message alone, without a stack trace.
 */
public class ActionException extends Exception {

    private static final long serialVersionUID = 1L;

    protected boolean terse = true;

    public ActionException(final String _message) {
        super(_message);
    }

    public ActionException(final Throwable _cause) {
        super(_cause);
    }

    public ActionException(final String _message, final Throwable _cause) {
        super(_message, _cause);
    }

    public ActionException(final String _message, final Throwable _cause, final boolean _terse) {
        super(_message, _cause);
        terse = _terse;
    }

    /**
     * @return true if only the message should be logged
     */
    public boolean isTerse() { return terse; }

}
