package emds.epi.impl.timer.cluster;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.TransientClusterCommand;
import emds.epi.decl.server.timer.TimerFactory;
import emds.epi.decl.server.timer.TimerService;
import emds.epi.decl.server.timer.Timing;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;

import javax.xml.namespace.QName;

/**
 * A modification message sent to cluster nodes about timing changes. It carries
 * the changed timing and applies it on the receiving node.
 */
public class TimingConfigurationChange extends TransientClusterCommand<String>
{
  private static final long serialVersionUID = 1L;

  private Timing            timing;

  private QName             identifier;


  /**
   * Fillable constructor to set timing.
   *
   * @param reference
   * @param identifier
   * @param timing
   */
  public TimingConfigurationChange(String reference, QName identifier, Timing timing)
  {
    this.timing = timing;
    this.identifier = identifier;
  }


  @Override
  public String serveMethod() throws EpiBaseException
  {
    TimerFactory timerFactory = ServiceRegistry.getServiceInstance("TimerService", TimerFactory.class);
    TimerService timerService = timerFactory.lookupService(QualityOfService.VOLATILE);
    RuntimeContextHandle handle = RuntimeContext.createContext(false);
    try
    {
      // 0: update the definition data
      timerService.updateTiming(this.identifier, this.timing, 0);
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


  public boolean wantExceptionOnMissingNode()
  {
    return false;
  }


  public boolean executeOnMaster()
  {
    return false;
  }
}
