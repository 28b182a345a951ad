package app.buy;

/**
 * The one-time offer that promo triggers (notifications, article popup, start) open: the BuyFragment
 * sheet under its own name, next to the subscription app.dialog.BuyFragment.
 */
public class OneTimePurchaseDialog extends BuyFragment {
}
