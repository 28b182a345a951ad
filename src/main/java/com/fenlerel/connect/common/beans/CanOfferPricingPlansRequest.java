package com.fenlerel.connect.common.beans;

import java.util.List;

/**
 * The in-app items Payments.canOfferPricingPlans answers for (see CanOfferPricingPlansResponse).
 */
public class CanOfferPricingPlansRequest {
    private List<String> inapps;

    public List<String> getInapps() {
        return inapps;
    }
}
