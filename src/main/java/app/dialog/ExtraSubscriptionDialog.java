/*
 * Offers the monthly plan in a dialog capped at 350 dp wide. onCreateView binds the buy, close and
 * price views, then starts a product query on a new thread. When the products arrive,
 * onProductsLoaded moves to the UI thread to fill in the price and pass the list on to the hosting
 * activity. The buy button logs an analytics event named after the comes-from argument, then hands
 * the purchase to the activity; onPurchased does nothing here.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.offer.BillingHub;
import app.offer.SkuType;
import billing.api.PurchaseInfo;
import billing.api.PurchaseListener;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.SubscriptionActivity;
import promo.PromoAnalytics;

import java.util.List;

/**
 * The second offer after the yearly one was closed without buying: the monthly plan alone. Uses
 * the one-offer layout of YearlySubscriptionDialog.
 */
public class ExtraSubscriptionDialog
	extends SizedDialogFragment
	implements View.OnClickListener, PurchaseListener
{

	public static final String TAG = "ExtraSubscriptionDialog";

	private Button buyButton;
	private ImageView closeButton;
	private TextView priceText;

	private String comesFrom;

	@Nullable
	@Override
	public Context getBillingContext()
	{
		return getContext();
	}

	private void updatePriceLabel()
	{
		priceText.setText(getString(R.string.y1, BillingHub.getPriceTextFor(getActivity(), SkuType.SubMonthly)));
	}

	// Queries the product list on a background thread; results arrive in onProductsLoaded.
	private void loadProducts()
	{
		// Each load gets a fresh thread, so Looper.prepare, which throws if a thread already has a
		// Looper, runs only once per thread.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Looper.prepare();
				if (getActivity() != null)
					BillingHub.queryProducts(getActivity(), ExtraSubscriptionDialog.this);
			}
		}).start();
	}

	@Override
	public void onClick(View v)
	{
		if (v == buyButton)
		{
			// A null comesFrom becomes "Unknown", so the event is then "GP_Buy_Unknown".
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
		// Without this argument, comesFrom stays null.
		if (args != null && args.containsKey("comes-from"))
			comesFrom = args.getString("comes-from");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View result = super.onCreateView(inflater, container, savedInstanceState);

		buyButton = (Button)result.findViewById(R.id.N5);
		closeButton = (ImageView)result.findViewById(R.id.e0);
		priceText = (TextView)result.findViewById(R.id.m3);

		buyButton.setText(R.string.subscribe_monthly);
		buyButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);

		// The price label stays as the layout left it until the product query answers.
		loadProducts();
		return result;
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

	@Override
	public void onPurchased(PurchaseInfo purchaseInfo) {

	}

	@Override
	public void onProductsLoaded(final List productList)
	{
		if(getActivity() != null && isAdded())
		{
			// The answer can come on a background thread, but views may only be changed on the UI
			// thread. isAdded is checked again inside because the fragment may be detached before
			// the posted Runnable runs.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					if (isAdded())
						updatePriceLabel();

					if(getActivity() instanceof PurchaseListener)
						((PurchaseListener)getActivity()).onProductsLoaded(productList);
				}
			});
		}
	}
}
