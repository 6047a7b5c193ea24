package emds.epi.decl.server.timer;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.BaseService;

import javax.xml.namespace.QName;

/**
 * A timer container: registers timer jobs and fires them by their timings.
 */
public interface TimerService extends BaseService {

    /**
     * The timing reference of jobs registered with a timing of their own rather than a named one.
     */
    QName ANONYMOUS_TIMING = new QName("", "ANONYMOUS_TIMING");

    void registerTimerJob(TimerJob event, Timing timing) throws EpiBaseException;

    /**
     * Registers the job with the named timing; the default timing is stored under the description
     * when the name is unknown.
     */
    void registerTimerJob(TimerJob event, QName identifier, Timing defaultTiming, TimingDesc timingDesc) throws EpiBaseException;

    void unRegisterTimerEvent(String name) throws EpiBaseException;

    /**
     * Refuses a timing that cannot be turned into a trigger.
     */
    void checkTiming(Timing timing) throws EpiBaseException;

    /**
     * Applies a change of the named timing to its jobs: 0 re-registers them with the timing, 1
     * unregisters, 2 pauses, 3 resumes them, 4 pauses the active and 5 resumes the paused ones.
     */
    void updateTiming(QName timingReference, Timing timing, int mode) throws EpiBaseException;

    void pauseJob(String identifier) throws EpiBaseException;

    void resumeJob(String identifier) throws EpiBaseException;

    /**
     * @return 1 for an active job, 0 for a paused one, -1 for an unknown one
     */
    int getJobState(String identifier);

    void startupService() throws EpiBaseException;

    void shutdownService() throws EpiBaseException;
}
