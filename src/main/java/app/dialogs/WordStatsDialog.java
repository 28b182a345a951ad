/*
 * Shows answer counts in an alert dialog and finishes the host activity when it is dismissed.
 * newInstance packs an optional title and three counts into the arguments. onCreateDialog builds
 * the dialog with a fixed title and layout. onStart, once the dialog is shown and its views exist,
 * overrides the title and fills four text rows.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.R;

public class WordStatsDialog extends DialogFragment {

  public static WordStatsDialog newInstance(String intro, int questions, int correct,
                                            int incorrect) {
    WordStatsDialog b = new WordStatsDialog();
    Bundle args = new Bundle();
    args.putString("TITLE", intro);
    args.putInt("QUESTIONS", questions);
    args.putInt("CORRECT", correct);
    args.putInt("INCORRECT", incorrect);
    b.setArguments(args);

    return b;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Context dialogContext = MSDictApp.asContext(getActivity());
    AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext)
        .setTitle(R.string.X1)
        .setView(View.inflate(dialogContext, R.layout.r0, null))
        .setPositiveButton(android.R.string.ok, null);
    return builder.create();
  }

  @Override
  public void onStart() {
    super.onStart();

    Bundle b = getArguments();
    AlertDialog d = (AlertDialog) getDialog();

    // A null title keeps the default set in onCreateDialog.
    if (b.getString("TITLE") != null) {
      d.setTitle(b.getString("TITLE"));
    }

    int questions = b.getInt("QUESTIONS");
    int correct = b.getInt("CORRECT");
    int incorrect = b.getInt("INCORRECT");
    // Questions answered neither way, e.g. 10 - 6 - 3 gives 1.
    int remaining = questions - correct - incorrect;
    // The zero check avoids a float division that would give NaN; 6 correct out of 8 gives 75.0.
    float percentage = (questions > 0) ? correct * 100.0f / questions : 0;

    TextView results = (TextView) d.findViewById(R.id.d);
    String text = getActivity().getResources().getString(R.string.o0);
    results.setText(String.format(text, correct, questions));

    results = (TextView) d.findViewById(R.id.e);
    text = getActivity().getResources().getString(R.string.p0);
    results.setText(String.format(text, incorrect, questions));

    results = (TextView) d.findViewById(R.id.g);
    text = getActivity().getResources().getString(R.string.r0);
    results.setText(String.format(text, remaining, questions));

    results = (TextView) d.findViewById(R.id.f);
    text = getActivity().getResources().getString(R.string.q0);
    results.setText(String.format(text, percentage));

    // Any dismissal, including the OK button, which has no listener of its own, also finishes the
    // host activity.
    DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        getActivity().finish();
      }

    };

    getDialog().setOnDismissListener(listener);
  }

}
