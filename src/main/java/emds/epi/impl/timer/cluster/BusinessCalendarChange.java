/*
 * Carries a saved or deleted business calendar to other cluster nodes; on a receiving node
 * serveMethod passes the calendar and its mode to the TimerService factory's
 * onCalendarStateChanged inside a new runtime context, committing on success and rolling back
 * before rethrowing an EpiBaseException.
 */
package emds.epi.impl.timer.cluster;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.TransientClusterCommand;
import emds.epi.decl.server.timer.TimerFactory;
import emds.epi.decl.server.timer.monitor.data.BusinessCalendar;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;

/**
 * A cluster command, to push the business calendar modifications to other
 * cluster nodes.
 */
public class BusinessCalendarChange extends TransientClusterCommand<String>
{
  private static final long serialVersionUID = 1L;

  private BusinessCalendar  calendar;

  /**
   * Passed unchanged to onCalendarStateChanged; the cluster front end sends 1 when saving and 0
   * when deleting.
   */
  private int               mode;


  /**
   * Create the command for the changed business calendar.
   *
   * @param calendar
   * @param mode 0=delete, 1=modify
   */
  public BusinessCalendarChange(BusinessCalendar calendar, int mode)
  {
    this.calendar = calendar;
    this.mode = mode;
  }


  public boolean wantExceptionOnMissingNode()
  {
    // Unlike the timing commands, which return false, a calendar change expects an exception if a
    // target node is missing.
    return true;
  }


  @Override
  public String serveMethod() throws EpiBaseException
  {

    RuntimeContextHandle handle = RuntimeContext.createContext(false);
    try
    {
      TimerFactory timerFactory = ServiceRegistry.getServiceInstance("TimerService", TimerFactory.class);
      timerFactory.onCalendarStateChanged(this.calendar, mode);
      handle.commit();
    }
    catch (EpiBaseException e)
    {
      handle.rollback();
      throw e;
    }
    finally
    {
      // Runs after either commit or rollback, so the context is always closed.
      handle.close();
    }

    return "OK";
  }


  public boolean executeOnMaster()
  {
    return false;
  }
}
