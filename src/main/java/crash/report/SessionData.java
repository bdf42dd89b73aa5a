package crash.report;

/**
 * The session a report sink writes into.
 */
public class SessionData {
}
