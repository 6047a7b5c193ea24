/*
 * Serves a JDBC connection per runtime context from an H2 connection pool built when the handler
 * is configured. Configuration reads the properties, creates the pool and, if a schema resource is
 * named, runs its statements once on a pooled connection. Each context that asks for a Connection
 * gets a new one with auto-commit off, wrapped in a member whose commit, rollback and close act on
 * that connection. loadConfiguration must run before any context asks for a connection and before
 * releaseService, because both use the pool it creates.
 */
package emds.epi.impl.context;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.BaseService;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.util.PropertyReader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.h2.jdbcx.JdbcConnectionPool;

/**
 * Gives each runtime context its own JDBC connection of the database, committed, rolled back and
 * closed with the context. Properties: "url", "user", "password", "maxConnections" (32 by default)
 * and "schema", a class path resource of SQL statements run when the handler is configured to
 * create what is absent.
 */
public class DatabaseContextHandler implements ContextVariableHandler, ConfigurableObject, BaseService {

    /**
     * Uses the same logger name as the runtime context, so failures of connection members are
     * logged alongside those of the context.
     */
    private static final Logger logger = Logger.getLogger("emds.runtime");

    /**
     * Stays null until loadConfiguration has run.
     */
    private JdbcConnectionPool pool;

    @Override
    public void loadConfiguration(ConfigurationElement element) throws Exception {
        Properties properties = new Properties();
        PropertyReader.readProperties(element, properties);
        String url = properties.getProperty("url");
        if (url == null) {
            throw new ConfigurationException("the database handler has no url property");
        }
        // A missing user or password is passed as an empty string rather than null.
        pool = JdbcConnectionPool.create(url, properties.getProperty("user", ""), properties.getProperty("password", ""));
        // A value that is not a number, such as "32x", makes parseInt throw and configuration
        // fail.
        pool.setMaxConnections(Integer.parseInt(properties.getProperty("maxConnections", "32")));
        String schema = properties.getProperty("schema");
        if (schema != null) {
            createSchema(schema);
        }
    }

    private void createSchema(String resource) throws IOException, SQLException, ConfigurationException {
        String script;
        // The resource is looked up through the class loader, so its path is taken from the class
        // path root.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new ConfigurationException("schema " + resource + " not found");
            }
            // The whole script is read into memory and decoded as UTF-8.
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Connection connection = pool.getConnection(); Statement statement = connection.createStatement()) {
            // Every semicolon ends a piece that runs as its own statement, so the script may hold
            // semicolons only where statements end.
            for (String sql : script.split(";")) {
                // Skips blank pieces, such as the text after the script's final semicolon.
                if (!sql.isBlank()) {
                    statement.execute(sql);
                }
            }
        }
    }

    @Override
    public ContextTransactionMember createContextVariable(RuntimeContext owner, QualityOfService qos) throws EpiBaseException {
        try {
            Connection connection = pool.getConnection();
            // Turning auto-commit off holds the context's changes until its commit, so a rollback
            // can still undo them.
            connection.setAutoCommit(false);
            return new ConnectionMember(connection);
        } catch (SQLException e) {
            throw new TechnicalException("failed to open a database connection", e, false);
        }
    }

    @Override
    public Class<?> getClassType() {
        // Returning Connection.class lets a context find this handler when it asks for a
        // Connection.
        return Connection.class;
    }

    @Override
    public void releaseService() {
        pool.dispose();
    }

    /**
     * Does not override voteCommit, so the connection never refuses a commit.
     */
    private static class ConnectionMember extends TransactionAdapter {

        private final Connection connection;

        ConnectionMember(Connection connection) {
            this.connection = connection;
        }

        @Override
        public Object getContextObject() {
            return connection;
        }

        @Override
        public void commit() throws EpiBaseException {
            try {
                connection.commit();
            } catch (SQLException e) {
                // The exception passes out of the context's commit loop, so the members after this
                // one are not committed and closing the context rolls them back.
                throw new TechnicalException("failed to commit the database connection", e, false);
            }
        }

        @Override
        public void rollback() {
            try {
                connection.rollback();
            } catch (SQLException e) {
                // The failure is logged and not thrown, so the members after this one are still
                // rolled back.
                logger.log(Level.SEVERE, "failed to roll back the database connection", e);
            }
        }

        @Override
        public void close() {
            try {
                // Hands the connection back to the pool rather than ending the physical
                // connection.
                connection.close();
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "failed to close the database connection", e);
            }
        }
    }
}
