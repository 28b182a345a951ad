// Stand-in for the User Messaging Platform consent SDK (com.google.android.ump:user-messaging-platform, not served here):
// the consent form; only its dismissal listener is used.
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
