package emds.epi.decl.exceptions;

/**
 * A technical failure inside the server. The flag tells whether the failure is fatal for the
 * operation's caller, i.e. whether retrying the same call cannot help.
 */
public class TechnicalException extends EpiBaseException {

    private static final long serialVersionUID = 1L;

    private final boolean fatal;

    public TechnicalException(String message, boolean fatal) {
        super(message);
        this.fatal = fatal;
    }

    public TechnicalException(String message, Throwable cause, boolean fatal) {
        super(message, cause);
        this.fatal = fatal;
    }

    public TechnicalException(Throwable cause, boolean fatal) {
        super(cause);
        this.fatal = fatal;
    }

    public boolean isFatal() {
        return fatal;
    }
}
