package emds.epi.decl.server.security;

import emds.epi.decl.exceptions.TechnicalException;

/**
 * The identity the current thread acts under. The server identity holds every permission; a thread
 * without an identity holds none.
 */
public final class SecurityContext {

    /**
     * The identity of the server itself.
     */
    public static final String SERVER_IDENTITY = "SERVER";

    private static final ThreadLocal<String> identity = new ThreadLocal<>();

    private SecurityContext() {
    }

    /**
     * Lets the current thread act as the server.
     */
    public static void assignAndImpersonateServer() {
        identity.set(SERVER_IDENTITY);
    }

    /**
     * Drops the identity of the current thread.
     */
    public static void freeSecurityContext() {
        identity.remove();
    }

    /**
     * Refuses the permission unless the current identity holds it.
     */
    public static void checkUserPermission(String permission) throws TechnicalException {
        if (!SERVER_IDENTITY.equals(identity.get())) {
            throw new TechnicalException("permission " + permission + " refused: no identity holds it in this thread", false);
        }
    }
}
