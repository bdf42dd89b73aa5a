package crash.report;

import java.io.File;
import java.util.Map;

/**
 * A crash report kept on disk, with its attributes.
 */
public interface CrashReport {
    /**
     * JAVA is the only report type.
     */
    enum ReportType {
        JAVA
    }

    Map<String, String> getCustomAttributes();

    File[] getFiles();

    String getFileName();

    String getIdentifier();

    ReportType getType();

    File getFile();

    void remove();
}
