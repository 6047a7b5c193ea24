package emds.epi.impl.timer;

import emds.epi.impl.context.RuntimeContextHandle;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Connection handed to Quartz. Its commit does nothing, and the work is committed when close ends
 * the runtime context.
 */
public class DecoratedJDBCConnection extends emds.epi.impl.util.DecoratedJDBCConnection
{
	private RuntimeContextHandle contextHandler;
	
	public DecoratedJDBCConnection(Connection connection, RuntimeContextHandle contextHandler)
	{
		super(null, false, connection);
		this.contextHandler = contextHandler;
	}
	
	@Override
	public void clearWarnings() throws SQLException
	{
		connection.clearWarnings();
	}
	
	@Override
	public void close() throws SQLException
	{
		// Without a handle, close leaves everything to the context's owner. With one, a failed
		// commit is rolled back and thrown as an SQLException, and the handle is closed and
		// dropped, so a second close does nothing.
		if (contextHandler != null)
		{
			try
			{
				contextHandler.commit();
			}
			catch (Exception e)
			{
				contextHandler.rollback();
				throw new SQLException("commit of the runtime context failed", e);
			}
			finally
			{
				contextHandler.close();
				contextHandler = null;
			}
		}
	}
	
	@Override
	public void commit() throws SQLException
	{
		// intentionally do nothing!
	}
	
}
