/*
 * Offers a weekly, monthly or yearly subscription. The user picks a plan panel and then presses
 * one buy button. selectedPlan drives refreshPlanDetails, which shows exactly one of the three
 * detail panels. onCreateView binds the views, starts the background product query and shows the
 * yearly details at once. When products arrive, onProductsLoaded fills the prices on the UI
 * thread, resets the selection to yearly, and forwards the list to the host. The buy tap logs a
 * promo event and asks the host activity to purchase selectedPlan.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.lookup.PurchaseChecker;
import app.lookup.WordLookup;
import app.offer.BillingHub;
import app.offer.SkuType;
import billing.api.PurchaseInfo;
import billing.api.PurchaseListener;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.SubscriptionActivity;
import promo.PromoAnalytics;

import java.util.List;

public class SubscriptionPlansDialog
	extends SizedDialogFragment
	implements View.OnClickListener, PurchaseListener
{

	public static final String logTag = "m3.p";

	private PurchaseChecker storeManager;
	private WordLookup appSettings;

	/**
	 * Null until a panel is tapped or products load; refreshPlanDetails treats null as yearly, but
	 * a buy tap in that window passes null to purchase.
	 */
	private SkuType selectedPlan;

	private RelativeLayout yearlyPlanPanel;
	private RelativeLayout monthlyPlanPanel;
	private RelativeLayout weeklyPlanPanel;

	private TextView yearlyPriceLabel;
	private TextView yearlyPerMonthLabel;

	private RelativeLayout yearlyDetailPanel;
	private RelativeLayout monthlyDetailPanel;
	private RelativeLayout weeklyDetailPanel;

	private Button buyButton;
	private ImageView closeButton;

	private TextView monthlyPriceLabel;
	private TextView monthlyTotalLabel;
	private TextView weeklyPriceLabel;
	private TextView weeklyTotalLabel;

	/**
	 * From the "comes-from" argument, null when absent; used only for the analytics event on buy.
	 */
	private String comesFrom;

	@Nullable
	@Override
	public Context getBillingContext()
	{
		return getContext();
	}

	/**
	 * Each price is written to its label and then copied to its twin view, so both always show the
	 * same text. It must run after onCreateView has bound the views.
	 */
	private void updatePriceLabels()
	{
		String weekPrice = BillingHub.getPriceTextFor(getActivity(), SkuType.SubWeekly);
		String yearPrice = BillingHub.getPriceTextFor(getActivity(), SkuType.SubYearly);
		String monthPrice = BillingHub.getPriceTextFor(getActivity(), SkuType.SubMonthly);

		weeklyPriceLabel.setText(weekPrice);
		weeklyTotalLabel.setText(weeklyPriceLabel.getText());

		yearlyPriceLabel.setText(yearPrice);
		yearlyPerMonthLabel.setText(yearlyPriceLabel.getText());

		monthlyPriceLabel.setText(monthPrice);
		monthlyTotalLabel.setText(monthlyPriceLabel.getText());
	}

	// Queries the product list on a background thread; results arrive in onProductsLoaded.
	private void loadProducts()
	{
		// Worker thread for the product query; the callback arrives on this thread, not the UI
		// thread.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Gives the worker a Looper before calling into BillingHub, and skips the query if
				// the fragment is already detached.
				Looper.prepare();
				if (getActivity() != null)
					BillingHub.queryProducts(getActivity(), SubscriptionPlansDialog.this);
			}
		}).start();
	}

	/**
	 * Each of the three show methods makes exactly one detail panel VISIBLE and sets the other two
	 * to GONE.
	 */
	private void showWeeklyDetails()
	{
		weeklyDetailPanel.setVisibility(View.VISIBLE);
		monthlyDetailPanel.setVisibility(View.GONE);
		yearlyDetailPanel.setVisibility(View.GONE);
	}

	private void showMonthlyDetails()
	{
		weeklyDetailPanel.setVisibility(View.GONE);
		monthlyDetailPanel.setVisibility(View.VISIBLE);
		yearlyDetailPanel.setVisibility(View.GONE);
	}

	private void showYearlyDetails()
	{
		weeklyDetailPanel.setVisibility(View.GONE);
		monthlyDetailPanel.setVisibility(View.GONE);
		yearlyDetailPanel.setVisibility(View.VISIBLE);
	}

	private void refreshPlanDetails()
	{
		// Any value other than weekly or monthly, including null, falls through to the yearly
		// details. The default view before any selection is therefore yearly.
		if (selectedPlan == SkuType.SubWeekly)
			showWeeklyDetails();
		else if (selectedPlan == SkuType.SubMonthly)
			showMonthlyDetails();
		else
			showYearlyDetails();
	}

	@Override
	public void onClick(View v)
	{
		if (v == buyButton)
		{
			// The event is logged before the host is asked to purchase. A host that is not a
			// PurchaseListener causes an IllegalStateException.
			PromoAnalytics.logEvent(getActivity(), PurchaseSource.forOrigin(comesFrom));
			if(getActivity() instanceof PurchaseListener)
			{
				((SubscriptionActivity) getActivity()).purchase(selectedPlan);
			}
			else
			{
				throw new IllegalStateException("BuyFragment must be called from activity that implements BillingListener.");
			}
		}
		else if (v == closeButton)
		{
			dismiss();
		}
		else if (v == yearlyPlanPanel)
		{
			// Plan taps only change the selection and the visible detail panel; buying still needs
			// the buy button.
			selectedPlan = SkuType.SubYearly;
			refreshPlanDetails();
		}
		else if (v == monthlyPlanPanel)
		{
			selectedPlan = SkuType.SubMonthly;
			refreshPlanDetails();
		}
		else if (v == weeklyPlanPanel)
		{
			selectedPlan = SkuType.SubWeekly;
			refreshPlanDetails();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		// A null Bundle or a missing key leaves comesFrom null.
		if (args != null && args.containsKey("comes-from"))
			comesFrom = args.getString("comes-from");

		if (appSettings == null)
			appSettings = WordLookup.getInstance(getContext());

		if(storeManager == null)
			storeManager = PurchaseChecker.getInstance(getContext());
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Titleless, transparent, full-size window, so only the inflated layout shows.
		RelativeLayout dialogView = new RelativeLayout(getActivity());

		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
		);

		dialogView.setLayoutParams(layoutParams);

		Dialog result = new Dialog(getActivity());

		result.requestWindowFeature(Window.FEATURE_NO_TITLE);
		result.setContentView(dialogView);
		result.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		result.getWindow().setLayout(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
		);

		return result;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View result = super.onCreateView(inflater, container, savedInstanceState);

		final ScrollView scrollView = (ScrollView)result.findViewById(R.id.T2);
		// Posted so the scroll runs after layout, once getBottom has a real value.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.scrollTo(0, scrollView.getBottom());
			}
		});

		yearlyPlanPanel = (RelativeLayout)result.findViewById(R.id.N5);
		monthlyPlanPanel = (RelativeLayout)result.findViewById(R.id.b2);
		weeklyPlanPanel = (RelativeLayout)result.findViewById(R.id.K5);

		yearlyDetailPanel = (RelativeLayout)result.findViewById(R.id.O5);
		monthlyDetailPanel = (RelativeLayout)result.findViewById(R.id.c2);
		weeklyDetailPanel = (RelativeLayout)result.findViewById(R.id.L5);

		buyButton = (Button)result.findViewById(R.id.J);
		closeButton = (ImageView)result.findViewById(R.id.e0);
		yearlyPriceLabel = (TextView)result.findViewById(R.id.x2);
		yearlyPerMonthLabel = (TextView)result.findViewById(R.id.y2);
		monthlyPriceLabel = (TextView)result.findViewById(R.id.p2);
		monthlyTotalLabel = (TextView)result.findViewById(R.id.q2);
		weeklyPriceLabel = (TextView)result.findViewById(R.id.v2);
		weeklyTotalLabel = (TextView)result.findViewById(R.id.w2);

		yearlyPlanPanel.setOnClickListener(this);
		monthlyPlanPanel.setOnClickListener(this);
		weeklyPlanPanel.setOnClickListener(this);

		buyButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);

		// The query starts after every view is bound, because its callback writes into them.
		// refreshPlanDetails runs now, so yearly details show while prices are still loading.
		loadProducts();
		refreshPlanDetails();
		return result;
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.L;
	}

	@Override
	protected int getMaxWidthDp()
	{
		return 350;
	}

	@Override
	public void onPurchased(PurchaseInfo purchaseInfo) {

	}

	@Override
	public void onProductsLoaded(final List productList)
	{
		// Entered on the billing worker thread; UI work is posted to the UI thread, where isAdded
		// is checked again because the fragment may have been removed meanwhile.
		if(getActivity() != null && isAdded())
		{
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					if (isAdded()) {
						updatePriceLabels();
						// Every product load sets the selection back to yearly, overriding any
						// panel the user tapped earlier.
						selectedPlan = SkuType.SubYearly;
						refreshPlanDetails();
					}

					// The list is forwarded to a PurchaseListener host even when the fragment is
					// no longer added.
					if(getActivity() instanceof PurchaseListener)
						((PurchaseListener)getActivity()).onProductsLoaded(productList);
				}
			});
		}
	}
}
