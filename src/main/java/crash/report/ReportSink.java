/*
 * Takes timestamped JSON events for a session and yields its bytes.
 */
package crash.report;

public interface ReportSink {
    public void open();
    public void writeEvent(long eventTime, String json);
    public SessionData getSession();
    public byte[] getData();
    public void finish();
}
