package com.fenlerel.libs.msbase.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;

import java.util.List;

/**
 * One priced offer of a Play product. A subscription offer is known by its offer tags (its SKUs);
 * its free phase gives the trial, its last phase the recurring price, and a paid phase before that
 * the offer price. Prices are in micros; -1 means the store gave no price, and an offer price of 0
 * means there is no offer.
 */
public class ProductInfo {
    private String productType;
    private List skus;
    private long priceMicros = -1;
    private long offerPriceMicros = 0;
    private String price;
    private String offerPrice;
    private String currency;
    private String trial;
    private String period;

    private ProductInfo(String productType) {
        this.productType = productType;
    }

    public static ProductInfo fromSubscriptionOffer(ProductDetails.SubscriptionOfferDetails offer) {
        ProductInfo info = new ProductInfo(BillingClient.ProductType.SUBS);
        info.skus = offer.getOfferTags();
        List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
        for (int i = 0; i < phases.size(); i++) {
            ProductDetails.PricingPhase phase = phases.get(i);
            if (i == phases.size() - 1) {
                info.priceMicros = phase.getPriceAmountMicros();
                info.price = phase.getFormattedPrice();
                info.currency = phase.getPriceCurrencyCode();
                info.period = phase.getBillingPeriod();
            } else if (phase.getPriceAmountMicros() == 0) {
                info.trial = phase.getBillingPeriod();
            } else if (info.offerPriceMicros == 0) {
                info.offerPriceMicros = phase.getPriceAmountMicros();
                info.offerPrice = phase.getFormattedPrice();
            }
        }
        return info;
    }

    /**
     * Null details (no price from the store) give an entry whose price is unknown.
     */
    public static ProductInfo fromOneTimeOffer(ProductDetails.OneTimePurchaseOfferDetails offer) {
        ProductInfo info = new ProductInfo(BillingClient.ProductType.INAPP);
        if (offer != null) {
            info.priceMicros = offer.getPriceAmountMicros();
            info.price = offer.getFormattedPrice();
            info.currency = offer.getPriceCurrencyCode();
        }
        return info;
    }

    public List getSkus() {
        return skus;
    }

    public String getProductType() {
        return productType;
    }

    public long getPriceMicros() {
        return priceMicros;
    }

    public void setPriceMicros(long priceMicros) {
        this.priceMicros = priceMicros;
    }

    public long getOfferPriceMicros() {
        return offerPriceMicros;
    }

    public void setOfferPriceMicros(long offerPriceMicros) {
        this.offerPriceMicros = offerPriceMicros;
    }

    /**
     * The formatted price charged first: the offer price when there is an offer, else the regular
     * price.
     */
    public String getPrice() {
        return offerPrice != null ? offerPrice : price;
    }

    /**
     * The formatted regular (recurring) price.
     */
    public String getPriceText() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * The free trial period in ISO 8601 form (e.g. "P1W"), or null without a trial.
     */
    public String getTrial() {
        return trial;
    }

    /**
     * The billing period of the regular price in ISO 8601 form (e.g. "P1Y"), or null.
     */
    public String getPeriod() {
        return period;
    }
}
