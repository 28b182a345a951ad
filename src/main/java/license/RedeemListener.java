package license;

import android.app.Activity;

/**
 * Host of a RedeemDialog; told when the dialog closes.
 */
public interface RedeemListener {
    Activity getActivity();

    void onRedeemResult(RedeemDialog dialog);
}
