package com.fenlerel.connect.common.beans;

import java.util.List;

/**
 * The product, in-app items and keys Payments.getExtendedFeatures reports on.
 */
public class ExtendedFeaturesRequest {
    private String product;
    private List<String> inapps;
    private List<String> keys;

    public String getProduct() {
        return product;
    }

    public List<String> getInapps() {
        return inapps;
    }

    public List<String> getKeys() {
        return keys;
    }
}
