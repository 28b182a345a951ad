/*
 * Shows a subscription dialog that offers a yearly plan and a monthly plan, with a yearly promo
 * price when the promo check passes. onCreateView binds the views, starts a background product
 * query and styles the default selection. When the billing query calls onProductsLoaded, the
 * prices are filled in on the UI thread, the yearly or yearly-promo plan is selected and the list
 * is passed to the host activity. Tapping a plan row changes selectedPlan and restyles through
 * updateSelection. The buy button hands the chosen plan to the host's purchase method. Colors and
 * backgrounds follow the dark or light theme.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import promo.PromoAnalytics;
import app.offer.BillingHub;
import app.offer.SkuType;
import app.flavor.FeatureFlags;
import app.lookup.PurchaseChecker;
import app.lookup.WordLookup;
import billing.api.PurchaseInfo;
import billing.api.PurchaseListener;
import app.dialogs.ThemeActivity;
import app.util.DisplayUtils;

import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.SubscriptionActivity;

import java.util.List;

public class BuyFragment extends SizedDialogFragment implements View.OnClickListener, PurchaseListener {
    public static final String TAG = "m3.o";

    /**
     * Both singletons are fetched in onCreate only while they are still null, so a retained value
     * is not replaced.
     */
    private PurchaseChecker store;
    private WordLookup preferences;
    /**
     * Holds the "comes-from" argument and stays null when that argument is absent. When buy is
     * tapped, it is turned into the analytics event name.
     */
    private String sourceTag;

    private RelativeLayout yearlyOption;
    private RelativeLayout monthlyOption;
    private Button buyButton;
    private ImageView closeButton;
    private TextView yearlyTitle;
    private TextView yearlyPriceText;
    private TextView headerText;
    private TextView monthlyPriceText;
    private TextView trialPriceText;
    private TextView promoText;
    private LinearLayout promoContainer;

    private TextView discountText;
    private TextView strikePriceText;

    private TextView selectedPriceText;
    private RelativeLayout frameLayout;

    /**
     * Null until the products load or a plan row is tapped. While it is null, updateSelection uses
     * the yearly styling and the buy button only logs its event.
     */
    private SkuType selectedPlan;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            if (getArguments().containsKey("comes-from")) {
                sourceTag = getArguments().getString("comes-from");
            }
        }
        if (preferences == null) {
            preferences = WordLookup.getInstance(getContext());
        }
        if (store == null) {
            store = PurchaseChecker.getInstance(getContext());
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.buy_dialog;
    }

    @Override
    protected int getMaxWidthDp() {
        return 350;
    }

    /**
     * In dark theme, replaces the frame background with a black shape that has a 2dp stroke. It
     * uses frameLayout, so it depends on onCreateView having bound that view first.
     */
    @Override
    public void applyPhoneSize() {
        super.applyPhoneSize();
        if (ThemeActivity.isDarkTheme(getActivity())) {
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(Color.BLACK);
            shape.setStroke((int) DisplayUtils.dpToPx(2), getResources().getColor(R.color.dark_frame_stroke));
            frameLayout.setBackground(shape);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        frameLayout = (RelativeLayout) rootView.findViewById(R.id.buy_frame);
        yearlyOption = (RelativeLayout) rootView.findViewById(R.id.yearly_option);
        monthlyOption = (RelativeLayout) rootView.findViewById(R.id.monthly_option);
        buyButton = (Button) rootView.findViewById(R.id.buy_button);
        closeButton = (ImageView) rootView.findViewById(R.id.close_button);
        yearlyTitle = (TextView) rootView.findViewById(R.id.yearly_title);
        yearlyPriceText = (TextView) rootView.findViewById(R.id.yearly_price);
        headerText = (TextView) rootView.findViewById(R.id.header_text);
        monthlyPriceText = (TextView) rootView.findViewById(R.id.monthly_price);
        trialPriceText = (TextView) rootView.findViewById(R.id.trial_price);
        selectedPriceText = (TextView) rootView.findViewById(R.id.selected_price);
        promoText = (TextView) rootView.findViewById(R.id.promo_text);
        discountText = (TextView) rootView.findViewById(R.id.discount_text);
        strikePriceText = (TextView) rootView.findViewById(R.id.strike_price);
        promoContainer = (LinearLayout) rootView.findViewById(R.id.promo_container);

        yearlyOption.setOnClickListener(this);
        monthlyOption.setOnClickListener(this);
        buyButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        // The query runs off the main thread, so prices arrive later through onProductsLoaded.
        // updateSelection runs now so the rows are styled before any price exists; because
        // selectedPlan is still null at this point, the yearly style is used.
        queryPurchases();
        updateSelection();

        return rootView;
    }

    @Override
    public Context getBillingContext() {
        return this.getContext();
    }

    @Override
    public void onPurchased(PurchaseInfo purchaseInfo) {
    }

    /**
     * Reads the stored price strings for three plans and the monthly trial text. With the promo
     * active, the yearly row shows the promo price, the regular yearly price appears struck
     * through and the discount label is visible. Otherwise the row shows the regular price and the
     * promo line states the configured yearly discount percent. In that case the discount label
     * keeps its space while hidden, and the struck price is removed from layout.
     */
    private void updatePrices() {
        String priceYearly = BillingHub.getPriceTextFor(getActivity(), SkuType.SubYearly);
        String priceMonthly = BillingHub.getPriceTextFor(getActivity(), SkuType.SubMonthly);
        String priceYearlyPromo = BillingHub.getPriceTextFor(getActivity(), SkuType.SubYearlyPromo);
        String trialPrice = BillingHub.getTrialTextFor(getActivity(), SkuType.SubMonthly);

        if (Notificator.shouldShowPromo(getActivity())) {
            yearlyPriceText.setText(priceYearlyPromo);
            promoText.setText(R.string.promo_offer);
            strikePriceText.setText(priceYearly);
            // ORs the strike-through flag into the current paint flags so the other flags stay
            // set.
            strikePriceText.setPaintFlags(strikePriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            discountText.setVisibility(View.VISIBLE);
            strikePriceText.setVisibility(View.VISIBLE);
        } else {
            yearlyPriceText.setText(priceYearly);
            promoText.setText(getString(R.string.yearly_discount, FeatureFlags.getYearlyDiscountPercent(getActivity())));

            discountText.setVisibility(View.INVISIBLE);
            strikePriceText.setVisibility(View.GONE);
        }

        trialPriceText.setText(trialPrice);
        monthlyPriceText.setText(String.format(getString(R.string.monthly_price), priceMonthly));
    }

    /**
     * Starts a new thread on each call. Looper.prepare gives that thread a looper before the
     * billing query runs on it, and the activity check skips the query once the fragment is
     * detached.
     */
    private void queryPurchases() {
        // Query prices
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                if (getActivity() != null) {
                    BillingHub.queryProducts(getActivity(), BuyFragment.this);
                }
            }
        }).start();
    }

    /**
     * Gives the monthly row the selected background and copies the trial text into the selected
     * price label. Dark theme keeps every text white. Light theme turns the yearly title and
     * struck price black and gives the yearly price the price color.
     */
    private void styleMonthlySelected() {
        if (ThemeActivity.isDarkTheme(getActivity())) {
            yearlyOption.setBackground(getResources().getDrawable(R.drawable.option_background_dark));
            monthlyOption.setBackground(getResources().getDrawable(R.drawable.option_background_selected));

            yearlyTitle.setTextColor(Color.WHITE);
            yearlyPriceText.setTextColor(Color.WHITE);
            headerText.setTextColor(Color.WHITE);
            monthlyPriceText.setTextColor(Color.WHITE);
            trialPriceText.setTextColor(Color.WHITE);
            strikePriceText.setTextColor(Color.WHITE);

            selectedPriceText.setText(trialPriceText.getText());
        } else {
            yearlyOption.setBackground(getResources().getDrawable(R.drawable.option_background_light));
            monthlyOption.setBackground(getResources().getDrawable(R.drawable.option_background_selected));

            yearlyTitle.setTextColor(Color.BLACK);
            yearlyPriceText.setTextColor(getResources().getColor(R.color.price_text));
            headerText.setTextColor(Color.WHITE);
            monthlyPriceText.setTextColor(Color.WHITE);
            trialPriceText.setTextColor(Color.WHITE);
            strikePriceText.setTextColor(Color.BLACK);
            selectedPriceText.setText(trialPriceText.getText());
        }
    }

    /**
     * Hides the promo container in dark theme and shows it in light theme. Any plan other than
     * SubMonthly, including null, gets the yearly styling.
     */
    private void updateSelection() {
        promoContainer.setVisibility(ThemeActivity.isDarkTheme(getActivity()) ? View.GONE : View.VISIBLE);
        if (selectedPlan == SkuType.SubMonthly) {
            styleMonthlySelected();
        } else {
            styleYearlySelected();
        }
    }

    /**
     * Counterpart of styleMonthlySelected for the yearly row. The selected price label copies the
     * yearly price text, which is the promo price whenever the promo is shown. In light theme the
     * header and monthly price turn black while the selected background moves to the yearly row.
     */
    private void styleYearlySelected() {
        if (ThemeActivity.isDarkTheme(getActivity())) {
            yearlyOption.setBackground(getResources().getDrawable(R.drawable.option_background_selected));
            monthlyOption.setBackground(getResources().getDrawable(R.drawable.option_background_dark));

            yearlyTitle.setTextColor(Color.WHITE);
            yearlyPriceText.setTextColor(Color.WHITE);
            headerText.setTextColor(Color.WHITE);
            monthlyPriceText.setTextColor(Color.WHITE);
            discountText.setTextColor(Color.WHITE);
            trialPriceText.setTextColor(Color.WHITE);
            strikePriceText.setTextColor(getResources().getColor(R.color.strike_price));
            selectedPriceText.setText(yearlyPriceText.getText());
        } else {
            yearlyOption.setBackground(getResources().getDrawable(R.drawable.option_background_selected));
            monthlyOption.setBackground(getResources().getDrawable(R.drawable.option_background_light));

            yearlyTitle.setTextColor(Color.WHITE);
            yearlyPriceText.setTextColor(Color.WHITE);
            headerText.setTextColor(Color.BLACK);
            monthlyPriceText.setTextColor(Color.BLACK);
            discountText.setTextColor(getResources().getColor(R.color.discount_text));
            trialPriceText.setTextColor(getResources().getColor(R.color.price_text));
            strikePriceText.setTextColor(getResources().getColor(R.color.strike_price));
            selectedPriceText.setText(yearlyPriceText.getText());
        }
    }

    @Override
    public void onClick(View v) {
        if (v == buyButton) {
            // The event is logged on every buy tap, before the host check, so it is recorded even
            // when no plan is selected or the check then throws.
            PromoAnalytics.logEvent(getActivity(), PurchaseSource.toEventName(sourceTag));
            // The host must implement PurchaseListener or this throws. The purchase itself goes
            // through a cast to SubscriptionActivity, so the host must also be that class for the
            // cast to succeed.
            if (!(getActivity() instanceof PurchaseListener)) {
                throw new IllegalStateException("BuyFragment must be called from activity that implements BillingListener.");
            }
            if (selectedPlan != null) {
                ((SubscriptionActivity) getActivity()).purchase(selectedPlan);
            }
        } else if (v == closeButton) {
            dismiss();
        } else if (v == yearlyOption) {
            if (Notificator.shouldShowPromo(getActivity())) {
                selectedPlan = SkuType.SubYearlyPromo;
            } else {
                selectedPlan = SkuType.SubYearly;
            }
            updateSelection();
        } else if (v == monthlyOption) {
            selectedPlan = SkuType.SubMonthly;
            updateSelection();
        }
    }

    /**
     * Called by the billing query started in queryPurchases, so the view work is posted to the UI
     * thread. isAdded is checked again inside the runnable because the fragment can detach between
     * posting and running. Loading resets selectedPlan to a yearly plan, replacing any row the
     * user tapped before the prices arrived.
     */
    @Override
    public void onProductsLoaded(final List products) {
        if (getActivity() != null && isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        updatePrices();
                        if (Notificator.shouldShowPromo(getActivity())) {
                            selectedPlan = SkuType.SubYearlyPromo;
                        } else {
                            selectedPlan = SkuType.SubYearly;
                        }
                        updateSelection();
                    }

                    // Sits outside the isAdded check, so the list reaches any still-reachable host
                    // that implements PurchaseListener even when the views were not updated.
                    if (getActivity() instanceof PurchaseListener) {
                        ((PurchaseListener) getActivity()).onProductsLoaded(products);
                    }
                }
            });
        }
    }
}
