// Stand-in for the licence server that checks registration keys, which this build does not have.
// It knows no keys, so every check is answered with REFUSED: no key can be registered, and a key
// checked again is dropped. It only logs what it was asked.
package license.server;

import android.util.Log;

public final class LicenseServer {
    // Any result other than 0 refuses the key
    public static final int REFUSED = 1;

    public static int check(String key, String storedId, String currentId, int primaryCode,
                            int secondaryCode, boolean resync) {
        Log.i("LicenseServer", "key check for device " + currentId + " (codes " + primaryCode + "/"
                + secondaryCode + (resync ? ", resync" : "") + "): refused");
        return REFUSED;
    }
}
