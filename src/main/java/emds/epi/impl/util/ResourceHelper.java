package emds.epi.impl.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Helpers for resources.
 */
public final class ResourceHelper {

    private ResourceHelper() {
    }

    /**
     * Closes the resource, if any, and ignores a failure to close it.
     */
    public static void close(Closeable resource) {
        if (resource == null) {
            return;
        }
        try {
            resource.close();
        } catch (IOException e) {
            // nothing is left to do with a resource that cannot be closed
        }
    }
}
