/*
 * A crash report backed by local files, the first of which supplies the report's file name and
 * primary file. Custom attributes start as a copy of the default attributes and are handed out as
 * a read-only view. remove deletes every file in turn, logging each path.
 */
package crash.report;

import app.recording.Logger;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LocalReport implements CrashReport {
    public final Map<String, String> customAttributes;
    public final File[] reportFiles;
    public final String reportId;

    public LocalReport(String reportId, File[] reportFiles) {
        this.reportFiles = reportFiles;
        // A copy, so attributes added to one report do not change the defaults or other reports.
        this.customAttributes = new HashMap<>(ReportConstants.DEFAULT_ATTRIBUTES);
        this.reportId = reportId;
    }

    @Override
    public Map<String, String> getCustomAttributes() {
        // Callers cannot modify the map, but the view reflects later changes made through
        // customAttributes.
        return Collections.unmodifiableMap(this.customAttributes);
    }

    @Override
    public File[] getFiles() {
        return this.reportFiles;
    }

    @Override
    public String getFileName() {
        // Requires at least one report file; an empty array throws here and in getFile.
        return this.reportFiles[0].getName();
    }

    @Override
    public String getIdentifier() {
        return this.reportId;
    }

    @Override
    public CrashReport.ReportType getType() {
        return CrashReport.ReportType.JAVA;
    }

    @Override
    public File getFile() {
        return this.reportFiles[0];
    }

    @Override
    public void remove() {
        for (File file : this.reportFiles) {
            Logger.log("CrashlyticsCore", "Removing invalid report file at " + file.getPath());
            file.delete();
        }
    }
}
