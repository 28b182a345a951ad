/*
 * Activity base that passes activity results and permission results to a PermissionHelper before
 * the normal handling. It also forwards permission requests, with their ToggleListener, to the
 * helper's queue.
 */
package app.ads2;

import android.content.Intent;

import app.context.PermissionRequester;
import app.context.PlainBaseActivity;

public abstract class PermissionAwareActivity extends PlainBaseActivity implements PermissionRequester {
    private final PermissionHelper permissionHelper = new PermissionHelper(this);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the helper reports the request code as its own, the result is consumed here and
        // super never sees it.
        if (permissionHelper.handleActivityResult(requestCode) == true) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Same rule for permission results: a true return from the helper stops the call before
        // super.
        if (permissionHelper.handlePermissionResult(requestCode, grantResults) == true) {
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        permissionHelper.resume();
        super.onResume();
    }

    @Override
    public void requestPermissions(ToggleListener toggleable, String... permissions) {
        permissionHelper.queue(toggleable, permissions);
    }
}
