package billing.api;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.fenlerel.libs.msbase.billing.ProductInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Builds, from one Play ProductDetails, an ordered list of ProductInfo and, for subscriptions, a
 * map from each sku an offer reports to that offer's ProductInfo. A subscription gets one entry
 * per offer. Any other product type gets one entry built from its one-time offer, with the map
 * left empty.
 */
public class ProductCatalog {

    private List products = new ArrayList();
    /**
     * Filled only for subscriptions, so getProductById returns null for one-time products.
     */
    private HashMap productsById = new HashMap();

    private ProductCatalog() {
    }

    private void addProduct(ProductInfo productInfo) {
        products.add(productInfo);
    }

    private void putProduct(String key, ProductInfo productInfo) {
        productsById.put(key, productInfo);
    }

    public static ProductCatalog fromDetails(ProductDetails productDetails) {
        // Null details give a null catalog, not an empty one.
        if (productDetails == null) return null;
        ProductCatalog catalog = new ProductCatalog();
        if (BillingClient.ProductType.SUBS.equals(productDetails.getProductType())) {
            List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails
                    = productDetails.getSubscriptionOfferDetails();
            // Offers are kept in store order, so the indexes of getProductAt follow that order.
            for(int i = 0; i < subscriptionOfferDetails.size(); i++) {
                ProductInfo productInfo = ProductInfo.fromSubscriptionOffer(subscriptionOfferDetails.get(i));
                catalog.addProduct(productInfo);
                if (productInfo.getSkus() != null) {
                    for (String sku: (List<String>) productInfo.getSkus()) {
                        // A sku that several offers report maps to the last of them.
                        catalog.putProduct(sku, productInfo);
                    }
                }
            }
        } else {
            ProductInfo productInfo = ProductInfo.fromOneTimeOffer(productDetails.getOneTimePurchaseOfferDetails());
            catalog.addProduct(productInfo);
        }
        return catalog;
    }

    public ProductInfo getProductAt(int index) {
        // An index past the end gives null; a negative index throws from the list.
        return index < products.size() ? (ProductInfo) products.get(index) : null;
    }

    public ProductInfo getProductById(String id) {
        return (ProductInfo) productsById.get(id);
    }
}
