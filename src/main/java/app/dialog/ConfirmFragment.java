/*
 * Builds a two-button alert dialog whose delete button reports back to the fragment that was set
 * as its target. The cancel button has no listener, so it only closes the dialog.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.fenlerel.msdict.viewer.R;

/**
 * Asks to confirm a deletion. Only the delete button answers: the target fragment gets
 * onActivityResult(its request code, Activity.RESULT_FIRST_USER (1), null); cancelling answers
 * nothing.
 */
public class ConfirmFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.confirm)
                .setPositiveButton(R.string.menu_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Fragment target = getTargetFragment();
                        // With no target fragment set, a tap on delete only closes the dialog and
                        // reports nothing.
                        if (target != null) {
                            target.onActivityResult(getTargetRequestCode(), Activity.RESULT_FIRST_USER, null);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
