package emds.epi.impl.timer;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.timer.TimerFactory;
import emds.epi.decl.server.timer.TimerService;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.serverstate.DeploymentManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Starts the server with a shipped configuration, as the start does, on a database of the test's
 * own; captures standard error and log records.
 */
public final class ServerFixture {

    private static DeploymentManager manager;

    private static String[] change = {"", ""};

    /** Held so that the loggers, and the handlers added to them, are not collected. */
    private static final List<Logger> recordingLoggers = new ArrayList<>();

    private static final ByteArrayOutputStream errors = new ByteArrayOutputStream();

    private static final PrintStream originalErr = System.err;

    private ServerFixture() {
    }

    /** A piece of work run inside a runtime context. */
    public interface Work<T> {
        T run() throws Exception;
    }

    /**
     * Starts the server with the configuration file on a new, empty test database.
     */
    public static void start(String configuration, String database) throws Exception {
        start(configuration, database, "", "");
    }

    /**
     * Starts the server with the configuration file, one text in it replaced by another, on a new,
     * empty test database.
     */
    public static void start(String configuration, String database, String text, String replacement) throws Exception {
        new File("target/test-data/" + database + ".mv.db").delete();
        change = new String[]{text, replacement};
        restart(configuration, database);
    }

    /**
     * Starts the server with the configuration file, its database URL replaced by that of the
     * named test database under target/, keeping what the database holds.
     */
    public static void restart(String configuration, String database) throws Exception {
        String text = new String(Files.readAllBytes(new File(configuration).toPath()), StandardCharsets.UTF_8);
        String url = "jdbc:h2:./target/test-data/" + database + ";LOCK_TIMEOUT=10000";
        File file = new File("target/test-data/" + database + ".xml");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.replace(change[0], change[1]).replaceAll("jdbc:h2:\\./data/\\w+;LOCK_TIMEOUT=10000", url).getBytes(StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new TeeStream(originalErr), true));
        manager = new DeploymentManager();
        manager.start(file);
    }

    public static void stop() {
        manager.stop();
    }

    public static TimerFactory factory() {
        return ServiceRegistry.getServiceInstance("TimerService", TimerFactory.class);
    }

    public static TimerService volatileTimer() {
        return factory().lookupService(QualityOfService.VOLATILE);
    }

    public static TimerService persistentTimer() {
        return factory().lookupService(QualityOfService.PERSISTENT);
    }

    /** Runs the work in a context that commits. */
    public static <T> T inContext(Work<T> work) throws Exception {
        RuntimeContextHandle handle = RuntimeContext.createContext(false);
        try {
            T result = work.run();
            handle.commit();
            return result;
        } finally {
            handle.close();
        }
    }

    /** Runs the work in a context that rolls back. */
    public static void rolledBack(Work<?> work) throws Exception {
        RuntimeContextHandle handle = RuntimeContext.createContext(false);
        try {
            work.run();
            handle.rollback();
        } finally {
            handle.close();
        }
    }

    /** @return how often the text was written to standard error since the start */
    public static int countErr(String text) {
        String written;
        synchronized (errors) {
            written = new String(errors.toByteArray(), StandardCharsets.UTF_8);
        }
        int count = 0;
        for (int at = written.indexOf(text); at >= 0; at = written.indexOf(text, at + 1)) {
            count++;
        }
        return count;
    }

    /** Waits up to the time for the text to be written to standard error the number of times. */
    public static int awaitErr(String text, int times, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (countErr(text) < times && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        return countErr(text);
    }

    /** Records what the logger writes. */
    public static List<LogRecord> recordLog(String loggerName) {
        final List<LogRecord> records = new ArrayList<>();
        Logger logger = Logger.getLogger(loggerName);
        recordingLoggers.add(logger);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                synchronized (records) {
                    records.add(record);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return records;
    }

    private static class TeeStream extends OutputStream {
        private final OutputStream out;

        TeeStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void write(int b) {
            synchronized (errors) {
                errors.write(b);
            }
            try {
                out.write(b);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
