package license;

/**
 * Host that registers keys itself: RedeemDialog hands it the entered key, and LicenseRegistrar
 * reports the licence server's answer.
 */
public interface LicenseListener {
    void onKeyEntered(String key);

    void onPredefinedKeyChecked(boolean isValid);
}
