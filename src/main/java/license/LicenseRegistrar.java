package license;

import android.app.Activity;
import android.widget.Toast;

import com.fenlerel.msdict.viewer.R;

import license.store.LicenseStore;
import license.store.SyncCallback;

/**
 * Registers a key the user entered: LicenseStore sends it to the licence server and keeps it only
 * if the server accepts it. A refusal is shown to the user; the answer goes to the activity, as
 * LicenseListener or else as KeyCheckListener.
 */
public class LicenseRegistrar {
    private final Activity activity;

    public LicenseRegistrar(Activity activity) {
        this.activity = activity;
    }

    /**
     * Before a dictionary is loaded there is no LicenseStore yet; the key then counts as refused.
     */
    public void register(String key) {
        LicenseStore store = LicenseStore.getInstance();
        if (store == null) {
            report(false);
            return;
        }
        store.register(key, new SyncCallback() {
            @Override
            public void onResult(boolean valid) {
                report(valid);
            }
        });
    }

    private void report(boolean valid) {
        if (activity.isFinishing()) {
            return;
        }
        if (!valid) {
            Toast.makeText(activity, R.string.redeem_refused, Toast.LENGTH_LONG).show();
        }
        if (activity instanceof LicenseListener) {
            ((LicenseListener) activity).onPredefinedKeyChecked(valid);
        } else if (activity instanceof KeyCheckListener) {
            ((KeyCheckListener) activity).onKeyChecked(valid);
        }
    }
}
