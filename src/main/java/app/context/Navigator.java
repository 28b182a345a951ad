package app.context;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.fenlerel.base.R;

import app.util.Assert;

/**
 * Opens screens of this and other apps; a target that cannot be opened shows an error toast
 * instead of failing the caller.
 */
public abstract class Navigator {
    public static void open(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Assert.logDebug(e);
            BaseApplication.showToast(R.string.error_generic);
        }
    }

    /**
     * Lets the user choose the app that opens the intent, under the given title.
     */
    public static void open(Activity activity, Intent intent, int titleRes) {
        open(activity, Intent.createChooser(intent, activity.getString(titleRes)));
    }

    /**
     * Called when an activity failed to be created or destroyed. If it was the last one of its task
     * and is not going away anyway, the app's start screen is opened so the user stays in the app.
     */
    public static void recover(Activity activity) {
        if (!activity.isTaskRoot() || activity.isFinishing() || activity.isChangingConfigurations()) {
            return;
        }
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (launch != null && !activity.getComponentName().equals(launch.getComponent())) {
            open(activity, launch);
        }
    }
}
