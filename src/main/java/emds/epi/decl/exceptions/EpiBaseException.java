package emds.epi.decl.exceptions;

/**
 * Base of the checked exceptions the server's API throws.
 */
public class EpiBaseException extends Exception {

    private static final long serialVersionUID = 1L;

    public EpiBaseException(String message) {
        super(message);
    }

    public EpiBaseException(String message, Throwable cause) {
        super(message, cause);
    }

    public EpiBaseException(Throwable cause) {
        super(cause);
    }
}
