package emds.epi.decl.common;

/**
 * Whether a service's data lives only as long as the process or is kept in the database.
 */
public enum QualityOfService {
    VOLATILE, PERSISTENT
}
