/*
 * Connects to the Google Play Billing client, loads product details and existing purchases,
 * reports them to waiting listeners, and launches purchase flows. A load begins in queryProducts,
 * which rebuilds the client and connects. onBillingSetupFinished then chains asynchronously
 * through product-detail queries for in-app ids and then subscription ids, then purchase queries
 * for in-app and then subscription types, ending in deliverPurchases. Product details are cached
 * in two maps keyed by product id, which the price getters and the purchase flow read. The
 * BillingState given to setConfig supplies the id lists and receives the purchase list, so it must
 * be set before queryProducts.
 */
package com.fenlerel.libs.msbase.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.InAppMessageResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.fenlerel.libs.msbase.R;

import billing.api.BillingManager;
import billing.api.BillingState;
import billing.api.ProductCatalog;
import billing.api.ProrationMode;
import billing.api.PurchaseInfo;
import billing.api.PurchaseListener;
import billing.api.SignatureVerifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Registers itself as the client's connection, purchase-update, purchase-query and product-details
 * listener, so each asynchronous step of the load re-enters through one of the callback methods
 * below.
 */
public class PlayBillingManager implements BillingManager, BillingClientStateListener, PurchasesUpdatedListener, PurchasesResponseListener, ProductDetailsResponseListener {

    private BillingClient billingClient;
    /**
     * Set when a load starts in queryProducts and cleared on disconnect or reset; isPurchased
     * returns it.
     */
    private boolean connected;
    /**
     * Set once deliverPurchases has reported to listeners; isReady returns it. With connected true
     * and this false, a load is in flight.
     */
    private boolean loading;
    /**
     * PurchaseInfo entries gathered by the current load; replaced by a new list on each successful
     * connection and pushed into config through setProducts.
     */
    private List purchasedItems;
    /**
     * Callbacks waiting for the current load; each is notified once, and then the list is cleared.
     */
    private ArrayList listeners;
    /**
     * Per product id, a ProductCatalog built from the details; findProductInfo reads it for prices
     * and options.
     */
    private HashMap productInfoById;
    /**
     * Per product id, the raw ProductDetails that a billing flow is launched with.
     */
    private HashMap productDetailsById;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Product type of the detail query in progress, used to tell whether the subscription pass has
     * already run.
     */
    private String productType;
    /**
     * Product type of the purchase query in progress; INAPP means the subscription query still
     * follows.
     */
    private String queryType;
    /**
     * Listener for the one purchase launched by launchPurchase.
     */
    private PurchaseListener purchasesListener;
    private BillingState config;
    /**
     * Connection attempts since the last load start or successful setup; startConnection
     * increments it.
     */
    private int retryCount = 0;
    /**
     * Set after the first empty delivery attempt, so the pass after in-app messages delivers the
     * empty list instead of showing them again.
     */
    private boolean emptyResultSeen = false;
    /**
     * Details of the last launched flow, attached to the matching live purchase in
     * processPurchases.
     */
    private PurchaseRequestDetails purchaseRequest;

    @Override
    public List getProductList() {
        return purchasedItems;
    }

    @Override
    public boolean isPurchased() {
        return connected;
    }

    @Override
    public boolean isReady() {
        return loading;
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        // Handled on the main thread, so the state changes and the toast run there.
        mainHandler.post(() -> {
            int code = result.getResponseCode();
            // Response codes not listed fall through the switch with no action.
            switch(code) {
                case BillingClient.BillingResponseCode.OK:
                    // A fresh list per connection keeps purchases from an earlier load from being
                    // reported again.
                    retryCount = 0;
                    purchasedItems = new ArrayList();
                    queryProductDetails();
                    break;
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    // Example: queryProducts resets the count to 0 and startConnection raises it
                    // to 1. Disconnects then retry at 2 and 3, and the next disconnect, seeing 3,
                    // resets the flags instead, so there are at most three attempts.
                    if (retryCount >= 3 || billingClient == null) {
                        resetState();
                    } else {
                        startConnection();
                    }
                    break;
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    // The context comes from a waiting listener; if no listener has one, no toast
                    // is shown.
                    if (getContext() != null) {
                        Toast.makeText(getContext(), R.string.billing_unavailable, Toast.LENGTH_LONG).show();
                    }
                    break;
                case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                    Log.w("BillingFlavored", "onBillingSetupFinished - SERVICE_TIMEOUT");
                    break;
            }
        });
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Clearing both flags makes the next queryProducts call rebuild the client and reconnect
        // rather than queue its callback.
        setConnected(false);
        setLoading(false);
    }

    /**
     * Receives results of purchases launched from this object, reporting to purchasesListener
     * according to the response code.
     */
    @Override
    public void onPurchasesUpdated(final BillingResult result, final List purchases) {
        int code = result.getResponseCode();
        switch(code) {
            case BillingClient.BillingResponseCode.OK: {
                // permanent=true marks these as live purchases, so the last request details can be
                // attached to them.
                ArrayList newPurchases = processPurchases(purchases, true);
                if (newPurchases.size() > 0) {
                    // Pushes the whole accumulated list into the state, not only the new entries.
                    config.setProducts(purchasedItems);
                    if (purchasesListener != null) {
                        purchasesListener.onPurchasesUpdated(newPurchases);
                        // Cleared so a single launch is reported once.
                        purchasesListener = null;
                    }
                } else if (purchases.size() > 0
                        && ((Purchase)purchases.get(0)).getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    // A pending purchase keeps the listener, so the later completed update still
                    // reaches it.
                    if (purchasesListener != null) {
                        purchasesListener.onPurchasePending();
                    }
                }
                break;
            }
            // A cancellation notifies but keeps the listener; only ERROR and a completed purchase
            // drop it.
            case BillingClient.BillingResponseCode.USER_CANCELED: {
                if (purchasesListener != null) {
                    purchasesListener.onCancelled();
                }
                break;
            }
            case BillingClient.BillingResponseCode.ERROR: {
                if (purchasesListener != null) {
                    purchasesListener.onError(result.getDebugMessage());
                    purchasesListener = null;
                }
                break;
            }
        }
    }

    @Override
    public void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult productDetailsResult) {
        // Caches whatever details came back. On a non-OK code the purchase queries are skipped and
        // the current list is delivered.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            List details = productDetailsResult.getProductDetailsList();
            cacheProductDetails(details);

            List subs = config.getPolicy();
            boolean isSubs = BillingClient.ProductType.SUBS.equals(productType);
            // Example: products [a] and policy [s] give an INAPP pass for a, then a SUBS pass for
            // s, then queryPurchases. With no in-app ids the first pass is already SUBS, so it
            // goes straight to purchases.
            if (!isSubs && subs != null && !subs.isEmpty()) {
                productType = BillingClient.ProductType.SUBS;
                QueryProductDetailsParams params = buildQueryParams(subs, BillingClient.ProductType.SUBS);
                billingClient.queryProductDetailsAsync(params, this);
            } else {
                queryPurchases();
            }
        } else {
            deliverPurchases();
        }
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult result, List purchases) {
        // A non-OK result adds nothing, but the chain still advances, so one failed query does not
        // stop delivery.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            processPurchases(purchases, false);
        }

        // The in-app query is always followed by the subscription query; the second response,
        // seeing SUBS, ends the chain.
        if (BillingClient.ProductType.INAPP.equals(getQueryType())) {
            setQueryType(BillingClient.ProductType.SUBS);
            QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build();
            billingClient.queryPurchasesAsync(params, this);
        } else {
            deliverPurchases();
        }
    }

    public PlayBillingManager() {
        // Starts with both flags false, so the first queryProducts call takes the connect branch.
        this.resetState();
    }

    @Override
    public BillingState getState() {
        return config;
    }

    public ProductCatalog getCatalogById(String itemId) {
        // Null until details for that id have been cached.
        return productInfoById != null && productInfoById.containsKey(itemId) ? (ProductCatalog)productInfoById.get(itemId) : null;
    }

    public void setConfig(BillingState config) {
        this.config = config;
    }

    private void queryPurchases() {
        // If the client is not ready this does nothing, and no delivery follows.
        if (billingClient.isReady()) {
            setQueryType(BillingClient.ProductType.INAPP);
            QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();
            billingClient.queryPurchasesAsync(params, this);
        }
    }

    private void queryProductDetails() {
        if (billingClient.isReady()) {
            List products = null;

            // Subscription ids are used for the first pass only when there are no in-app ids;
            // otherwise onProductDetailsResponse queries them second.
            if (config.getProducts() != null) {
                products = config.getProducts();
                productType = BillingClient.ProductType.INAPP;
            } else if (config.getPolicy() != null) {
                products = config.getPolicy();
                productType = BillingClient.ProductType.SUBS;
            }

            if (products != null) {
                QueryProductDetailsParams params = buildQueryParams(products, productType);
                billingClient.queryProductDetailsAsync(params, this);
            } else {
                // With no ids at all, an empty result is fed straight to the response handler, so
                // the chain moves on to whichever branch its response code selects.
                BillingResult dummy = new BillingResult();
                onProductDetailsResponse(dummy, QueryProductDetailsResult.create(
                        Collections.emptyList(), Collections.emptyList()));
            }
        }
    }

    private QueryProductDetailsParams buildQueryParams(List ids, String type) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        // Each id is cast to String, and every product in the request shares the one type.
        for (Object idObj : ids) {
            String id = (String) idObj;
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id)
                    .setProductType(type)
                    .build());
        }
        return QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();
    }

    @Override
    public void queryProducts(Context context, PurchaseListener callback) {
        showSimulatedWarning(context);

        if (listeners == null) {
            listeners = new ArrayList();
        }

        // A load has started but is not yet delivered, so the callback is queued and will be
        // notified with the others.
        if (this.isPurchased() && !this.isReady()) {
            if (callback != null) {
                listeners.add(callback);
            }
        } else {
            // A fresh load resets the retry count and flags, drops earlier waiting callbacks, and
            // closes any previous client before building a new one.
            retryCount = 0;
            this.setConnected(true);
            this.setLoading(false);
            listeners.clear();
            if (callback != null) {
                listeners.add(callback);
            }

            if (billingClient != null) {
                billingClient.endConnection();
            }

            // Pending purchases are allowed for one-time products and prepaid plans, so PENDING
            // states can arrive in onPurchasesUpdated.
            PendingPurchasesParams pendingParams = PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .enablePrepaidPlans()
                    .build();

            billingClient = BillingClient.newBuilder(context)
                    .enablePendingPurchases(pendingParams)
                    .setListener(this)
                    .build();

            startConnection();
        }

    }

    @Override
    public void launchPurchase(Activity activity, PurchaseListener listener, String productId, String discountType, boolean isUpgrade) {
        // Stored before launch because the result arrives later through onPurchasesUpdated.
        this.purchasesListener = listener;
        launchBillingFlow(activity, productId, discountType, isUpgrade, null);
    }

    private void launchBillingFlow(Activity activity, String productId, String option, boolean isUpgrade, PurchaseFlavored purchase) {
        // Nothing happens unless details for the product were cached by an earlier load.
        if (productDetailsById != null) {
            List productDetailsParams = buildProductDetailsParams(productId, option);

            if (productDetailsParams != null) {
                // The account-id field carries the offer option, with an empty option written as
                // the fixed tag that processPurchases turns back into null. The profile-id field
                // carries resolvePrice's micros as text, e.g. "4990000", which processPurchases
                // reads back.
                String obfuscatedAccountId = TextUtils.isEmpty(option) ? "non_empty_tag" : option;
                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                        .setIsOfferPersonalized(isUpgrade)
                        .setObfuscatedAccountId(obfuscatedAccountId)
                        .setObfuscatedProfileId(Long.toString(resolvePrice(productId, obfuscatedAccountId)))
                        .setProductDetailsParamsList(productDetailsParams);

                ProrationMode prorationMode = ProrationMode.NONE;

                // Only when given an existing purchase does the flow become a subscription
                // replacement, using the mode from the state's getErrorCode for that purchase;
                // launchPurchase passes null.
                if (purchase != null) {
                    prorationMode = ProrationMode.fromIntCode(this.getState().getErrorCode(purchase, productId, obfuscatedAccountId));
                    BillingFlowParams.SubscriptionUpdateParams subParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                            .setOldPurchaseToken(purchase.getPurchaseToken())
                            .setSubscriptionReplacementMode(prorationMode.getReplacementMode())
                            .build();
                    builder.setSubscriptionUpdateParams(subParams);
                }

                BillingFlowParams params = builder.build();
                BillingResult result = billingClient.launchBillingFlow(activity, params);
                int responseCode = result.getResponseCode();

                // Recorded with the launch response code, so processPurchases can attach it to the
                // purchase that returns for this product id.
                this.purchaseRequest = new PurchaseRequestDetails(productId, obfuscatedAccountId, purchase, prorationMode, responseCode);
            }
        }
    }

    private List buildProductDetailsParams(String productId, String option) {
        ProductDetails prodDetail = (ProductDetails) productDetailsById.get(productId);
        if (prodDetail != null) {
            BillingFlowParams.ProductDetailsParams params;
            // Subscriptions need an offer token; in-app products are launched with the details
            // alone.
            if (BillingClient.ProductType.SUBS.equals(prodDetail.getProductType())) {
                ProductDetails.SubscriptionOfferDetails offer = findOfferDetails(prodDetail, option);
                String offerToken = offer.getOfferToken();

                params = BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(prodDetail)
                        .setOfferToken(offerToken)
                        .build();
            } else {
                params = BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(prodDetail)
                        .build();
            }
            // Returns a one-element list, or null when the id has no cached details, which makes
            // launchBillingFlow do nothing.
            return Collections.singletonList(params);
        }
        return null;
    }

    private ProductDetails.SubscriptionOfferDetails findOfferDetails(ProductDetails prodDetail, String offerTag) {
        List<ProductDetails.SubscriptionOfferDetails> offers = prodDetail.getSubscriptionOfferDetails();
        ProductDetails.SubscriptionOfferDetails result = null;

        // Example: with offers tagged [intro] and [yearly], tag "yearly" picks the second. An
        // unmatched or null tag falls back to the first offer, and with no offers the result is
        // null.
        if (offerTag != null) {
            for (int i = 0; i < offers.size(); i++) {
                List<String> tags = offers.get(i).getOfferTags();
                if (tags != null && tags.contains(offerTag)) {
                    result = offers.get(i);
                    break;
                }
            }
        } 

        if (result == null && offers.size() > 0) {
            result = offers.get(0);
        }

        return result;
    }

    /**
     * Adds to the maps across passes and loads; a repeated id is overwritten with the newer
     * details.
     */
    private void cacheProductDetails(List results) {
        if (productInfoById == null) {
            productInfoById = new HashMap();
        }
        if (productDetailsById == null) {
            productDetailsById = new HashMap();
        }
        for (int i = 0; i < results.size(); i++) {
             ProductDetails info = (ProductDetails) results.get(i);
             if (info != null && info.getProductId() != null) {
                 productInfoById.put(info.getProductId(), ProductCatalog.fromDetails(info));
                 productDetailsById.put(info.getProductId(), info);
             }
        }
    }

    /**
     * Return purchases list
     */
    private void deliverPurchases() {
        config.setProducts(purchasedItems);

        // The first empty result goes to in-app messages instead. On the next call emptyResultSeen
        // lets the empty list through, and a null list takes the message path.
        if (purchasedItems != null && (!purchasedItems.isEmpty() || emptyResultSeen)) {
            Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    // Marks the load finished, then notifies and clears every waiting listener,
                    // all on the main thread.
                    setLoading(true);
                    if (listeners != null) {
                        for (int i = 0; i < listeners.size(); i++) {
                            PurchaseListener listener = (PurchaseListener) listeners.get(i);
                            listener.onProductsLoaded(purchasedItems);
                        }
                        listeners.clear();
                    }
                }
            });
        } else {
            // no products
            emptyResultSeen = true;
            showInAppMessages();
        }
    }

    /**
     * Finds the catalog for the product id, then the entry for the option, falling back to the
     * catalog's first entry. Returns null when the product id has no catalog.
     */
    private ProductInfo findProductInfo( String id, String option) {
        ProductCatalog cat = getCatalogById(id);
        ProductInfo pi = null;
        if (cat != null) {
            if (option != null) {
                pi = cat.getProductById(option);
            }
            if (pi == null) {
                pi = cat.getProductAt(0);
            }
        }
        return pi;
    }

    /**
     * Prefers the offer price; a zero or negative offer price falls back to the base price. For
     * example, offer 0 and base 2990000 give 2990000.
     */
    private long resolvePrice(String id, String option) {
        ProductInfo pi = findProductInfo(id, option);
        long price = pi.getOfferPriceMicros();

        if (price <= 0) {
            price = pi.getPriceMicros();
        }

        return price;
    }

    private String getQueryType() {
        return queryType;
    }

    private void setQueryType(String value) {
        queryType = value;
    }

    private void setLoading(boolean value) {
        loading = value;
    }

    private void setConnected(boolean value) {
        connected = value;
    }

    /**
     * Counts every attempt, the first included, toward the retry limit in onBillingSetupFinished.
     */
    private void startConnection() {
        retryCount++;
        billingClient.startConnection(this);
    }

    /**
     * Clears only the two flags; caches, listeners and the client stay.
     */
    private void resetState() {
        this.setConnected(false);
        this.setLoading(false);
    }

    private void setPurchasedItems(List purchasedItems) {
        this.purchasedItems = purchasedItems;
    }

    /**
     * Creates the list on first use; null values are ignored.
     */
    private void addPurchaseItem(PurchaseInfo value) {
        if (value != null) {
            if (getProductList() == null) {
                setPurchasedItems(new ArrayList());
            }
            purchasedItems.add(value);
        }
    }

    /**
     * Verifies and acknowledges purchases and wraps each as a PurchaseFlavored entry. Each entry
     * is appended to purchasedItems, and only the entries added by this call are returned.
     */
    private ArrayList processPurchases(List purchases, boolean permanent) {
        ArrayList newPurchases = new ArrayList();
        if (purchases != null) {
            for(int i = 0; i < purchases.size(); ++i) {
                Purchase purchase = (Purchase) purchases.get(i);
                if (this.isValidPurchase(purchase)) {
                    this.acknowledgePurchase(purchase);
                    List skus = purchase.getProducts();

                    // Makes one entry per unit of quantity, each taking the product id at the same
                    // index in the purchase's product list.
                    for (int skuIndex = 0; skuIndex < purchase.getQuantity(); ++skuIndex) {
                        String sku = (String) skus.get(skuIndex);
                        String obfuscatedAccountId = null;
                        long price = -1;

                        AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                        if (accountIdentifiers != null) {
                            obfuscatedAccountId = accountIdentifiers.getObfuscatedAccountId();
                            if ("non_empty_tag".equals(obfuscatedAccountId)) {
                                obfuscatedAccountId = null;
                            }

                            // Reads back the price that launchBillingFlow wrote into the
                            // profile-id field; an empty or unparsable value leaves price at -1.
                            String priceStr = accountIdentifiers.getObfuscatedProfileId();
                            if (!TextUtils.isEmpty(priceStr)) {
                                try {
                                    price = Long.parseLong(priceStr);
                                } catch (NumberFormatException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }

                        ProductInfo productInfo = findProductInfo(sku, obfuscatedAccountId);
                        // A recovered positive price overwrites the cached price it was resolved
                        // from: the offer price if the product has one, else the base price.
                        if (productInfo != null && price > 0) {
                            if (productInfo.getOfferPriceMicros() > 0) {
                                productInfo.setOfferPriceMicros(price);
                            } else {
                                productInfo.setPriceMicros(price);
                            }
                        }

                        PurchaseFlavored flavored = PurchaseFlavored.fromPurchase(purchase, productInfo, permanent);

                        // Only live purchases can carry the last request, and only when its
                        // product id matches this one.
                        if (permanent) {
                            PurchaseRequestDetails reqDetails = this.purchaseRequest;
                            if (reqDetails != null && reqDetails.getProductId().equals(sku)) {
                                flavored.setRequestDetails(this.purchaseRequest);
                            }
                        }
                        
                        addPurchaseItem(flavored);
                        newPurchases.add(flavored);
                    }
                }
            }
        }
        return newPurchases;
    }

    private void acknowledgePurchase(Purchase purchase) {
        // Purchases that are already acknowledged are skipped.
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams
                    .newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    int response = billingResult.getResponseCode();
                    String debugMessage = billingResult.getDebugMessage();
                }
            });
        }
    }

    private boolean isValidPurchase(Purchase purchase) {

        // In simulated mode every purchase is rejected, so nothing is recorded or acknowledged.
        if (config.isSimulated()) {
            return false;
        }

        // Only PURCHASED purchases whose JSON and signature pass SignatureVerifier with the
        // state's status value are accepted; PENDING ones return false.
        if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            String signedData = purchase.getOriginalJson();
            String signature = purchase.getSignature();
            if (SignatureVerifier.verifyPurchase(config.getStatus(), signedData, signature)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isSubscribed() {
        return false;
    }

    @Override
    public PurchaseInfo getBillingConfig() {
        // Returns the first recorded purchase of subscription type, or null; each entry is cast to
        // PurchaseFlavored.
        if (getProductList() != null) {
            for (PurchaseInfo value : (List<PurchaseInfo>)getProductList()) {
                if (BillingClient.ProductType.SUBS.equals(((PurchaseFlavored)value).getProductType())) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * Release resources
     */
    @Override
    public void release() {
        // Closes the client and clears the flags; cached details and purchases remain, so the
        // price getters keep answering.
        if (billingClient != null) {
            billingClient.endConnection();
        }
        resetState();
    }

    @Override
    public String getPriceInternal(String productId, String option) {
        // All the price getters go through findProductInfo, so an unknown option falls back to the
        // product's first entry; an unknown product gives null, or -1 for micros.
        ProductInfo productInfo = findProductInfo(productId, option);
        if (productInfo != null) {
            return productInfo.getPrice();
        }
        return null;
    }

    @Override
    public String getPriceTextInternal(String productId, String option) {
        ProductInfo productInfo = findProductInfo(productId, option);
        if (productInfo != null) {
            return productInfo.getPriceText();
        }
        return null;
    }

    @Override
    public long getPriceMicrosInternal(String productId, String option) {
        ProductInfo productInfo = findProductInfo(productId, option);
        if (productInfo != null) {
            return productInfo.getPriceMicros();
        }
        return -1;
    }

    @Override
    public String getCurrencyInternal(String productId, String option) {
        ProductInfo productInfo = findProductInfo(productId, option);
        if (productInfo != null) {
            return productInfo.getCurrency();
        }
        return null;
    }

    @Override
    public String getTrialInternal(String productId, String option) {
        ProductInfo productInfo = findProductInfo(productId, option);
        if (productInfo != null) {
            return productInfo.getTrial();
        }
        return null;
    }

    private Context getContext() {
        // Takes the context of the first waiting listener that has one; once deliverPurchases
        // clears the listeners, this returns null.
        Context context = null;
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); i++) {
                PurchaseListener listener = (PurchaseListener) listeners.get(i);
                if (listener != null && listener.getBillingContext() != null) {
                    context = listener.getBillingContext();
                    break;
                }
            }
        }
        return context;
    }

    private void showInAppMessages() {
        // Without an Activity the messages are skipped and delivery goes ahead directly, now
        // allowed by emptyResultSeen.
        if (getContext() instanceof Activity) {
            Activity activity = (Activity) getContext();

            InAppMessageParams inAppMessageParams = InAppMessageParams.newBuilder()
                    .addInAppMessageCategoryToShow(InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL)
                    .build();
            billingClient.showInAppMessages(activity, inAppMessageParams, new InAppMessageResponseListener() {
                @Override
                public void onInAppMessageResponse(InAppMessageResult inAppMessageResult) {
                    // NO_ACTION_NEEDED delivers the empty list. SUBSCRIPTION_STATUS_UPDATED clears
                    // the flags so queryProducts starts a full new load, with the context read
                    // before that call clears the listener list.
                    if (inAppMessageResult.getResponseCode() == InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED) {
                        deliverPurchases();
                    } else if (inAppMessageResult.getResponseCode() == InAppMessageResult.InAppMessageResponseCode.SUBSCRIPTION_STATUS_UPDATED) {
                        // requery purchases
                        resetState();
                        queryProducts(getContext(), null);
                    }
                }
            });
        } else {
            deliverPurchases();
        }
    }
}
