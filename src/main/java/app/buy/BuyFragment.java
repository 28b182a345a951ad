/*
 * Purchase bottom sheet that shows a remaining-count line, a loading bar and a buy button whose
 * text and background depend on whether a promotion is active. onCreate reads the "comes-from"
 * argument and the limit state, onCreateView binds the views and hides the banner or footer, and
 * onResume refreshes the counter and promo visuals and then queries products on a worker thread.
 * When products arrive, the button is updated on the UI thread and the list is passed to the
 * activity if it is a PurchaseListener. The purchaseClicked flag, set by a buy click, decides in
 * onDestroy whether a dismissal is logged.
 */
package app.buy;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.SubscriptionActivity;

import billing.api.PurchaseInfo;
import billing.api.PurchaseListener;

import app.offer.BillingHub;
import app.offer.SkuType;

import app.lookup.PurchaseChecker;
import app.lookup.WordLookup;

import app.dialog.PurchaseSource;

import app.text.StringFormatter;

import ui.theme.drawable.ThemeDrawables;

import promo.PromoAnalytics;

import java.util.List;

public class BuyFragment extends BaseBottomSheet implements View.OnClickListener {
    /**
     * Each view is looked up in onCreateView and is null when the inflated layout lacks that id;
     * loadProducts and updateButtonState need the loading bar, buy button and promo text present
     * in both layouts.
     */
    @Nullable
    private TextView      headerText;
    @Nullable
    private TextView      subtitleText;
    @Nullable
    private TextView      counterText;
    @Nullable
    private Button        buyButton;
    @Nullable
    private TextView      promoText;
    @Nullable
    private TextView      labelText;
    @Nullable
    private ProgressBar   loadingBar;
    @Nullable
    private View          bannerView;
    @Nullable
    private View          footerView;
    @Nullable
    private ImageView     icon1;
    @Nullable
    private ImageView     icon2;
    @Nullable
    private ImageView     icon3;
    @Nullable
    private ImageView     icon4;

    /**
     * Reset in onCreateView, set by a buy click and read in onDestroy.
     */
    private boolean purchaseClicked;
    private boolean needsPurchase;
    /**
     * When true, onResume leaves the counter text alone and onCreateView keeps the banner visible.
     */
    private boolean hideCounter;
    /**
     * Stays null when the "comes-from" argument is absent and is passed as-is to both analytics
     * events.
     */
    private String  source;

    private WordLookup    settings;
    private PurchaseChecker storage;

    /**
     * Zero or a negative count gives the empty message; for example 3 is placed into the count
     * format string.
     */
    private String buildCountText() {
        int count = storage.getRemainingCount();

        if (count <= 0) {
            return getString(R.string.buy_count_empty);
        } else {
            return String.format(getString(R.string.buy_count_format), count);
        }
    }

    private void hideBanner() {
        // The banner is hidden only when the settings supply no banner.
        if (settings.getBanner() == null && bannerView != null) {
            bannerView.setVisibility(View.GONE);
        }
    }

    private void hideFooter() {
        if (footerView != null) {
            footerView.setVisibility(View.GONE);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space while the loading bar shows.
     */
    private void loadProducts() {
        loadingBar.setVisibility(View.VISIBLE);
        buyButton.setVisibility(View.INVISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Gives this new worker thread its own Looper before the billing query is made
                // from it.
                Looper.prepare();

                // The fragment may have left its activity by the time this thread runs.
                if (getActivity() != null) {
                    BillingHub.queryProducts(getActivity(), new PurchaseListener() {
                        @Override
                        public Context getBillingContext() {
                            return getContext();
                        }

                        @Override
                        public void onPurchased(PurchaseInfo info) {
                        }

                        @Override
                        public void onProductsLoaded(final List products) {
                            // Tested before posting, and isAdded is tested again inside because
                            // the fragment can detach before the posted task runs.
                            if (getActivity() != null && BuyFragment.this.isAdded()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (BuyFragment.this.isAdded()) {
                                            updateButtonState();
                                        }

                                        // The products reach the activity even when the button
                                        // update was skipped.
                                        if (getActivity() instanceof PurchaseListener) {
                                            ((PurchaseListener) getActivity()).onProductsLoaded(products);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        }).start();
    }

    private void applyEmptyState() {
    }

    /**
     * The same themed drawable is fetched separately for each of the four icon slots.
     */
    private void applyDefaultIcons() {
        if (headerText != null)
            headerText.setText(getString(R.string.buy_title));

        if (icon1 != null) {
            icon1.setImageDrawable(ThemeDrawables.getIcon(getActivity()));
        }
        if (icon2 != null) {
            icon2.setImageDrawable(ThemeDrawables.getIcon(getActivity()));
        }
        if (icon3 != null) {
            icon3.setImageDrawable(ThemeDrawables.getIcon(getActivity()));
        }
        if (icon4 != null) {
            icon4.setImageDrawable(ThemeDrawables.getIcon(getActivity()));
        }

    }

    /**
     * The subtitle gets the discount text and all four icons share one promo drawable.
     */
    private void applyPlaceholderIcons() {
        if (subtitleText != null)
            subtitleText.setText(StringFormatter.getDiscountPercent(getActivity()));

        if (icon1 != null) {
            icon1.setImageResource(R.drawable.buy_promo_icon);
        }
        if (icon2 != null) {
            icon2.setImageResource(R.drawable.buy_promo_icon);
        }
        if (icon3 != null) {
            icon3.setImageResource(R.drawable.buy_promo_icon);
        }
        if (icon4 != null) {
            icon4.setImageResource(R.drawable.buy_promo_icon);
        }
    }

    private void applyNonPremiumText() {
        if (headerText != null) {
            String t = StringFormatter.getPromoTitle(getActivity(), false);
            // Only one trailing exclamation mark is dropped, so "Save now!" becomes "Save now".
            if (t.endsWith("!"))
                t = t.substring(0, t.length() - 1);

            headerText.setText(t);
        }

        if (subtitleText != null) {
            subtitleText.setText(getString(R.string.buy_subtitle));
            subtitleText.setTextColor(getResources().getColor(R.color.buy_subtitle));
        }
    }

    @SuppressWarnings("deprecation")
    private void updateButtonState() {
        // Every call first swaps the loading bar for the button, since it runs once products have
        // loaded.
        loadingBar.setVisibility(View.GONE);
        buyButton.setVisibility(View.VISIBLE);

        if (Notificator.isPromoActive(getActivity())) {
            if (subtitleText != null)
                subtitleText.setVisibility(View.VISIBLE);
            // During a promotion only the themed and compact editions get the promo background;
            // the others keep the layout's background.
            if (MSDictApp.isThemedEdition(getActivity()) || MSDictApp.isCompactEdition(getActivity())) {
                buyButton.setBackground(ThemeDrawables.getPromoButtonBackground(getActivity()));
            }
        } else {
            if (subtitleText != null)
                subtitleText.setVisibility(View.GONE);
            buyButton.setBackground(ThemeDrawables.getButtonBackground(getActivity()));
        }

        String defaultText = getString(R.string.buy_title);
        if (Notificator.isPromoActive(getActivity())) {
            String s = BillingHub.getPrice(getActivity(), SkuType.OneTimePromo);
            // If the discount text is 25 this reads "TODAY ONLY 25% OFF".
            String t = "TODAY ONLY " + StringFormatter.getDiscountPercent(getActivity()) + "% OFF";
            promoText.setText(t);
            promoText.setVisibility(View.VISIBLE);

            setPromoPrice(s);
        } else {
            // The price is wrapped in an Object array so it is passed as the varargs array of
            // String.format.
            Object[] prices = {BillingHub.getPrice(getActivity(), SkuType.OneTime)};
            String s = String.format(getString(R.string.buy_price_format), prices);

            buyButton.setText(s, TextView.BufferType.SPANNABLE);
            promoText.setVisibility(View.INVISIBLE);
        }

        // Covers the promo case where setPromoPrice leaves the text as it was because no regular
        // price is known.
        if(TextUtils.isEmpty(buyButton.getText())) {
            buyButton.setText(defaultText);
        }

        // The click listener is set only here, after prices are shown.
        buyButton.setOnClickListener(this);
    }

    /**
     * Shows the regular price struck through, followed by the promo price.
     */
    @SuppressWarnings("deprecation")
    private void setPromoPrice(String price) {
        // Without a regular price the button text is left unchanged.
        String nPrice = BillingHub.getPrice(getActivity(), SkuType.OneTime);
        if(nPrice != null) {
            Spanned spanned = Html.fromHtml(nPrice + "&nbsp;&nbsp;<b><font color=\"#fee92c\">" + price + "</font></b>");
            // The span covers the first nPrice.length() characters, where the regular price starts
            // the parsed text; a price of "$9.99" is struck over 0 to 5, before the two
            // non-breaking spaces and the bold yellow promo price.
            buyButton.setText(spanned, TextView.BufferType.SPANNABLE);
            ((Spannable) buyButton.getText()).setSpan(new
                            StrikethroughSpan(), 0, nPrice.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    @Override
    protected int getLayoutId() {
        // Compact editions get their own layout; every other edition uses the standard one.
        if (MSDictApp.isCompactEdition(getActivity())) {
            return R.layout.buy_fragment_compact;
        } else {
            return R.layout.buy_fragment;
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks on any other view only dismiss the sheet.
        if (v == buyButton) {
            purchaseClicked = true;

            PromoAnalytics.logEvent(getActivity(), PurchaseSource.buyClickedEvent(source));

            if (getActivity() instanceof PurchaseListener) {
                // The promo SKU is bought while a promotion is active, otherwise the regular
                // one-time SKU.
                if (Notificator.isPromoActive(getActivity())) {
                    ((SubscriptionActivity) getActivity()).purchase(SkuType.OneTimePromo);
                } else {
                    ((SubscriptionActivity) getActivity()).purchase(SkuType.OneTime);
                }
            } else {
                // Thrown before dismiss, so the sheet stays open when the host does not implement
                // the listener.
                throw new IllegalStateException("BuyFragment must be called from activity that implements BillingListener.");
            }
        }

        // Reached for the buy button too, so the sheet closes once a purchase has been started.
        this.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this.getArguments() != null && this.getArguments().containsKey("comes-from")) {
            source = getArguments().getString("comes-from");
        }

        // Both singletons are fetched only when not already set.
        if (settings == null)
            settings = WordLookup.getInstance(getContext());
        if (storage == null)
            storage = PurchaseChecker.getInstance(getContext());

        if (settings.isLimited()) {

            needsPurchase = false;
            // The counter is hidden when the settings ask for it or in the compact edition.
            hideCounter = WordLookup.getInstance(getContext()).isCounterHidden() || MSDictApp.isCompactEdition(getContext());
            if (!storage.check(settings.getCheckKey(), settings.getCheckValue())) {
                needsPurchase = true;
            }
        } else {
            // For the listed editions the counter is hidden; any other unlimited edition keeps its
            // default of showing it.
            if (MSDictApp.isUnlimitedEdition(getActivity()) || MSDictApp.isPromoTextEdition(getActivity()) || MSDictApp.isLiteEdition(getActivity()) || MSDictApp.isThemedEdition(getActivity())) {
                hideCounter = true;
                return;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout and registers the resize listener.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // get controls
        headerText = v.findViewById(R.id.header_text);
        subtitleText = v.findViewById(R.id.subtitle_text);
        loadingBar = v.findViewById(R.id.loading_bar);
        buyButton = v.findViewById(R.id.buy_button);
        icon1 = v.findViewById(R.id.icon_1);
        icon2 = v.findViewById(R.id.icon_2);
        icon3 = v.findViewById(R.id.icon_3);
        icon4 = v.findViewById(R.id.icon_4);
        labelText = v.findViewById(R.id.label_text);
        counterText = v.findViewById(R.id.counter_text);
        bannerView = v.findViewById(R.id.banner_view);
        footerView = v.findViewById(R.id.footer_view);

        promoText = v.findViewById(R.id.promo_text);

        // Every new view starts as not clicked, so a later dismissal is logged.
        purchaseClicked = false;

        // The banner is considered only when the counter is shown.
        if (!hideCounter)
            hideBanner();
        // The footer is hidden when it is disabled or suppressed for this app.
        if (!MSDictApp.isFooterEnabled(getActivity()) || MSDictApp.isFooterSuppressed(getActivity())) {
            hideFooter();
        }

        if (MSDictApp.isThemedEdition(getActivity())) {
            if (labelText != null) {
                labelText.setText(getString(R.string.buy_label));
            }
        }

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Without a buy click the host may be finished and a dismissal event is logged with the
        // source.
        if (!purchaseClicked) {
            if (MSDictApp.shouldFinishOnBuyDismiss(getActivity())) {
                getActivity().finish();
            }

            PromoAnalytics.logEvent(getActivity(), PurchaseSource.dismissedEvent(source));
        }

        // Runs on every destroy, bought or not, and initialize is skipped once isInitialized
        // reports true.
        if(!DeviceHelper.isInitialized(getActivity())) {
            DeviceHelper.initialize(getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshed on each resume so the count stays current after returning to the sheet.
        if (!hideCounter && counterText != null)
            counterText.setText(buildCountText());

        // The counter update comes before this test; when the screen is not allowed the sheet
        // closes and no products are loaded.
        if (!MSDictApp.canShowBuyScreen(getActivity())) {
            dismiss();
            return;
        }

        // During a promotion the themed edition gets promo icons and the promo-text edition gets
        // the plain title and subtitle; without one only the themed edition gets its default icons
        // and title.
        if (Notificator.isPromoActive(getActivity())) {
            if (MSDictApp.isThemedEdition(getActivity())) {
                applyPlaceholderIcons();
            } else if (MSDictApp.isPromoTextEdition(getActivity())) {
                applyNonPremiumText();
            } else {
                applyEmptyState();
            }
        } else {
            if (MSDictApp.isThemedEdition(getActivity())) {
                applyDefaultIcons();
            }
        }

        // Each resume starts a new query thread and shows the loading bar again.
        loadProducts();
    }
}
