// Stand-in for the device part that Google Play services' GoogleApiAvailability checks: the services
// are taken as available. play-services-base is served (18.9.0 links and loads here), but its check
// looks on the device for the Play Store and the Play services app (com.android.vending,
// com.google.android.gms), signed by Google. Robolectric's device has neither and cannot hold a
// Google-signed package, so the real check answers SERVICE_INVALID (9; "requires the Google Play
// Store, but it is missing") and the OCR job would stop at its error dialog. ConnectionResult comes
// from the served play-services-basement.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * A plain dialog naming the error code; null for SUCCESS, which needs no dialog.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
