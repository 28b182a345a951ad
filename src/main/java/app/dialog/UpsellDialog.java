package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.flavor.FeatureFlags;
import com.fenlerel.msdict.viewer.R;

/**
 * Announces the free trial and hands over to the plan choice: its button closes the dialog and
 * tells the host through UpsellCallback, which then shows the plans. Nothing is bought here. Uses
 * the one-offer layout of YearlySubscriptionDialog.
 */
public class UpsellDialog
	extends SizedDialogFragment
	implements View.OnClickListener
{

	public static final String TAG = "UpsellDialog";

	private UpsellCallback callback;
	private Button planButton;
	private ImageView closeButton;

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		if (! (getActivity() instanceof UpsellCallback) )
			throw new IllegalStateException("The activity that shows this dialog must implement UpsellCallback");

		callback = (UpsellCallback) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View result = super.onCreateView(inflater, container, savedInstanceState);

		planButton = (Button)result.findViewById(R.id.N5);
		closeButton = (ImageView)result.findViewById(R.id.e0);
		TextView trialText = (TextView)result.findViewById(R.id.m3);

		trialText.setText(getString(R.string.F1, FeatureFlags.getTrialDays(getActivity())));
		planButton.setText(R.string.start_trial);

		planButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		return result;
	}

	@Override
	public void onClick(View v)
	{
		if (v == planButton)
		{
			// Closed first, so the plans dialog is not shown on top of this one.
			dismiss();
			callback.onPlanSelected();
		}
		else if (v == closeButton)
		{
			dismiss();
		}
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.O;
	}

	@Override
	protected int getMaxWidthDp()
	{
		return 350;
	}

	public interface UpsellCallback
	{
		void onPlanSelected();
	}
}
