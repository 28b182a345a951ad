/*
 * Lets code hand permission requests to an Activity that implements PermissionRequester, and opens
 * the settings screen for all-files access with a fallback to the app details screen. request()
 * checks and casts the activity, then forwards the listener and permissions.
 * openAllFilesAccessSettings() returns true whenever some settings screen was launched.
 */
package app.context

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import app.ads2.AdsState
import app.ads2.ToggleListener
import app.util.Assert
import app.util.DeviceUtils
import com.fenlerel.base.R

interface PermissionRequester {
    fun requestPermissions(listener: ToggleListener?, vararg permissions: String?)

    companion object Helper {
        fun openAllFilesAccessSettings(act: Activity): Boolean {
            // Returns false without trying below API 30 or when DeviceUtils.useStorageManager is
            // false; otherwise the result arrives in onActivityResult with request code 23654.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || !DeviceUtils.useStorageManager) return false
            try {
                val app = BaseApplication.instance
                val allFilesAcc = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                allFilesAcc.data = Uri.parse("package:" + app.packageName)
                act.startActivityForResult(allFilesAcc, 23654)
                return true
            } catch (e: ActivityNotFoundException) {
                // The first failure is reported through Assert.checkNonFatalThrowable except on
                // Build.DEVICE "a3core" and on TV devices; in every case the fallback is tried
                // next.
                if (Build.DEVICE != "a3core" && !DeviceUtils.isTv()) Assert.checkNonFatalThrowable(e)
                try {
                    // fall back to the application details screen
                    val app = BaseApplication.instance
                    val appSet = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    appSet.data = Uri.parse("package:" + app.packageName)
                    // AdsState is set to true before this plain startActivity, which, unlike the
                    // first attempt, gives no result callback.
                    AdsState.instance.set(true)
                    act.startActivity(appSet)
                    return true
                } catch (e2: ActivityNotFoundException) {
                    BaseApplication.showToast(R.string.all_files_access_not_found)
                    Assert.checkNonFatalThrowable(e2)
                }
            }
            return false
        }

        @JvmStatic
        fun request(activity: Activity?, listener: ToggleListener?, vararg permissions: String?) {
            // Does nothing for a null activity or for one that is not a PermissionRequester; the
            // Boolean from Assert.check decides whether to return.
            if (activity == null || !Assert.check(activity is PermissionRequester)) return
            (activity as PermissionRequester).requestPermissions(listener, *permissions)
        }
    }
}
