/*
 * Hands out numbered identifiers kept in the database, using a single strategy. Each call runs in
 * a new runtime context of its own, so the number is committed whether or not the caller's work
 * later commits or rolls back. The row of a sequence is created on first use, and each later call
 * raises it by one before reading it.
 */
package emds.epi.impl.identityservice;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.identityservice.IdentifierStrategy;
import emds.epi.decl.server.identityservice.IdentityService;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The identity service. Its strategy "SEQUENCE" numbers each named sequence in the database table
 * ID_SEQUENCE, so a number once handed out is never handed out again, also after a restart.
 */
public class IdentityServiceImpl implements IdentityService {

    /**
     * Returns one strategy instance for every request.
     */
    private final IdentifierStrategy sequence = this::nextInSequence;

    @Override
    public IdentifierStrategy getStrategy(String name) throws EpiBaseException {
        // Only the exact name "SEQUENCE" is accepted, and a null name fails the same way.
        if (!"SEQUENCE".equals(name)) {
            throw new TechnicalException("unknown identifier strategy " + name, false);
        }
        return sequence;
    }

    /**
     * Takes the next number of the sequence in a context of its own, committed at once.
     */
    private String nextInSequence(String sequenceName, String prefix) throws EpiBaseException {
        // The new context becomes the innermost one on this thread, so the next line gets its
        // connection and not the caller's.
        RuntimeContextHandle handle = RuntimeContext.createContext(false);
        try {
            Connection connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
            long next;
            try (PreparedStatement update = connection.prepareStatement(
                    "UPDATE ID_SEQUENCE SET NEXT_VALUE = NEXT_VALUE + 1 WHERE SEQUENCE_NAME = ?")) {
                update.setString(1, sequenceName);
                // No row updated means a new sequence, so one is inserted at 1 and the first
                // number handed out is 1.
                if (update.executeUpdate() == 0) {
                    try (PreparedStatement insert = connection.prepareStatement(
                            "INSERT INTO ID_SEQUENCE (SEQUENCE_NAME, NEXT_VALUE) VALUES (?, 1)")) {
                        insert.setString(1, sequenceName);
                        insert.executeUpdate();
                    }
                }
            }
            try (PreparedStatement select = connection.prepareStatement(
                    "SELECT NEXT_VALUE FROM ID_SEQUENCE WHERE SEQUENCE_NAME = ?")) {
                select.setString(1, sequenceName);
                try (ResultSet result = select.executeQuery()) {
                    // The row exists at this point, because the update or the insert has just
                    // written it.
                    result.next();
                    next = result.getLong(1);
                }
            }
            handle.commit();
            // Java string joining turns a null prefix into the text "null" before the number.
            return prefix + next;
        } catch (SQLException e) {
            throw new TechnicalException("failed to take the next number of sequence " + sequenceName, e, false);
        } finally {
            // Closing after the commit leaves the committed work in place; when an exception cut
            // the work short, the close rolls it back.
            handle.close();
        }
    }
}
