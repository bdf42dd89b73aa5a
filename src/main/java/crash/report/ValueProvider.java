/*
 * Supplies a single string value on request.
 */
package crash.report;

public interface ValueProvider {
    public String getValue();
}
