package com.norberia.business.db;

/**
 * Thrown by the DataSourceLocator classes when there are exceptions
 * from JNDI or SQL.
 */
public final class DataSourceLocatorException extends Exception {
    private String message;
    private Throwable cause;

    
    /**
     * @return getError.
     */
    public final String getError() {
        return this.message;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Throwable#getCause()
     */
    public final Throwable getCause() {
        return cause;
    }

    public DataSourceLocatorException() {
        super();
        this.message = "unknown";
    }

    /**
     * @param message
     */
    public DataSourceLocatorException(String message) {
        super(message);
        this.message = message;
    }

    /**
     * @param message
     * @param cause
     */
    public DataSourceLocatorException(String message, Throwable cause) {
        super(message, cause);
        this.message = message;
        this.cause = cause;
    }

    /**
     * @param cause
     */
    public DataSourceLocatorException(Throwable cause) {
        super(cause);
        this.cause = cause;
    }
}
