/*
 * Folder-based cache that forwards every error to its listener and deletes its folder when the
 * error points to damaged data. selectPath chooses a folder on external storage or in the app's
 * cache dir, and setPath stores the path and creates the folder.
 */
package app.cache;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import app.resource.ResourceTask;
import app.codec.CorruptDataException;
import util.files.FileUtils;

import java.io.File;

public class DiskCache extends BaseCache {
    ErrorListener listener;
    String path = null;
    String tempPath = null;
    CacheStats stats = new CacheStats();
    Handler handler = new Handler();

    public interface ErrorListener {
        void onError(Throwable th);
    }

    public DiskCache(ErrorCallback ecb, ErrorListener errorListener) {
        super(ecb);
        this.listener = errorListener;
    }

    // Deletes the cache folder when the error points to damaged data.
    @Override
    protected void onError(Throwable t) {
        this.listener.onError(t);
        boolean isResourceTask = t instanceof ResourceTask;
        // A RecordException counts unless its message contains the zero-count text; for example
        // "Record has count of 0" is only logged below and does not by itself delete the folder.
        boolean isCursorException = (t instanceof RecordException) && (t.getMessage() == null || !t.getMessage().contains("Record has count of 0"));
        if ((t instanceof RecordException) && !isCursorException) {
            Log.w("MSTranslator", " " + t.getMessage());
        }
        // Only exact message matches count; a RuntimeException whose message reads "misplaced
        // data!" would not.
        boolean isCorruptedData = (t instanceof RuntimeException) && ("misplaced data".equals(t.getMessage()) || "Unexpected".equals(t.getMessage()));
        boolean isInvalidData = t instanceof CorruptDataException;
        if (isResourceTask || isCursorException || isCorruptedData || isInvalidData) {
            try {
                FileUtils.deleteSafely(this.path);
            } catch (Exception e) {
                // Deletion failures are printed, not sent to the listener.
                e.printStackTrace();
            }
        }
    }

    public String getPath() {
        return this.path;
    }

    // 0 looks for a folder on external storage, 1 uses the app's cache dir.
    public void selectPath(Context context, int flag) {
        switch (flag) {
            case 0:
                File path = new File(Environment.getExternalStorageDirectory() + "/Example Soft/" + context.getPackageName());
                if (!path.exists()) {
                    path = new File(Environment.getExternalStorageDirectory() + "/.Example Soft/" + context.getPackageName());
                }
                // If neither named folder exists, falls back to the external files dir's cache
                // subfolder, then to the current path; if both are unavailable, the hidden folder
                // is kept and created by setPath.
                if (!path.exists()) {
                    File extPath = context.getExternalFilesDir(null);
                    if (extPath != null) {
                        path = new File(extPath, "cache");
                    } else if (getPath() != null) {
                        path = new File(getPath());
                    }
                }
                setPath(path.getPath());
                return;
            case 1:
                setPath(context.getCacheDir().getAbsolutePath());
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    public void setPath(String path) {
        this.path = path;
        // The result of mkdirs is ignored; a null path makes the File constructor throw
        // NullPointerException.
        new File(getPath()).mkdirs();
    }
}
