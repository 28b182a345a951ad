/*
 * Deletes a file or folder tree. deleteSafely first renames the target to a ".old" sibling so its
 * path is freed, and deletes in place if the rename fails. The worker thread is stopped before
 * each entry is deleted, and any entry that can't be removed throws a RuntimeException.
 */
package util.files;

import java.io.File;

/**
 * Utility class containing  file utilities.
 */
public abstract class FileUtils {


    /**
     * Deletes the file recursively
     */
    protected static void deleteRecursively(File f) {

        ThreadStopper.stopWorkerThread();
        if (f.isDirectory()) {
            File[] c = f.listFiles();
            if (c != null) {
                int len = c.length;
                for (int i = 0; i < len; i++) {
                    deleteRecursively(c[i]);
                }
            }
        }
        if (!f.delete()) {
            String msg = String.format("Can't delete '%s'", f.getPath());
            throw new RuntimeException(msg);
        }
    }

    /**
     * Deletes safely file or folder recursively
     */
    public static void deleteSafely(String filePath) {
        File f = new File(filePath);
        if (f.exists()) {
            File tmpFile = new File(f.getPath() + ".old");
            if (f.renameTo(tmpFile))
                f = tmpFile;
            deleteRecursively(f);
        }
    }
}
