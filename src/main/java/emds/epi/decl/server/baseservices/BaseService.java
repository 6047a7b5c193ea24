package emds.epi.decl.server.baseservices;

/**
 * A service held by the {@link ServiceRegistry}; the registry releases it when the server stops.
 */
public interface BaseService {

    void releaseService();
}
