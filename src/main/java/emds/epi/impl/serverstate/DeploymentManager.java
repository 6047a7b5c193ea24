package emds.epi.impl.serverstate;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.ContextVariableHandler;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.util.ClassLoaderHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Starts and stops the server from its configuration file: the context handlers, the services and
 * the listeners of the server's actions.
 */
public class DeploymentManager {

    private static final Logger logger = Logger.getLogger("emds.runtime");

    /**
     * The configuration the server starts with when no file is named.
     */
    public static final String DEFAULT_CONFIGURATION = "config/server.xml";

    private final List<ServerActionListener> listeners = new ArrayList<>();

    /**
     * Starts the server with the configuration file named by the first argument and runs it until
     * the process is told to end.
     */
    public static void main(String[] args) throws Exception {
        final DeploymentManager manager = new DeploymentManager();
        manager.start(new File(args.length > 0 ? args[0] : DEFAULT_CONFIGURATION));
        final CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            manager.stop();
            stopped.countDown();
        }));
        logger.info("server started; stop it with SIGTERM");
        stopped.await();
    }

    /**
     * Reads the configuration, registers the context handlers, services and listeners, and sends
     * STARTUP.
     */
    public void start(File configurationFile) throws Exception {
        ConfigurationElement configuration = ConfigurationElement.read(configurationFile);
        if (configuration.getAttribute("node") != null) {
            BaseNodeData.setNodeId(configuration.getAttribute("node"));
        }
        for (ConfigurationElement handler : configuration.getChildElements("contexthandler")) {
            RuntimeContext.registerHandler(handler.getAttribute("name"),
                    ClassLoaderHelper.loadTypedClassFromConfiguration(handler, ContextVariableHandler.class));
        }
        for (ConfigurationElement service : configuration.getChildElements("service")) {
            ServiceRegistry.registerService(service.getAttribute("name"),
                    ClassLoaderHelper.loadTypedClassFromConfiguration(service, Object.class));
        }
        for (ConfigurationElement listener : configuration.getChildElements("listener")) {
            listeners.add(ClassLoaderHelper.loadTypedClassFromConfiguration(listener, ServerActionListener.class));
        }
        sendServerAction("STARTUP");
    }

    /**
     * Sends SHUTDOWN, then releases the services and the context handlers.
     */
    public void stop() {
        try {
            sendServerAction("SHUTDOWN");
        } catch (EpiBaseException e) {
            logger.log(Level.SEVERE, "shutdown failed", e);
        }
        ServiceRegistry.releaseServices();
        RuntimeContext.releaseHandlers();
        listeners.clear();
    }

    /**
     * Tells each listener of the action inside a runtime context of its own.
     */
    public void sendServerAction(String action) throws EpiBaseException {
        for (ServerActionListener listener : listeners) {
            RuntimeContextHandle handle = RuntimeContext.createContext(false);
            try {
                listener.notifyServerAction(action, new HashMap<>(), this);
                handle.commit();
            } finally {
                handle.close();
            }
        }
    }
}
