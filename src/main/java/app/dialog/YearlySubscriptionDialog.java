/*
 * Offers only the yearly subscription, with one buy button and a price text. The host activity
 * must implement SubscriptionCallback, which onAttach checks. When the dialog is dismissed without
 * the buy button having been pressed, the host is told through onSubscriptionDismissed. As in the
 * other offer dialogs, onCreateView starts a background product query. Its result fills the price
 * on the UI thread and is forwarded to the host.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.fenlerel.msdict.viewer.ActivityStateChecker;

import java.util.List;

public class YearlySubscriptionDialog
	extends SizedDialogFragment
	implements View.OnClickListener, PurchaseListener
{

	public static final String logTag = "m3.s";

	private PurchaseChecker storeManager;
	private WordLookup appSettings;
	private Button buyButton;
	private ImageView closeButton;
	private TextView priceText;
	/**
	 * Set in onAttach to the host activity; onDismiss reads it to report a close without purchase.
	 */
	private SubscriptionCallback callback;
	/**
	 * Reset to false in onCreate and set to true on the buy tap before the purchase request, so a
	 * later dismissal does not notify the host.
	 */
	private boolean purchased;

	private String comesFrom;

	@Nullable
	@Override
	public Context getBillingContext()
	{
		return getContext();
	}

	private void updatePriceLabel()
	{
		// The yearly price is padded with one space on each side; for a price text P, the view
		// shows " P ".
		String priceYear = " " + BillingHub.getPriceTextFor(getActivity(), SkuType.SubYearly) + " ";
		priceText.setText(priceYear);
	}

	// Queries the product list on a background thread; results arrive in onProductsLoaded.
	private void loadProducts()
	{
		// Worker thread for the product query; the callback lands on this thread and is moved to
		// the UI thread in onProductsLoaded.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// A Looper is attached to the worker before BillingHub runs, and the query is
				// skipped if the fragment is already detached.
				Looper.prepare();
				if (getActivity() != null)
					BillingHub.queryProducts(getActivity(), YearlySubscriptionDialog.this);
			}
		}).start();
	}

	@Override
	public void onPurchased(PurchaseInfo purchaseInfo) {

	}

	@Override
	public void onAttach(Context context) {
		// Attaching to a host that is not a SubscriptionCallback throws at once, so callback is
		// never a wrong type afterwards.
		super.onAttach(context);

		if (! (getActivity() instanceof SubscriptionCallback) )
			throw new IllegalStateException("The activity that shows this dialog must implement Subscription51Callback");

		callback = (SubscriptionCallback) getActivity();
	}

	@Override
	public void onClick(View v)
	{
		if (v == buyButton)
		{
			// Marked before the purchase call, so the flag is already set even if the host call
			// then throws.
			purchased = true;

			// After the event is logged, the host is asked for the yearly plan. A host that is not
			// a PurchaseListener causes an IllegalStateException.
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

		purchased = false;

		if (appSettings == null)
			appSettings = WordLookup.getInstance(getContext());

		if(storeManager == null)
			storeManager = PurchaseChecker.getInstance(getContext());
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Titleless, transparent, full-size window that only the inflated layout draws into.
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
		// Posted so the scroll happens after layout, when getBottom returns the real bottom.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.scrollTo(0, scrollView.getBottom());
			}
		});

		buyButton = (Button)result.findViewById(R.id.N5);
		closeButton = (ImageView)result.findViewById(R.id.e0);
		priceText = (TextView)result.findViewById(R.id.m3);

		buyButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);

		// Started after priceText is bound, since the callback writes into it.
		loadProducts();
		return result;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// No notification is sent when the buy button was pressed, when no callback was attached,
		// or when ActivityStateChecker.isClosing reports true for the activity.
		super.onDismiss(dialog);

		// Notify the host only when the dialog was closed without starting a purchase.
		if (!purchased && callback != null && !ActivityStateChecker.isClosing(getActivity()))
			callback.onSubscriptionDismissed();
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
	public void onProductsLoaded(final List productList)
	{
		// Runs on the billing worker. UI work is posted to the UI thread, where isAdded is checked
		// again because the fragment may have been removed meanwhile.
		if(getActivity() != null && isAdded())
		{
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					if (isAdded())
						updatePriceLabel();

					// The product list is forwarded to a PurchaseListener host whether or not the
					// label was updated.
					if(getActivity() instanceof PurchaseListener)
						((PurchaseListener)getActivity()).onProductsLoaded(productList);
				}
			});
		}
	}

	/**
	 * Required of the host activity by onAttach. onSubscriptionDismissed fires only when the
	 * dialog closes without a buy tap while the activity is not closing.
	 */
	public interface SubscriptionCallback
	{
		void onSubscriptionDismissed();
	}
}
