/*
 * Wires a promotional banner inside a given content view. It looks up a container, a banner view
 * and a "more dictionaries" button, applies themed backgrounds and visibility, and attaches click
 * handlers. A banner click opens a web page when the network is available and shows a toast
 * otherwise. A button click goes to the BannerListener, and both clicks log an analytics event.
 * updateBanner can be called again to reapply the theme and visibility.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import app.dialogs.MoreDictionariesUrls;
import app.flavor.FeatureFlags;
import promo.PromoAnalytics;
import ui.theme.drawable.ThemeDrawables;
import app.util.DeviceUtils;

public class OxfordBannerHelper {
    private BannerListener listener;
    private View rootView;
    private View container;
    private View bannerView;
    private View moreButton;

    public OxfordBannerHelper(BannerListener listener, View content) {
        this.listener = listener;
        this.rootView = content;
        // Any of these may be null when the layout lacks the view. Listeners are attached only to
        // views that were found, and updateBanner does nothing without the container.
        container = content.findViewById(R.id.k2);
        bannerView = content.findViewById(R.id.l2);
        moreButton = content.findViewById(R.id.d2);

        updateBanner();
        setupListeners();
    }

    private void setupListeners() {
        if (bannerView != null) {
            bannerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view == null || view.getContext() == null)
                        return;


                    if (DeviceUtils.isNetworkAvailable(view.getContext())) {
                        // The page is started with rootView's context, while the network check and
                        // the toast use the clicked view's context.
                        rootView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.oxforddictionaries.com")));
                        PromoAnalytics.logEvent(rootView.getContext(), "Oxford_Banner_Oxford_Dictionaries");
                    } else {
                        Toast.makeText(view.getContext(), R.string.q1, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        if (moreButton != null) {
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onMoreDictionaries();
                    // The event is logged even when no listener is set.
                    PromoAnalytics.logEvent(rootView.getContext(), "Oxford_Banner_More_Dictionaries");
                }
            });
        }
    }

    public BannerListener getListener() {
        return listener;
    }

    public void updateBanner() {
        if (container != null) {
            // The root view's context is cast to Activity, so the content view must belong to an
            // Activity.
            bannerView.setBackground(ThemeDrawables.getBannerSelector((Activity) rootView.getContext()));

            if (FeatureFlags.isMoreDictionariesEnabled()) {
                moreButton.setBackground(ThemeDrawables.getButtonSelector((Activity) rootView.getContext()));
                moreButton.setVisibility(View.VISIBLE);
            } else {
                moreButton.setVisibility(View.GONE);
            }

            // Shown only in the Oxford build and once MoreDictionariesUrls.moreDictionariesUrls has been set.
            if (MSDictApp.isOxford(rootView.getContext()) && MoreDictionariesUrls.moreDictionariesUrls != null) {
                container.setVisibility(View.VISIBLE);
            } else {
                container.setVisibility(View.GONE);
            }
        }
    }

    public interface BannerListener {
         void onMoreDictionaries();
    }
}
