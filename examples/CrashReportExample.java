// The README's example of the crash.report library: trims a folder of report files, opens a report over
// the files left, snapshots a throwable with its cause, and removes the report.
import crash.report.FileTrimmer;
import crash.report.LocalReport;
import crash.report.ThrowableInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

public class CrashReportExample {
    public static void main(String[] args) throws Exception {
        // A fresh temporary folder, so the trimming below sees only the four files written here.
        File folder = Files.createTempDirectory("reports").toFile();
        for (String name : new String[]{"1-crash.cls", "2-crash.cls", "2-crash.meta", "3-crash.cls"})
            Files.writeString(new File(folder, name).toPath(), "report " + name);

        // Keeps the three files that sort last by name: the oldest report goes.
        int left = FileTrimmer.trimFiles(folder, 3, Comparator.comparing(File::getName));
        // listFiles has no set order, so sorting by path makes the first two the lowest remaining
        // names: the two files of report 2.
        File[] files = folder.listFiles();
        Arrays.sort(files);
        System.out.println("files left: " + left);

        LocalReport report = new LocalReport("report-2", Arrays.copyOf(files, 2));
        System.out.println("identifier: " + report.getIdentifier());
        System.out.println("file name: " + report.getFileName());
        System.out.println("type: " + report.getType());
        System.out.println("attributes: " + report.getCustomAttributes());

        Throwable crash = new IllegalStateException("save failed", new java.io.IOException("disk full"));
        // The strategy handed in keeps the two innermost frames of each trace.
        for (ThrowableInfo info = new ThrowableInfo(crash, trace -> Arrays.copyOf(trace, Math.min(2, trace.length)));
             info != null; info = info.cause)
            System.out.println("throwable: " + info.className + ": " + info.message + " (" + info.stackTrace.length + " frames)");

        // The folder listing after this shows which files remove took away.
        report.remove();
        System.out.println("files after remove: " + Arrays.toString(folder.list()));
    }
}
