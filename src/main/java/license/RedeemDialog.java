package license;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.msdict.viewer.R;

import license.store.LicenseStore;

/**
 * Asks for a registration key. A key of the right form goes to the host, when it registers keys
 * itself (LicenseListener), or else to a LicenseRegistrar, which reports the licence server's
 * answer to the host. The dialog counts as successful once such a key was sent. A host that is a
 * RedeemListener is told when the dialog closes.
 */
public class RedeemDialog extends DialogFragment {
    private boolean successful;

    public boolean isSuccessful() {
        return successful;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText keyText = new EditText(getActivity());
        keyText.setInputType(InputType.TYPE_CLASS_NUMBER);
        keyText.setSingleLine(true);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.pref_redeem_code)
                .setView(keyText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        submit(keyText.getText().toString().trim());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void submit(String key) {
        if (!LicenseStore.isValidKey(key)) {
            return;
        }
        successful = true;
        Activity host = getActivity();
        if (host instanceof LicenseListener) {
            ((LicenseListener) host).onKeyEntered(key);
        } else {
            new LicenseRegistrar(host).register(key);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getActivity() instanceof RedeemListener) {
            ((RedeemListener) getActivity()).onRedeemResult(this);
        }
    }
}
