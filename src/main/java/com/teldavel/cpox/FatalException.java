package com.teldavel.cpox;

/**
 * An error that ends the run.
 */
public class FatalException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FatalException(final String _message) {
        super(_message);
    }

    public FatalException(final Throwable _cause) {
        super(_cause);
    }

    public FatalException(final String _message, final Throwable _cause) {
        super(_message, _cause);
    }

}
