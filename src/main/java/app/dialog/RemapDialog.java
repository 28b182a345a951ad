/*
 * Non-cancelable dialog that offers a dictionary remap and then tracks the work. The remap button
 * hides itself and shows the progress bar. It then hands DictionaryManager.startDownload a
 * callback that counts finished items against the total read in onCreateView. The last call
 * dismisses the dialog, first showing a failure toast when DictionaryManager.hasSelectedItem still
 * returns true. Cancel shows an alert and dismisses at once.
 */
package app.dialog;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.dialogs.DictionaryManager;

import com.fenlerel.msdict.viewer.R;

public class RemapDialog extends DialogFragment implements View.OnClickListener, PersistentDialog {

    private ProgressBar progressBar;
    private TextView messageView;
    private Button cancelButton, remapButton;
    /**
     * totalCount comes from DictionaryManager.countAll when the view is built; doneCount counts
     * callback runs since then.
     */
    private int totalCount, doneCount;

    // OnClickListener implementation

    @Override
    public void onClick(View v) {
        if (v == cancelButton) {
            AlertDialog cancelDialog = new AlertDialog.Builder(getActivity()).create();
            cancelDialog.setMessage(getString(R.string.X0));
            cancelDialog.show();
            dismiss();
        } else if (v == remapButton) {
            remapButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            DictionaryManager.startDownload(getActivity(), new Runnable() {
                public void run() {
                    doneCount++;
                    // With totalCount 3, the first two runs show "Remaping 1 of 3" and "Remaping 2
                    // of 3", and the third dismisses the dialog.
                    if (doneCount == totalCount) {
                        if (DictionaryManager.hasSelectedItem(getContext())) {
                            Toast.makeText(getContext(), "Failed", Toast.LENGTH_LONG).show();
                        }
                        dismiss();
                    } else {
                        messageView.setText("Remaping " + doneCount + " of " + totalCount);
                    }
                }
            });
        }
    }

    // DialogFragment overrides

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside touches cannot close it; only cancel or the end of the work do.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() == null || getDialog().getWindow() == null) {
            dismiss();
            return null;
        }

        // Both counts are set with each new view, so a recreated view starts again from zero.
        totalCount = DictionaryManager.countAll(getActivity());
        doneCount = 0;

        getDialog().getWindow().getAttributes().windowAnimations = R.style.a;
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.K);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.w, null, false);
        progressBar = view.findViewById(R.id.A2);
        messageView = view.findViewById(R.id.J3);
        cancelButton = view.findViewById(R.id.u);
        remapButton = view.findViewById(R.id.D);

        cancelButton.setOnClickListener(this);
        remapButton.setOnClickListener(this);

        return view;
    }
}
