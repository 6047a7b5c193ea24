package emds.epi.decl.server.event;

/**
 * Kind of a server event.
 */
public enum EventType {
    ERROR
}
