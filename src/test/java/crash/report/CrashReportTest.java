/*
 * Unit tests for the crash report helpers, run on plain files in a temporary folder. They cover
 * FileTrimmer keeping only the files that sort last; LocalReport's attributes, file name, type and
 * removal; and ThrowableInfo's walk down a cause chain through a trace-trimming strategy.
 */
package crash.report;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class CrashReportTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void trimmerKeepsTheFilesSortedLast() throws Exception {
        for (String name : new String[]{"3", "1", "4", "2"})
            folder.newFile(name);
        // With four files and a limit of 2, the two that sort first, 1 and 2, are deleted. The
        // answer is the count of files left, 2. A limit of 5 deletes nothing and still answers 2,
        // and a missing folder answers 0.
        assertEquals(2, FileTrimmer.trimFiles(folder.getRoot(), 2, Comparator.comparing(File::getName)));
        String[] left = folder.getRoot().list();
        Arrays.sort(left);
        assertArrayEquals(new String[]{"3", "4"}, left);
        assertEquals(2, FileTrimmer.trimFiles(folder.getRoot(), 5, Comparator.comparing(File::getName)));
        assertEquals(0, FileTrimmer.trimFiles(new File(folder.getRoot(), "missing"), 1, Comparator.comparing(File::getName)));
    }

    @Test
    public void localReportStartsFromTheDefaultsAndRemovesEveryFile() throws Exception {
        File[] files = {folder.newFile("report.cls"), folder.newFile("report.meta")};
        LocalReport report = new LocalReport("id-1", files);
        // A new report shows the default attributes through a read-only view. Writes go through
        // the customAttributes field, a separate map, so the defaults stay unchanged.
        assertEquals(ReportConstants.DEFAULT_ATTRIBUTES, report.getCustomAttributes());
        assertThrows(UnsupportedOperationException.class, () -> report.getCustomAttributes().put("k", "v"));
        report.customAttributes.put("k", "v");
        assertEquals("v", report.getCustomAttributes().get("k"));
        assertFalse(ReportConstants.DEFAULT_ATTRIBUTES.containsKey("k"));
        // The file name comes from the first file given, and remove deletes every file.
        assertEquals("report.cls", report.getFileName());
        assertSame(CrashReport.ReportType.JAVA, report.getType());
        report.remove();
        assertFalse(files[0].exists() || files[1].exists());
    }

    @Test
    public void throwableInfoFollowsTheCauseChainThroughTheStrategy() {
        Throwable throwable = new IllegalStateException("outer", new RuntimeException("inner"));
        // The strategy cuts each trace to one frame. It is applied at each level of the cause
        // chain, and the chain ends with a null cause.
        ThrowableInfo info = new ThrowableInfo(throwable, trace -> Arrays.copyOf(trace, 1));
        assertEquals(IllegalStateException.class.getName(), info.className);
        assertEquals("outer", info.message);
        assertEquals(1, info.stackTrace.length);
        assertEquals("inner", info.cause.message);
        assertEquals(1, info.cause.stackTrace.length);
        assertNull(info.cause.cause);
    }
}
