// Stand-in for Google Play Billing (com.android.billingclient:billing, not served here):
// the products a query listed.
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsResult {
    private final List<ProductDetails> productDetailsList;

    private QueryProductDetailsResult(List<ProductDetails> productDetailsList) {
        this.productDetailsList = productDetailsList;
    }

    /**
     * The stand-in lists every product it is asked for, so the second list (products it could not
     * fetch) is always empty and is not kept.
     */
    public static QueryProductDetailsResult create(List<ProductDetails> productDetailsList, List<?> unfetchedProductList) {
        return new QueryProductDetailsResult(productDetailsList);
    }

    public List<ProductDetails> getProductDetailsList() {
        return productDetailsList;
    }
}
