/*
 * Holds an offer verdict for each in-app item: a map from item id to an Item that pairs a Status
 * with the Subscription records behind it. Status.toValidateStatus folds the three offer states
 * into the two-state result of Subscriptions.ValidatePlanResponse. The String-argument
 * constructors fill the object with fixed preset entries. The no-argument constructors and setters
 * let a caller or serializer build it field by field. Subscription.put returns the same instance,
 * so payload entries can be chained right after construction.
 */
package com.fenlerel.connect.common.beans;

import com.fenlerel.connect.common.api.Subscriptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CanOfferPricingPlansResponse {

    /**
     * Keyed by in-app item id. It starts as an empty HashMap, so the no-argument constructor
     * yields an empty map rather than null; setStatuses can replace it with any map, including
     * null.
     */
    private Map<String, Item> statuses = new HashMap<>();

    /**
     * Adds three fixed entries: one simple, one no, and one upgrade carrying two subscriptions.
     * Each Subscription gets a fresh HashMap payload, so the chained put calls write into a
     * mutable map. The list from Arrays.asList is fixed-size, so adding to that item's
     * subscriptions later throws UnsupportedOperationException.
     */
    public CanOfferPricingPlansResponse(String x) {
        statuses.put("in.app.item.1", new Item(Status.simple));
        statuses.put("in.app.item.2", new Item(Status.no));
        statuses.put("in.app.item.3", new Item(Status.upgrade, Arrays.asList(
                new CanOfferPricingPlansResponse.Subscription(2, "PLAY_IAP_ACTIVATION", "Google Play", "https://google.com", "1.2.3.4", new HashMap<>())
                        .put("packageName", "packageName")
                        .put("productId", "productId")
                        .put("purchaseToken", "purchaseToken"),
                new CanOfferPricingPlansResponse.Subscription(3, "web_paypal", "Example Store", "https://store.example", "4.3.2.1", new HashMap<>())
                        .put("profileId", "profileId")
                        .put("orderId", "orderId")
        )));
    }

    public CanOfferPricingPlansResponse() {
    }

    public enum Status {
        upgrade, simple, no;

        public Subscriptions.ValidatePlanResponse.Status toValidateStatus() {
            // Only no maps to invalid; upgrade and simple both map to valid.
            return this == no ? Subscriptions.ValidatePlanResponse.Status.invalid : Subscriptions.ValidatePlanResponse.Status.valid;
        }
    }

    public static class Subscription {
        public Subscription() {
        }

        private long id;
        private String origin;
        private String originName;
        private String originManageURL;
        private String inAppItemId;
        /**
         * Starts as a mutable HashMap, so put works on a default-constructed Subscription. The
         * six-argument constructor and setPayload store the caller's map instead, and put then
         * writes into that map.
         */
        private Map<String, String> payload = new HashMap<>();

        public Subscription(String y) {
            origin = "play";
            id = 123456;
            inAppItemId = "a.b.c.d.e.f";
            payload.put("a", "b");
            payload.put("c", "d");
        }

        public Subscription(long id, String origin, String originName, String originManageURL, String inAppItemId, Map<String, String> payload) {
            this.id = id;
            this.origin = origin;
            this.originName = originName;
            this.originManageURL = originManageURL;
            this.inAppItemId = inAppItemId;
            this.payload = payload;
        }

        public long getId() {
            return id;
        }

        public String getOriginName() {
            return originName;
        }

        public String getOriginManageURL() {
            return originManageURL;
        }

        public String getInAppItemId() {
            return inAppItemId;
        }

        public String getOrigin() {
            return origin;
        }

        public Map<String, String> getPayload() {
            return payload;
        }

        /**
         * Adds one payload entry and returns this for chaining; a key already present is
         * overwritten, as Map.put does.
         */
        public Subscription put(String packageName, String packageName1) {
            payload.put(packageName, packageName1);
            return this;
        }

        public void setId(long id) {
            this.id = id;
        }

        public void setInAppItemId(String inAppItemId) {
            this.inAppItemId = inAppItemId;
        }

        public void setOrigin(String origin) {
            this.origin = origin;
        }

        public void setOriginManageURL(String originManageURL) {
            this.originManageURL = originManageURL;
        }

        public void setOriginName(String originName) {
            this.originName = originName;
        }

        public void setPayload(Map<String, String> payload) {
            this.payload = payload;
        }
    }

    public static class Item {
        public Item() {
        }

        private Status status;
        /**
         * Defaults to an empty mutable list, which Item(Status) keeps; Item(Status, List) stores
         * the passed list as is.
         */
        private List<Subscription> subscriptions = new ArrayList<>();

        public Status getStatus() {
            return status;
        }

        public List<Subscription> getSubscriptions() {
            return subscriptions;
        }

        public void setStatus(Status status) {
            this.status = status;
        }

        public void setSubscriptions(List<Subscription> subscriptions) {
            this.subscriptions = subscriptions;
        }

        public Item(Status status) {
            this.status = status;
        }

        public Item(Status status, List<Subscription> subscriptions) {
            this.status = status;
            this.subscriptions = subscriptions;
        }
    }

    public Map<String, Item> getStatuses() {
        return statuses;
    }

    public void setStatuses(Map<String, Item> statuses) {
        this.statuses = statuses;
    }
}
