package emds.epi.decl.server.timer;

/**
 * Actions of the timer service named in its events.
 */
public enum TimerActions {
    SCHEDULE_JOB
}
