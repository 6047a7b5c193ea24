package emds.epi.decl.server.baseservices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The server's services by name.
 */
public final class ServiceRegistry {

    private static final Map<String, Object> services = new LinkedHashMap<>();

    private ServiceRegistry() {
    }

    public static synchronized void registerService(String name, Object service) {
        services.put(name, service);
    }

    /**
     * @return the service registered under the name, or null when there is none of that type
     */
    public static synchronized <T> T getServiceInstance(String name, Class<T> type) {
        Object service = services.get(name);
        return type.isInstance(service) ? type.cast(service) : null;
    }

    /**
     * Releases the services, the last registered first, and empties the registry.
     */
    public static void releaseServices() {
        List<Object> released;
        synchronized (ServiceRegistry.class) {
            released = new ArrayList<>(services.values());
            services.clear();
        }
        Collections.reverse(released);
        for (Object service : released) {
            if (service instanceof BaseService) {
                ((BaseService) service).releaseService();
            }
        }
    }
}
