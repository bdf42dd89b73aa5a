/*
 * Immutable name, version and build id, any of which may be null; EMPTY has all three null.
 */
package crash.report;

public class BuildInfo {

    public static final BuildInfo EMPTY = new BuildInfo();

    public final String name;

    public final String version;

    public final String buildId;

    public BuildInfo() {
        this(null, null, null);
    }

    public BuildInfo(String name, String version, String buildId) {
        this.name = name;
        this.version = version;
        this.buildId = buildId;
    }
}
