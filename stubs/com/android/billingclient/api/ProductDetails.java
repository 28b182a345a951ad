// Stand-in for Google Play Billing (com.android.billingclient:billing, not served here):
// a product the billing service listed, priced from the stand-in's store catalogue (catalogue.csv
// beside this file). A subscription has one offer (its base plan, whose offer token is the product
// id) with one pricing phase, its recurring price and billing period; a one-time product has its
// price. A product the catalogue does not hold is listed with no price.
package com.android.billingclient.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ProductDetails {
    private final String productId;
    private final String productType;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    /** The catalogue: product id to its line's fields. */
    private static Map<String, String[]> catalogue;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
        String[] listing = listing(productId);
        String price = listing == null ? null : formatPrice(Long.parseLong(listing[1]), listing[2]);
        if (BillingClient.ProductType.SUBS.equals(productType)) {
            List<PricingPhase> phases = new ArrayList<>();
            if (listing != null) {
                phases.add(new PricingPhase(price, Long.parseLong(listing[1]), listing[2], listing[3]));
            }
            // The offer's tag list is always empty here, whereas Play reports the tags set on the
            // offer.
            subscriptionOfferDetails = Collections.singletonList(
                    new SubscriptionOfferDetails(productId, new ArrayList<>(), new PricingPhases(phases)));
            oneTimePurchaseOfferDetails = null;
        } else {
            subscriptionOfferDetails = null;
            oneTimePurchaseOfferDetails = listing == null ? null
                    : new OneTimePurchaseOfferDetails(price, Long.parseLong(listing[1]), listing[2]);
        }
    }

    /**
     * Play fetches listings from its servers; here each line of catalogue.csv is split on commas
     * into product id, price in micros, currency code and, for a subscription, billing period, and
     * the file is read once and kept for every later lookup.
     */
    private static synchronized String[] listing(String productId) {
        if (catalogue == null) {
            catalogue = new HashMap<>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    ProductDetails.class.getResourceAsStream("catalogue.csv"), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        String[] fields = line.split(",", -1);
                        catalogue.put(fields[0], fields);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return catalogue.get(productId);
    }

    /**
     * The price is formatted with US number conventions (4990000 micros in USD gives "$4.99"),
     * while Play sends a price string the store has already formatted for the buyer.
     */
    private static String formatPrice(long micros, String currency) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(currency));
        return format.format(micros / 1e6);
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final List<String> offerTags;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, List<String> offerTags, PricingPhases pricingPhases) {
            this.offerToken = offerToken;
            this.offerTags = offerTags;
            this.pricingPhases = pricingPhases;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public List<String> getOfferTags() {
            return offerTags;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    /**
     * One phase of a subscription offer: its price and its billing period (ISO 8601, e.g. "P1W").
     */
    public static final class PricingPhase {
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;
        private final String billingPeriod;

        PricingPhase(String formattedPrice, long priceAmountMicros, String priceCurrencyCode, String billingPeriod) {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
            this.billingPeriod = billingPeriod;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public String getBillingPeriod() {
            return billingPeriod;
        }
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        OneTimePurchaseOfferDetails(String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }
}
