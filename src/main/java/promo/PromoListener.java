package promo;

import android.content.Context;

/**
 * Told of a promo event.
 */
public interface PromoListener {
    void onPromoEvent(Context context);
}
