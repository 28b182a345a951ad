/*
 * Shows the follow-up rate dialog with feedback, later and close controls, centered and sized from
 * 370 by 340 dp. Each control logs its outcome through PromoAnalytics, sets actionTaken, then
 * dismisses. onDismiss logs a close outcome only when no control was used, so a control press is
 * not logged twice.
 */
package app.dialogs;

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

import com.fenlerel.msdict.viewer.R;

import app.util.DisplayUtils;
import app.dialog.SizedDialogFragment2;
import promo.PromoAnalytics;

/**
 * Rate dialog fragment
 */
public class RateDialogFragment extends SizedDialogFragment2 implements View.OnClickListener
{
    private Button feedbackButton;
    private Button laterButton;
    private ImageView closeImage;
    /**
     * Set by any control before dismiss, so onDismiss can tell a control press from a dismissal
     * without one.
     */
    private boolean actionTaken;

    private void openSupportPage()
    {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse("https://support.example/help-center/support/?prod=dictionaries&platform=android&cat=0"));
        // A start failure, e.g. no app to view the page, is printed, and the dialog still closes.
        try
        {
            startActivity(browserIntent);
        }
        catch(Exception error)
        {
            error.printStackTrace();
        }
    }

    @Override
    public void onClick(View view)
    {
        if(view == feedbackButton)
        {
            actionTaken = true;
            openSupportPage();
            // Only the feedback button stops future rate prompts; later and close don't.
            RatePrompt.disableRatePrompts(getActivity());
            PromoAnalytics.logEventWithParam(getActivity(), "Rate_dialogue_outcome", "outcomes", "\"Could be better\" and \"Send feedback\"");
        }
        else if(view == closeImage)
        {
            actionTaken = true;
            PromoAnalytics.logEventWithParam(getActivity(), "Rate_dialogue_outcome", "outcomes", "\"Could be better\" and close dialogue 2");
        }
        else if(view == laterButton)
        {
            actionTaken = true;
            PromoAnalytics.logEventWithParam(getActivity(), "Rate_dialogue_outcome", "outcomes", "\"Could be better\" and \"Later\"");
        }
        // Dismisses after every click, whichever view was clicked.
        dismiss();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The base class inflates getLayoutResId(). R.layout.C must contain r0, r1 and e0, or the
        // listener calls below throw.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        feedbackButton = (Button) view.findViewById(R.id.r0);
        laterButton = (Button) view.findViewById(R.id.r1);
        closeImage = (ImageView) view.findViewById(R.id.e0);

        feedbackButton.setOnClickListener(this);
        laterButton.setOnClickListener(this);
        closeImage.setOnClickListener(this);

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        if(!actionTaken)
        {
            // Logs the same outcome text as the close image.
            PromoAnalytics.logEventWithParam(getActivity(), "Rate_dialogue_outcome", "outcomes", "\"Could be better\" and close dialogue 2");
        }
        super.onDismiss(dialog);
    }

    @Override
    protected int getGravity()
    {
        return Gravity.CENTER;
    }

    @Override
    protected int getMaxWidth()
    {
        // Max and full sizes are the same in both dimensions.
        return getFullWidth();
    }

    @Override
    protected int getFullWidth()
    {
        return (int)DisplayUtils.dpToPx(370.0F);
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.C;
    }

    @Override
    protected int getMaxHeight()
    {
        return getFullHeight();
    }

    @Override
    protected int getFullHeight()
    {
        return (int)DisplayUtils.dpToPx(340.0F);
    }
}
