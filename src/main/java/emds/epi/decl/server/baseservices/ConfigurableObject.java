package emds.epi.decl.server.baseservices;

/**
 * An object that is created from, and configured by, an element of the server configuration.
 */
public interface ConfigurableObject {

    void loadConfiguration(ConfigurationElement element) throws Exception;
}
