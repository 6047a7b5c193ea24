package emds.epi.decl.server.identityservice;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * A way of handing out identifiers.
 */
public interface IdentifierStrategy {

    /**
     * @return the next identifier of the named sequence, led by the prefix
     */
    String getStringIdentifier(String sequenceName, String prefix) throws EpiBaseException;
}
