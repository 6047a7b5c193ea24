/*
 * Reacts to server actions by starting or stopping the timer factory registered under the name
 * TimerService. STARTUP calls startup, SHUTDOWN calls shutdown, and any other action is only
 * logged; the action names are compared case-sensitively.
 */
package emds.epi.impl.timer;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.epi.impl.serverstate.ServerActionListener;

import java.util.Map;
import java.util.logging.Logger;

/**
 * receives server state events and triggers the timer factory
 */
public class TimerServerStateListener implements ServerActionListener
{
    private static Logger logger =  Logger.getLogger("emds.runtime");

    public void notifyServerAction(String action,
                                   Map<String, Object> details,
                                   DeploymentManager deploymentManager) throws EpiBaseException
    {
        logger.info("notifyServerAction:"+action+" to service : "+this.getClass().getSimpleName());

        // The factory is looked up on every notification, even for actions that are then ignored.
        TimerFactoryImpl timerFactory = ServiceRegistry.getServiceInstance("TimerService", TimerFactoryImpl.class);

        // service startup
        if (action.equals("STARTUP"))
        {
            timerFactory.startup();            
        }

        // service shutdown
        if (action.equals("SHUTDOWN"))
        {
            timerFactory.shutdown();          
        }
    }
}
