/*
 * Cluster front end for timer administration that keeps a local TimerAdministrationImpl and
 * delegates every operation to it. loadConfiguration must run first, because the local instance is
 * null until then. Timing operations first check a user permission; calendar operations check none
 * here. Each change is applied locally first and then sent as a cluster command
 * (TimingConfigurationChange, TimingStateChange or BusinessCalendarChange), so if the local call
 * throws, no command is sent.
 */
package emds.epi.impl.timer.cluster;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.ClusterService;
import emds.epi.decl.server.cluster.LocalClusterService;
import emds.epi.decl.server.identityservice.IdentifierStrategy;
import emds.epi.decl.server.identityservice.IdentityService;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.timer.Timing;
import emds.epi.decl.server.timer.monitor.TimerAdministration;
import emds.epi.decl.server.timer.monitor.data.BusinessCalendar;
import emds.epi.decl.server.timer.monitor.data.CalendarEntry;
import emds.epi.decl.server.timer.monitor.data.CalendarInfo;
import emds.epi.decl.server.timer.monitor.data.TimingData;
import emds.epi.decl.server.timer.monitor.data.TimingInfo;
import emds.epi.impl.timer.TimerAdministrationImpl;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Implementation of the TimerAdministration interface. This is
 * the implementation that fits in a cluster around the Timer service.
 * Any update, or modification is synchronized to all cluster members.
 */
public class TimerAdministrationCluster implements TimerAdministration, LocalClusterService<TimerAdministration>
{
  /**
   * Instance of the local Timer implementation
   */
  private TimerAdministrationImpl localTimer;


  public void loadConfiguration(ConfigurationElement configurationElement) throws Exception
  {
    // A new local instance is created on every call, replacing any earlier one and its state.
    this.localTimer = new TimerAdministrationImpl();
    localTimer.loadConfiguration(configurationElement);
  }


  @Override
  public TimerAdministration getLocalService()
  {
    // Exposes the wrapped local instance, whose methods skip the permission checks and cluster
    // commands added here.
    return this.localTimer;
  }
  
  
  public List<TimingInfo> getTimings(ScenarioIdentifier namespace) throws EpiBaseException
  {
    SecurityContext.checkUserPermission("TimerView");
    return this.localTimer.getTimings(namespace);
  }


  public TimingData getDetailData(ScenarioIdentifier namespace, String identifier) throws EpiBaseException
  {
    SecurityContext.checkUserPermission("TimerView");
    return this.localTimer.getDetailData(namespace, identifier);
  }


  public void updateTimingData(ScenarioIdentifier namespace, String identifier, TimingData timingData) throws EpiBaseException
  {
    SecurityContext.checkUserPermission("TimerUpdate");
    
    ClusterService clusterService = ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);
    
    // The Timing is converted before the local update so the command carries the same definition;
    // receiving nodes apply it with update code 0.
    Timing newTiming = this.localTimer.convert(timingData);
    TimingConfigurationChange command = new TimingConfigurationChange(namespace.getScenario(), new QName(namespace.getScenario(), identifier),
        newTiming);
    
    // Runs before the cluster command, so other nodes are only told about a change that succeeded
    // locally.
    this.localTimer.updateTimingData(namespace, identifier, timingData);
    
    clusterService.executeClusterCommand(command, null);
  }


  public void pauseTiming(ScenarioIdentifier namespace, String identifier) throws EpiBaseException
  {
    SecurityContext.checkUserPermission("TimerPause");
    
    ClusterService clusterService = ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);

    // true marks the timing as paused; receiving nodes turn this into update code 4.
    TimingStateChange command = new TimingStateChange(namespace.getScenario(), new QName(namespace.getScenario(), identifier), true);
    this.localTimer.pauseTiming(namespace, identifier);
    clusterService.executeClusterCommand(command, null);
  }


  public void resumeTiming(ScenarioIdentifier namespace, String identifier) throws EpiBaseException
  {
    // Resuming needs the same TimerPause permission as pausing.
    SecurityContext.checkUserPermission("TimerPause");
    
    ClusterService clusterService = ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);

    // false means resume; receiving nodes turn this into update code 5.
    TimingStateChange command = new TimingStateChange(namespace.getScenario(), new QName(namespace.getScenario(), identifier), false);
    this.localTimer.resumeTiming(namespace, identifier);
    clusterService.executeClusterCommand(command, null);
  }


  public void releaseService()
  {
    // Nothing is held that needs releasing.
    return ;
  }


  public TimingInfo getTiming(ScenarioIdentifier namespace, String identifier) throws EpiBaseException
  {
    SecurityContext.checkUserPermission("TimerView");
    
    return this.localTimer.getTiming(namespace, identifier);
  }


  public List<CalendarInfo> getBusinessCalendars() throws EpiBaseException
  {
    // No permission is checked for calendar reads or writes in this class.
    return localTimer.getBusinessCalendars();
  }


  public BusinessCalendar getBusinessCalendar(String calendarIdentifier) throws EpiBaseException
  {
    return localTimer.getBusinessCalendar(calendarIdentifier);
  }


  public String saveBusinessCalendar(BusinessCalendar calendar) throws EpiBaseException
  {
    ClusterService clusterService = ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);
    
    // A calendar without an id gets one from the SEQUENCE identifier strategy before it is saved.
    // The local save, the cluster command and the returned value then all use the same id.
    if (calendar.getCalendarId() == null)
    {
      IdentityService identityService = ServiceRegistry.getServiceInstance("IdentityService", IdentityService.class);
      IdentifierStrategy identityStrategy = identityService.getStrategy("SEQUENCE");
      calendar.setCalendarId(identityStrategy.getStringIdentifier("BCAL", "BCAL"));
    }
    
    // Mode 1 tells receiving nodes to modify the calendar.
    BusinessCalendarChange command = new BusinessCalendarChange(calendar, 1);
    localTimer.saveBusinessCalendar(calendar);
    clusterService.executeClusterCommand(command, null);
    return calendar.getCalendarId();
  }


  public void deleteBusinessCalendar(BusinessCalendar calendar) throws EpiBaseException
  {
    ClusterService clusterService = ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);

    // The local delete runs first; if it throws, the mode 0 command below is never sent.
    localTimer.deleteBusinessCalendar(calendar);
    
    BusinessCalendarChange command = new BusinessCalendarChange(calendar, 0);
    clusterService.executeClusterCommand(command, null);
  }


  public Map<Integer, List<CalendarEntry>> getEntriesForYear(BusinessCalendar calendar, Date date)
  {
    // The entry queries read only local data and send nothing to the cluster.
    return localTimer.getEntriesForYear(calendar, date);
  }


  public Map<Date, List<CalendarEntry>> getEntriesForMonth(BusinessCalendar calendar, Date date)
  {
    return localTimer.getEntriesForMonth(calendar, date);
  }


  public List<CalendarEntry> getEntriesForDay(BusinessCalendar calendar, Date date)
  {
    return localTimer.getEntriesForDay(calendar, date);
  }
}
