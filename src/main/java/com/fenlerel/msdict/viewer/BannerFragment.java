/*
 * Base fragment that owns an optional ad banner set up by subclasses. It reloads the banner on
 * every resume and on each ad-refresh callback, and destroys it before the fragment itself is
 * destroyed.
 */
package com.fenlerel.msdict.viewer;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.fenlerel.libs.msbase.ads.SmartAdBanner;

import app.lookup.PurchaseChecker;

public abstract class BannerFragment extends Fragment implements PurchaseChecker.Listener, MSDictApp.UpdateListener {
    protected SmartAdBanner adBanner;

    @Override
    public void onUpdate() {

    }

    @Override
    public void onAdRefresh() {
        refreshAd();
    }

    @Override
    public void onDestroy() {
        if (adBanner != null) {
            adBanner.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshAd();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Loads the banner into the host activity only when a subclass has set adBanner and this
     * fragment is not an ArticleFragment; ArticleFragment instances never load a banner through
     * this method.
     */
    public void refreshAd() {
        if (!(this instanceof ArticleFragment)) {
            if (adBanner != null) {
                adBanner.load(getActivity());
            }
        }
    }
}
