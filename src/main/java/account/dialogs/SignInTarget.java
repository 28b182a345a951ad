/*
 * Lists sign-in targets, each pairing a drawable that SignInDialog.applyTarget tints onto the logo
 * with a flag that decides whether the description view is shown.
 */
package account.dialogs;

import com.fenlerel.base.R;

public enum SignInTarget {
    DEVICES(R.drawable.tint_sign_in_icon),
    DRIVE(R.drawable.tint_drive_icon),
    FC_DEVICES(R.drawable.tint_saf_icon, true),
    FC_DRIVE(R.drawable.tint_connect_cloud_icon_vert, true),
    MD_DEVICES(R.drawable.ic_to_device_24_black, false),
    SUBSCRIPTION_KEY(R.drawable.tint_key_icon, true),
    WELCOME_PREMIUM(R.drawable.ic_settings_premium, false),
    BACK_UP_MEDIA(R.drawable.tint_saf_icon, true)
    ;

    private int iconRes;
    /**
     * Stays true for constants built with the one-argument constructor; the two-argument
     * constructor delegates first and then overwrites it.
     */
    private boolean enabled = true;

    public int getIconRes() {
        return iconRes;
    }

    public boolean isEnabled() {
        return enabled;
    }

    SignInTarget(int iconRes, boolean enabled) {
        this(iconRes);
        this.enabled = enabled;
    }

    SignInTarget(int iconRes) {
        this.iconRes = iconRes;
    }
}
