/*
 * Captures a throwable's class name, localized message and trimmed stack trace, recursing down the
 * cause chain so each cause gets its own trimmed entry.
 */
package crash.report;

public class ThrowableInfo {

    public final String className;

    public final String message;

    public final StackTraceElement[] stackTrace;

    public final ThrowableInfo cause;

    public ThrowableInfo(Throwable throwable, StackTraceTrimmingStrategy stackTraceTrimmingStrategy) {
        this.message = throwable.getLocalizedMessage();
        this.className = throwable.getClass().getName();
        this.stackTrace = stackTraceTrimmingStrategy.getTrimmedStackTrace(throwable.getStackTrace());

        final Throwable cause = throwable.getCause();
        // Builds one nested entry per cause, ending with null at the root cause.
        this.cause = cause != null ? new ThrowableInfo(cause, stackTraceTrimmingStrategy) : null;
    }
}
