package es.galvifen.papi.exception;

/**
 * Checked exception for errors in reading the configuration or saving attributes.
 */
public class PAPIException extends Exception {

    /**
     * Exception is Serializable, so the version is fixed here.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with a message and its cause.
     */
    public PAPIException(String message, Throwable cause) {
        super(message, cause);
    }
}
