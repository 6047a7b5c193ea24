/*
 * Gives each runtime context a Hibernate session that runs on the same JDBC connection the
 * context's "DATABASECONTEXT" variable provides. Configuration builds one session factory, which
 * is shared by all sessions until releaseService closes it. The session's member only flushes
 * during the vote, clears on rollback and closes at context end. The commit itself is left to the
 * connection's own member.
 */
package emds.epi.impl.context;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.BaseService;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;

import java.sql.Connection;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * Gives each runtime context a Hibernate session on the context's "DATABASECONTEXT" connection; the
 * session is flushed when the context votes, before the connection commits. The attribute
 * "configuration" names the Hibernate settings resource, hibernate.cfg.xml by default.
 */
public class HibernateContextHandler implements ContextVariableHandler, ConfigurableObject, BaseService {

    private SessionFactory sessionFactory;

    @Override
    public void loadConfiguration(ConfigurationElement element) throws Exception {
        String resource = element.getAttribute("configuration");
        // A missing attribute falls back to hibernate.cfg.xml.
        sessionFactory = new Configuration().configure(resource != null ? resource : "hibernate.cfg.xml").buildSessionFactory();
    }

    @Override
    public ContextTransactionMember createContextVariable(RuntimeContext owner, QualityOfService qos) throws EpiBaseException {
        // Asking for the connection creates and registers its member first, so it comes before the
        // session's member; at close the reversed order shuts the session before the connection.
        Connection connection = owner.getContextObject("DATABASECONTEXT", Connection.class);
        final Session session = sessionFactory.withOptions().connection(connection).openSession();
        return new TransactionAdapter() {
            @Override
            public Object getContextObject() {
                return session;
            }

            @Override
            public void voteCommit() throws EpiBaseException {
                try {
                    // The context runs every vote before any commit, so the flushed SQL reaches
                    // the connection before the connection commits, whatever the order of the
                    // members.
                    session.flush();
                } catch (HibernateException e) {
                    throw new TechnicalException("failed to flush the Hibernate session", e, false);
                }
            }

            @Override
            public void rollback() {
                // Clearing only drops what the session holds in memory; the database changes are
                // undone by the connection's rollback.
                session.clear();
            }

            @Override
            public void close() {
                session.close();
            }
        };
    }

    @Override
    public Class<?> getClassType() {
        return Session.class;
    }

    @Override
    public void releaseService() {
        sessionFactory.close();
    }
}
