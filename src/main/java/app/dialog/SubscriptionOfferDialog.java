/*
 * Offers the subscription as two direct-purchase buttons, yearly and monthly, and keeps no
 * selection state. onCreate reads the optional "comes-from" origin. onCreateView binds the views,
 * shows an HTML legal notice when MSDictApp requires one, and starts a background product query.
 * When the products arrive, onProductsLoaded fills the yearly price text and the monthly button
 * caption on the UI thread, then forwards the list to the host activity.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.text.method.LinkMovementMethod;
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
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.SubscriptionActivity;
import promo.PromoAnalytics;

import java.util.List;

public class SubscriptionOfferDialog
	extends SizedDialogFragment
	implements View.OnClickListener, PurchaseListener
{

	public static final String logTag = "m3.q";

	private PurchaseChecker storeManager;
	private WordLookup appSettings;

	private Button yearlyButton;
	private Button monthlyButton;
	private ImageView closeButton;
	private TextView priceText;

	/**
	 * Taken from the "comes-from" argument, null when absent, and passed to
	 * PurchaseSource.forOrigin for the analytics event.
	 */
	private String comesFrom;

	@Nullable
	@Override
	public Context getBillingContext()
	{
		return getContext();
	}

	/**
	 * Runs on the UI thread once products are loaded and the views are bound.
	 */
	private void updatePriceLabels()
	{
		// The yearly price is padded with one space on each side; for a price text P, the view
		// shows " P ".
		String priceYear = " " + BillingHub.getPriceTextFor(getActivity(), SkuType.SubYearly) + " ";
		String priceMonth = BillingHub.getPriceTextFor(getActivity(), SkuType.SubMonthly);

		priceText.setText(priceYear);

		// The monthly price is formatted into the T1 string to become the button caption.
		monthlyButton.setText(String.format(getString(R.string.T1), priceMonth));
	}

	// Queries the product list on a background thread; results arrive in onProductsLoaded.
	private void loadProducts()
	{
		// Off-main-thread product query. Its result reaches onProductsLoaded on this worker
		// thread.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// A Looper is attached to the worker before BillingHub is called, and the query is
				// skipped if the fragment was already detached.
				Looper.prepare();
				if (getActivity() != null)
					BillingHub.queryProducts(getActivity(), SubscriptionOfferDialog.this);
			}
		}).start();
	}

	@Override
	public void onClick(View v)
	{
		// Each button logs the same origin-based event, then asks the host for its fixed plan. A
		// host that is not a PurchaseListener causes an IllegalStateException.
		if (v == monthlyButton)
		{
			PromoAnalytics.logEvent(getActivity(), PurchaseSource.forOrigin(comesFrom));
			if(getActivity() instanceof PurchaseListener)
			{
				((SubscriptionActivity) getActivity()).purchase(SkuType.SubMonthly);
			}
			else
			{
				throw new IllegalStateException("BuyFragment must be called from activity that implements BillingListener.");
			}
		}
		else if (v == yearlyButton)
		{
			PromoAnalytics.logEvent(getActivity(), PurchaseSource.forOrigin(comesFrom));
			if(getActivity() instanceof PurchaseListener)
			{
				((SubscriptionActivity) getActivity()).purchase(SkuType.SubYearly);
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
		// Titleless, transparent, full-size window; the fragment's layout supplies all visible
		// drawing.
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
		// Posted so the scroll happens after layout, when getBottom is meaningful.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.scrollTo(0, scrollView.getBottom());
			}
		});

		yearlyButton = (Button)result.findViewById(R.id.N5);
		monthlyButton = (Button)result.findViewById(R.id.b2);
		closeButton = (ImageView)result.findViewById(R.id.e0);
		priceText = (TextView)result.findViewById(R.id.m3);
		TextView legal = (TextView)result.findViewById(R.id.j);
		yearlyButton.setOnClickListener(this);
		monthlyButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);

		// The link movement method makes links in the HTML text respond to taps. The text and
		// visibility are changed only when the notice is required; otherwise the layout's own
		// visibility stands.
		legal.setMovementMethod(LinkMovementMethod.getInstance());
		if(MSDictApp.isLegalNoticeRequired(requireContext())){
			legal.setText(Html.fromHtml(getString(R.string.k)));
			legal.setVisibility(View.VISIBLE);
		}
		// Started after all views are bound, since the result callback writes into priceText and
		// monthlyButton.
		loadProducts();
		return result;
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.M;
	}

	@Override
	protected int getMaxWidthDp()
	{
		return 350;
	}

	@Override
	public void onProductsLoaded(final List productList)
	{
		// Runs on the billing worker, so UI work is posted to the UI thread. isAdded is checked
		// again there because the fragment may be removed in between.
		if(getActivity() != null && isAdded())
		{
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					if (isAdded())
						updatePriceLabels();

					// Forwarding to a PurchaseListener host happens whether or not the labels were
					// updated.
					if(getActivity() instanceof PurchaseListener)
						((PurchaseListener)getActivity()).onProductsLoaded(productList);
				}
			});
		}
	}

	@Override
	public void onPurchased(PurchaseInfo purchaseInfo) {

	}
}
