/*
 * Answers promo events with an empty callback, so they are ignored.
 */
package promo;

import android.content.Context;

public class NoOpPromoListener implements PromoListener {
    @Override
    public void onPromoEvent(Context context) {
    }
}
