/*
 * Deletes files from a directory until at most maxCount remain, taking them in the comparator's
 * sort order, so the files sorted first are removed first.
 */
package crash.report;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

public final class FileTrimmer {
    public static final FilenameFilter ACCEPT_ALL = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            return true;
        }
    };

    public static int trimFiles(File directory, int maxCount, Comparator<File> comparator) {
        return trimFilesMatching(directory, ACCEPT_ALL, maxCount, comparator);
    }

    /**
     * Only files passing the filter are counted or deleted; returns how many matching files are
     * left, 0 if the directory cannot be listed.
     */
    public static int trimFilesMatching(
            File directory, FilenameFilter filter, int maxCount, Comparator<File> comparator) {
        final File[] files = directory.listFiles(filter);
        // returns 0 when the directory cannot be listed.
        if (files == null) {
            return 0;
        }

        // now delete all but maxCount files
        int filesRemaining = files.length;

        Arrays.sort(files, comparator);

        // With 7 files and maxCount 5 the first two sorted files are deleted and 5 is returned; a
        // maxCount of 0 or less deletes all.
        for (File eachFile : files) {
            if (filesRemaining <= maxCount) {
                break;
            }
            // The delete result is ignored, so a file that could not be deleted is still counted
            // as gone.
            eachFile.delete();
            filesRemaining--;
        }

        return filesRemaining;
    }
}
