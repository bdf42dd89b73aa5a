package app.recording;

/**
 * Logging stub; every call does nothing and returns 0.
 */
public class Logger {
    public static String tag;
    public static String appLog;

    public static int log(String tag, String msg) {
        return log(tag,msg,null);
    }

    public static int log(String tag, String msg, Exception e) {
        return 0;
    }

}
