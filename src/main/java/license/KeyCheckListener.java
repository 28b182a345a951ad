package license;

/**
 * Told the licence server's answer on a key the user entered (see LicenseRegistrar).
 */
public interface KeyCheckListener {
    void onKeyChecked(boolean validKey);
}
