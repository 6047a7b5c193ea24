package emds.epi.impl.timer.cluster;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.TransientClusterCommand;
import emds.epi.decl.server.timer.TimerFactory;
import emds.epi.decl.server.timer.TimerService;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;

import javax.xml.namespace.QName;

/**
 * A modification message sent to cluster nodes about timing state changes. It carries
 * the paused state and applies it on the receiving node.
 */
public class TimingStateChange extends TransientClusterCommand<String>
{
  private static final long serialVersionUID = 1L;

  private boolean           paused;

  private QName             identifier;


  /**
   * Fillable constructor to set the timing state.
   *
   * @param reference
   * @param identifier
   * @param paused
   */
  public TimingStateChange(String reference, QName identifier, boolean paused)
  {
    this.paused = paused;
    this.identifier = identifier;
  }


  public boolean wantExceptionOnMissingNode()
  {
    return false;
  }


  @Override
  public String serveMethod() throws EpiBaseException
  {
    TimerFactory timerFactory = ServiceRegistry.getServiceInstance("TimerService", TimerFactory.class);
    TimerService timerService = timerFactory.lookupService(QualityOfService.VOLATILE);
    RuntimeContextHandle handle = RuntimeContext.createContext(false);
    try
    {
      // 4: pause, 5: continue
      timerService.updateTiming(this.identifier, null, (this.paused ? 4 : 5));
      handle.commit();
    }
    catch (EpiBaseException e)
    {
      handle.rollback();
      throw e;
    }
    finally
    {
      handle.close();
    }

    return "OK";
  }


  public boolean executeOnMaster()
  {
    return false;
  }
}
