package de.alrevio.peppergis.mobile.peppergismobile2.communication;

/**
 * A failed exchange with the server. statusCode is the HTTP status of the reply, or null when the
 * failure happened before one arrived (no connection, I/O or parse errors).
 */
public class CommunicationException extends Exception {

    private static final long serialVersionUID = 1L;

    private final Integer statusCode;

    public CommunicationException(String message) {
        this(message, null);
    }

    public CommunicationException(String message, Integer statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public CommunicationException(Throwable cause) {
        super(cause);
        this.statusCode = null;
    }

    public Integer getStatusCode() {
        return statusCode;
    }
}
