/*
 * Callbacks a banner reports through: a click that carries its view, being hidden, and failing.
 */
package app.ads;

import android.view.View;

public interface BannerListener {
    void onMobiBannerClick(View mobiView);

    void onBannerHidden();

    void onBannerFailed();
}
