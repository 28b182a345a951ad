/*
 * Shows a yearly-or-monthly subscription picker and lets the host activity carry out the purchase.
 * onCreate reads the optional "comes-from" argument, and onCreateView binds every view and starts
 * a background product query. When BillingHub reports back through onProductsLoaded, the UI thread
 * fills the price texts and selects the yearly panel. Tapping a panel records selectedPlan and
 * shows only that plan's detail panel. The buy button logs a promo event and hands selectedPlan to
 * the host activity.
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
import app.flavor.FeatureFlags;
import app.offer.BillingHub;
import app.offer.SkuType;
import billing.api.PurchaseInfo;
import billing.api.PurchaseListener;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.SubscriptionActivity;
import promo.PromoAnalytics;

import java.util.List;

public class PlanSelectionDialog
	extends SizedDialogFragment
	implements View.OnClickListener, PurchaseListener
{

	public static final String logTag = "m3.r";

	/**
	 * Both lookups are fetched in onCreate only while still null, so a second onCreate on the same
	 * instance keeps the existing references.
	 */
	private PurchaseChecker storeManager;
	private WordLookup appSettings;

	private RelativeLayout yearlyPanel;
	private RelativeLayout yearlyDetailPanel;

	private RelativeLayout monthlyPanel;
	private RelativeLayout monthlyDetailPanel;

	private Button buyButton;
	private ImageView closeButton;

	private TextView trialDaysLabel;
	private TextView yearlyPriceLabel;
	private TextView yearlyPerMonthLabel;
	private TextView monthlyPriceLabel;

	private TextView yearlyPriceAmount;
	private TextView trialDaysAmount;
	private TextView monthlyPriceAmount;

	private TextView monthlyPriceDetail;
	private TextView monthlyPriceDetail2;
	private TextView yearlyPriceDetail;

	/**
	 * Stays null until a panel is tapped or the products arrive, since onProductsLoaded clicks the
	 * yearly panel; a buy tap before then passes null to purchase.
	 */
	private SkuType selectedPlan;

	/**
	 * Set from the "comes-from" argument, and null when that key is absent; it feeds
	 * PurchaseSource.forOrigin for the analytics event logged on buy.
	 */
	private String comesFrom;

	/**
	 * Returns the fragment's current context, which is null once the fragment is detached.
	 */
	@Nullable
	@Override
	public Context getBillingContext()
	{
		return getContext();
	}

	/**
	 * Must run on the UI thread after onCreateView has bound the views, which onProductsLoaded
	 * guarantees. It reads the price strings from BillingHub, formats them into the four label
	 * views, then copies label text into the amount and detail views so the duplicates always
	 * match.
	 */
	private void updateLabels()
	{
		String priceYear = BillingHub.getPriceTextFor(getActivity(),  SkuType.SubYearly);
		String priceMonth = BillingHub.getPriceTextFor(getActivity(),  SkuType.SubMonthly);

		// The yearly text for y1 comes from the yearly SKU through getPriceText, while the monthly
		// label formats priceMonth with the same y1 string.
		String priceMonthPerYear = BillingHub.getPriceText(
				SkuType.skuFor(getActivity(), SkuType.SubYearly)
		);

		trialDaysLabel.setText(
			getString(R.string.F1, FeatureFlags.getTrialDays(getActivity()))
		);

		yearlyPriceLabel.setText(
			getString(R.string.B1, priceYear)
		);

		yearlyPerMonthLabel.setText(
			getString(R.string.y1, priceMonthPerYear)
		);

		monthlyPriceLabel.setText(
			getString(R.string.y1, priceMonth)
		);

		// These copies read text set just above, so the order matters: labels first, then amounts.
		// monthlyPriceDetail2 copies monthlyPriceAmount, so it must stay after that line.
		monthlyPriceAmount.setText(
			monthlyPriceLabel.getText()
		);

		trialDaysAmount.setText(
			trialDaysLabel.getText()
		);

		yearlyPriceAmount.setText(
			yearlyPriceLabel.getText()
		);

		yearlyPriceDetail.setText(
			yearlyPerMonthLabel.getText()
		);

		monthlyPriceDetail.setText(
			monthlyPriceLabel.getText()
		);

		monthlyPriceDetail2.setText(
			monthlyPriceAmount.getText()
		);
	}

	// Queries the product list on a background thread; results arrive in onProductsLoaded.
	private void loadProducts()
	{
		// The query runs off the main thread; results come back on this worker and are moved to
		// the UI thread in onProductsLoaded.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Attaches a Looper to the worker thread before calling into BillingHub. The
				// activity check skips the query when the fragment was detached before the thread
				// started.
				Looper.prepare();
				if (getActivity() != null)
					BillingHub.queryProducts(getActivity(), PlanSelectionDialog.this);
			}
		}).start();
	}

	@Override
	public void onClick(View v)
	{
		// The two panels are exclusive: showing one detail panel always hides the other, and the
		// tapped plan becomes the one bought.
		if (v == yearlyPanel)
		{
			yearlyDetailPanel.setVisibility(View.VISIBLE);
			monthlyDetailPanel.setVisibility(View.GONE);

			selectedPlan = SkuType.SubYearly;
		}
		else if (v == monthlyPanel)
		{
			yearlyDetailPanel.setVisibility(View.GONE);
			monthlyDetailPanel.setVisibility(View.VISIBLE);

			selectedPlan = SkuType.SubMonthly;
		}
		else if (v == buyButton)
		{
			// The event is logged before the purchase request. If the host is not a
			// PurchaseListener, an IllegalStateException is thrown.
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
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A missing arguments Bundle or key leaves comesFrom null.
		Bundle args = getArguments();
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
		// Builds a titleless dialog whose window is transparent and stretched to MATCH_PARENT in
		// both directions, so only the layout's own drawing is visible.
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

		// Posting the scroll delays it until after layout, when getBottom returns a real position
		// rather than zero.
		final ScrollView scrollView = (ScrollView)result.findViewById(R.id.T2);
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.scrollTo(0, scrollView.getBottom());
			}
		});

		buyButton = (Button)result.findViewById(R.id.l);
		yearlyPanel = (RelativeLayout)result.findViewById(R.id.N5);
		yearlyDetailPanel = (RelativeLayout)result.findViewById(R.id.O5);
		monthlyPanel = (RelativeLayout)result.findViewById(R.id.b2);
		monthlyDetailPanel = (RelativeLayout)result.findViewById(R.id.c2);
		closeButton = (ImageView)result.findViewById(R.id.e0);

		trialDaysLabel = (TextView)result.findViewById(R.id.l0);
		yearlyPriceLabel = (TextView)result.findViewById(R.id.x2);
		monthlyPriceLabel = (TextView)result.findViewById(R.id.p2);
		yearlyPerMonthLabel = (TextView)result.findViewById(R.id.t2);

		monthlyPriceAmount = (TextView)result.findViewById(R.id.r2);
		trialDaysAmount = (TextView)result.findViewById(R.id.m0);
		yearlyPriceAmount = (TextView)result.findViewById(R.id.y2);

		monthlyPriceDetail = (TextView)result.findViewById(R.id.q2);
		yearlyPriceDetail = (TextView)result.findViewById(R.id.u2);
		monthlyPriceDetail2 = (TextView)result.findViewById(R.id.s2);

		buyButton.setOnClickListener(this);
		yearlyPanel.setOnClickListener(this);
		monthlyPanel.setOnClickListener(this);
		closeButton.setOnClickListener(this);

		// The query starts only after every view is bound, because the callback's updateLabels and
		// callOnClick touch those fields.
		loadProducts();
		return result;
	}

	@Override
	protected int getLayoutId()
	{
		// The layout resource and the 350 dp width cap are supplied to SizedDialogFragment through
		// these two overrides.
		return R.layout.N;
	}

	@Override
	protected int getMaxWidthDp()
	{
		return 350;
	}

	/**
	 * Purchase results are not handled here; the purchase itself is delegated to the host
	 * activity.
	 */
	@Override
	public void onPurchased(PurchaseInfo purchaseInfo) {

	}

	@Override
	public void onProductsLoaded(final List productList)
	{
		// Called on the billing worker thread. Work hops to the UI thread, and isAdded is checked
		// again inside because the fragment can be removed between posting and running.
		if(getActivity() != null && isAdded())
		{
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					if (isAdded()) {
						updateLabels();
						// Selects yearly through the same onClick path a tap uses, so the detail
						// panels and selectedPlan stay in step.
						yearlyPanel.callOnClick();
					}

					// The product list is forwarded to a PurchaseListener host even when the
					// fragment is no longer added.
					if(getActivity() instanceof PurchaseListener)
						((PurchaseListener)getActivity()).onProductsLoaded(productList);
				}
			});
		}
	}
}
