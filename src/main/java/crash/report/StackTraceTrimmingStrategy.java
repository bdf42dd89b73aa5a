package crash.report;

/**
 * Shortens a stack trace before it is kept; handed in by whoever snapshots a throwable.
 */
public interface StackTraceTrimmingStrategy {
    /**
     * Receives the full trace and answers the frames to keep, which may be fewer.
     */
    StackTraceElement[] getTrimmedStackTrace(StackTraceElement[] stackTrace);
}
