package emds.epi.decl.exceptions;

/**
 * A configuration or configuration file that cannot be used.
 */
public class ConfigurationException extends EpiBaseException {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(Throwable cause) {
        super(cause);
    }
}
