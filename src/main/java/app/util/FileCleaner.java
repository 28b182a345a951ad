package app.util;

import util.files.FileUtils;

/**
 * Paths of the dictionary folders below the dictionary root, which has no trailing slash.
 */
public abstract class FileCleaner {

    /**
     * A relative path: backslashes become slashes and leading slashes are dropped, so "/en\\a.wav"
     * gives "en/a.wav".
     */
    public static String cleanName(String name) {
        String path = name.replace('\\', '/');
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path;
    }

    /**
     * The folder to append to the root: "en" gives "/en/".
     */
    public static String getFolderName(String name) {
        return "/" + cleanName(name) + "/";
    }

    public static String getRelativePath(String name) {
        return getFolderName(name);
    }

    /**
     * Deletes the file or folder at the path, with all its contents.
     */
    public static void clean(String path) {
        FileUtils.deleteSafely(path);
    }
}
