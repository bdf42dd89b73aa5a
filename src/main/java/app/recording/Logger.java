package app.recording;

/**
 * The app's own log, kept in memory in appLog (getLogs answers it, clearLog empties it). Every call
 * appends one line, from any thread, and returns 0.
 */
public class Logger {
    public static String tag;
    public static volatile String appLog;

    public static int log(String tag, String msg) {
        return log(tag,msg,null);
    }

    public static synchronized int log(String tag, String msg, Exception e) {
        appLog = (appLog == null ? "" : appLog) + tag + ": " + msg + (e == null ? "" : " " + e) + "\n";
        return 0;
    }

}
