package emds.epi.decl.server.event;

/**
 * Service that raised a server event.
 */
public enum EventSource {
    TIMER_SERVICE
}
