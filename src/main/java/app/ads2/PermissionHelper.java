/*
 * Serializes permission requests through a FIFO queue with at most one request pending. queue adds
 * a request and calls next, which answers requests that are already granted at once. For the first
 * request that is not, next starts the system dialog or the settings screen. Answers come back
 * through handlePermissionResult, handleActivityResult or resume, and each of these ends the
 * pending request through finish. finish notifies the request's listener and calls next again.
 */
package app.ads2;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import app.context.BaseApplication;
import app.context.PermissionRequester;
import app.util.DeviceUtils;

/**
 * Permission requests of a PermissionAwareActivity, asked one at a time; each listener hears
 * whether all of its permissions are granted. In all-files-access mode (DeviceUtils.useStorageManager,
 * API 30 and later) storage is granted in the system settings instead: the request is checked again
 * when that screen returns its result, or on resume when the app details screen was opened instead
 * (AdsState).
 */
class PermissionHelper {
    /**
     * handlePermissionResult ignores any other request code, so a result from another flow is not
     * taken for this one.
     */
    private static final int REQUEST_PERMISSIONS = 23653;
    // The request code PermissionRequester.openAllFilesAccessSettings starts the settings with
    private static final int REQUEST_ALL_FILES_ACCESS = 23654;

    private final PermissionAwareActivity activity;
    private final ArrayDeque<Request> queue = new ArrayDeque<>();
    /**
     * While this is set, next starts nothing new. The three result handlers do nothing while it is
     * null.
     */
    private Request pending;

    private static class Request {
        final ToggleListener listener;
        final String[] permissions;

        Request(ToggleListener listener, String[] permissions) {
            this.listener = listener;
            this.permissions = permissions;
        }
    }

    PermissionHelper(PermissionAwareActivity activity) {
        this.activity = activity;
    }

    void queue(ToggleListener listener, String[] permissions) {
        queue.add(new Request(listener, permissions));
        next();
    }

    boolean handlePermissionResult(int requestCode, int[] grantResults) {
        if (requestCode != REQUEST_PERMISSIONS || pending == null) {
            return false;
        }
        // An empty result array counts as refused. Otherwise every entry must be granted: for
        // example, {GRANTED, DENIED} gives false.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        finish(granted);
        return true;
    }

    boolean handleActivityResult(int requestCode) {
        if (requestCode != REQUEST_ALL_FILES_ACCESS || pending == null) {
            return false;
        }
        // The settings screen returns no grant results, so the permissions are checked again
        // through getMissing.
        finish(getMissing(pending.permissions).isEmpty());
        return true;
    }

    void resume() {
        if (AdsState.instance.flag && pending != null) {
            // The flag is cleared before finishing, so a later resume cannot also end the request
            // that next starts.
            AdsState.instance.set(false);
            finish(getMissing(pending.permissions).isEmpty());
        }
    }

    private void next() {
        // A loop, because granted requests are answered without ever becoming pending. One call
        // can answer several queued requests and then stop at the first one that needs the user.
        while (pending == null && !queue.isEmpty()) {
            Request request = queue.poll();
            List<String> missing = getMissing(request.permissions);
            if (missing.isEmpty()) {
                notify(request, true);
            } else {
                pending = request;
                // In all-files-access mode, a missing storage permission sends the whole request
                // to the settings screen. The request's other missing permissions are not asked
                // for here.
                if (!usesAllFilesAccess() || !(missing.contains(Manifest.permission.READ_EXTERNAL_STORAGE)
                        || missing.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                    ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
                } else if (!PermissionRequester.Helper.openAllFilesAccessSettings(activity)) {
                    finish(false);
                }
            }
        }
    }

    private void finish(boolean granted) {
        // pending is cleared before the listener runs. A listener that queues a new request
        // therefore has it started at once, and the next() below then finds it pending and stops.
        Request request = pending;
        pending = null;
        notify(request, granted);
        next();
    }

    private static void notify(Request request, boolean granted) {
        if (request.listener != null) {
            request.listener.onChanged(granted);
        }
    }

    private static boolean usesAllFilesAccess() {
        return DeviceUtils.useStorageManager && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    private List<String> getMissing(String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            boolean storage = Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)
                    || Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission);
            // In all-files-access mode, storage permissions are judged by hasAllFilesAccess rather
            // than the runtime check. For example, WRITE_EXTERNAL_STORAGE is not missing once
            // all-files access is granted.
            boolean granted = storage && usesAllFilesAccess()
                    ? BaseApplication.hasAllFilesAccess()
                    : ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
            if (!granted) {
                missing.add(permission);
            }
        }
        return missing;
    }
}
