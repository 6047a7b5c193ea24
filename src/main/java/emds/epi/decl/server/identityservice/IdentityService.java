package emds.epi.decl.server.identityservice;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Hands out identifiers by named strategy.
 */
public interface IdentityService {

    IdentifierStrategy getStrategy(String name) throws EpiBaseException;
}
