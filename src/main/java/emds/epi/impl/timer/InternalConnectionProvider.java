/*
 * Hands Quartz JDBC connections taken from the runtime context's DATABASECONTEXT object, wrapped
 * in DecoratedJDBCConnection. A new context is created when handleRuntimeContext is set or none is
 * active on the thread. Its handle travels with the connection, so closing the connection commits
 * and closes that context.
 */
package emds.epi.impl.timer;

import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.quartz.utils.ConnectionProvider;

public class InternalConnectionProvider implements ConnectionProvider
{
	private static Logger logger = Logger.getLogger("emds.runtime");
	
	/**
	 * When false, an already active context is reused, and closing the returned connection leaves
	 * that context open.
	 */
	boolean handleRuntimeContext;
        
	public Connection getConnection() throws SQLException
	{
		RuntimeContextHandle contextHandle = null;
		try
		{
			if(handleRuntimeContext || !RuntimeContext.isActive())
			{
				contextHandle = RuntimeContext.createContext(false);
			}
			
			Connection objConnection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
			return new DecoratedJDBCConnection(objConnection, contextHandle);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE,"Failed to provide a connection", e);
			// A context created here is closed again, so it does not stay on the thread.
			if (contextHandle != null)
				contextHandle.close();
			throw new SQLException("Failed to obtain connection");
		}
	}

	public void shutdown() throws SQLException
	{
		logger.info("Connection-Provider shutdown");
	}

	public boolean isHandleRuntimeContext()
	{
		return handleRuntimeContext;
	}

	public void setHandleRuntimeContext(boolean handleRuntimeContext)
	{
		this.handleRuntimeContext = handleRuntimeContext;
	}

}
