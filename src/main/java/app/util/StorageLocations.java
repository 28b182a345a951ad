package app.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Roots of the shared external storage.
 */
public abstract class StorageLocations {

    /**
     * The primary external storage root, or null when it is not mounted.
     */
    public static String getSdCardPath() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * The primary root first; with removable also the roots of the other mounted volumes, taken
     * from the app's external files folders ("/storage/XXXX-XXXX/Android/data/..." gives
     * "/storage/XXXX-XXXX").
     */
    public static List<String> getStoragePaths(Context context, boolean removable) {
        List<String> paths = new ArrayList<>();
        String primary = getSdCardPath();
        if (primary != null) {
            paths.add(primary);
        }
        if (removable) {
            for (File dir : context.getExternalFilesDirs(null)) {
                if (dir == null) {
                    continue;
                }
                int end = dir.getPath().indexOf("/Android/data/");
                if (end > 0) {
                    String root = dir.getPath().substring(0, end);
                    if (!paths.contains(root)) {
                        paths.add(root);
                    }
                }
            }
        }
        return paths;
    }
}
