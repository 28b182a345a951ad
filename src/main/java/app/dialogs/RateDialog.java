/*
 * Shows a centred, fixed-size rating prompt with three actions and logs which one was chosen. The
 * "love" button opens the app's store listing and turns off future prompts through RatePrompt. The
 * feedback button hands off to MainActivity, and close logs an outcome; every click then
 * dismisses. A dismissal with no click is logged as a close, and creating the view marks the
 * prompt as shown once, which switches RatePrompt to its repeat interval.
 */
package app.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;

import app.dialog.SizedDialogFragment2;
import promo.PromoAnalytics;
import app.util.DisplayUtils;

public class RateDialog extends SizedDialogFragment2 implements View.OnClickListener {
    private Button loveButton;
    private Button feedbackButton;
    private ImageView closeButton;
    private TextView messageView;

    /**
     * Reset in onCreateView and set by each button, so onDismiss can tell a button dismissal from
     * any other kind.
     */
    private boolean actionTaken;

    /**
     * Builds a market details URI from the package name. If no activity handles it, the exception
     * is printed and nothing else happens.
     */
    private void openMarketPage() {
        Context context = (getActivity());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String pname = MSDictApp.getAppContext(context).getPackageName();
        intent.setData(Uri.parse("market://details?id=" + pname));
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // The feedback path logs no outcome event; only close, love and button-less dismissal do.
        // The cast requires a MainActivity host.
        if (v == feedbackButton) {
            actionTaken = true;
            ((MainActivity) getActivity()).showFeedbackDialog();
        } else if (v == closeButton) {
            actionTaken = true;
            PromoAnalytics.logEventWithParam(getActivity(),
                    "Rate_dialogue_outcome",
                    "outcomes",
                    "Close dialogue 1");
        } else if (v == loveButton) {
            actionTaken = true;

            openMarketPage();

            RatePrompt.disableRatePrompts(getActivity());
            PromoAnalytics.logEventWithParam(getActivity(),
                    "Rate_dialogue_outcome",
                    "outcomes",
                    "I love it");
        }

        // Any click on this listener dismisses, whichever view it came from.
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        loveButton = (Button) v.findViewById(R.id.love);
        feedbackButton = (Button) v.findViewById(R.id.not_loved);
        closeButton = (ImageView) v.findViewById(R.id.close);
        messageView = (TextView) v.findViewById(R.id.message);

        if (MSDictApp.useLovedItRateMessage(getActivity())) {
            messageView.setText(getString(R.string.dialog_rate_loved_it_message));
        } else {
            messageView.setText(getString(R.string.dialog_rate_message));
        }

        // Cleared on every view creation, so a recreated dialog starts with no action recorded.
        actionTaken = false;
        loveButton.setOnClickListener(this);
        feedbackButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        // Marking happens when the view is created, not on dismissal, so even an ignored dialog
        // counts as shown.
        RatePrompt.markShownOnce(getActivity());
        // Clip the content to the outline of its background.
        v.setClipToOutline(true);
        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Logged before super.onDismiss, with the same label the close button uses.
        if (!actionTaken) {
            PromoAnalytics.logEventWithParam(getActivity(),
                    "Rate_dialogue_outcome",
                    "outcomes",
                    "Close dialogue 1");
        }
        super.onDismiss(dialog);
    }

    @Override
    protected int getGravity() {
        return Gravity.CENTER;
    }

    @Override
    protected int getMaxHeight() {
        return getFullHeight();
    }

    /**
     * Height is fixed at 370 dp, e.g. 1110 px at density 3. getMaxHeight returns the same value,
     * so maximum and full height match.
     */
    @Override
    protected int getFullHeight() {
        return (int) DisplayUtils.dpToPx(370);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.ttt_rate_dialog;
    }

    @Override
    protected int getMaxWidth() {
        return getFullWidth();
    }

    @Override
    protected int getFullWidth() {
        // Width is fixed at 340 dp, e.g. 1020 px at density 3, and getMaxWidth returns the same
        // value.
        return (int) DisplayUtils.dpToPx(340);
    }
}
