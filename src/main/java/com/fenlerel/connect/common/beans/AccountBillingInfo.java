package com.fenlerel.connect.common.beans;

import com.fenlerel.connect.common.io.Example;
import com.fenlerel.connect.common.io.ResultBuilder;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@Example("")
public class AccountBillingInfo {
    /**
     * Keyed by plan name; setPremiums replaces the whole map rather than merging.
     */
    private Map<String, PremiumSubscription> premiums = new HashMap<>();
    private Map<String, ProductSubscription> products = new HashMap<>();
    /**
     * Keyed by device token, the same strings that the subscription device sets hold.
     */
    private Map<String, Device> devices = new HashMap<>();

    public AccountBillingInfo() {
    }

    /**
     * Builds a filled instance and ignores its argument. The three devices are created first so
     * the subscriptions below can be pointed at them.
     */
    public AccountBillingInfo(String param) {
        for (int i = 0; i < 3; i++) {
            String deviceToken = "msc://" + UUID.randomUUID().toString();
            devices.put(deviceToken, new Device(deviceToken));
        }
        String[] premiumPlans = new String[]{"FILECOMMANDER_PREMIUM"};
        String[] productPlans = new String[]{"OFFICESUITE_NOW"};
        for (String premiumPlan : premiumPlans) {
            premiums.put(premiumPlan, new PremiumSubscription(premiumPlan));
            // The subscription constructor adds three random tokens of its own; clearing them and
            // copying devices.keySet() makes the set name exactly the three devices in this map.
            premiums.get(premiumPlan).getDevices().clear();
            premiums.get(premiumPlan).getDevices().addAll(devices.keySet());
        }
        for (String productPlan : productPlans) {
            // The pricing plan is the literal "business", not the plan key used for the map entry.
            products.put(productPlan, new ProductSubscription("business"));
            products.get(productPlan).getDevices().clear();
            products.get(productPlan).getDevices().clear();
            // After this the product's device set holds the three account device tokens in place
            // of the two random ones its constructor added.
            products.get(productPlan).getDevices().addAll(devices.keySet());
        }
    }

    public Map<String, PremiumSubscription> getPremiums() {
        return premiums;
    }

    public void setPremiums(Map<String, PremiumSubscription> premiums) {
        this.premiums = premiums;
    }

    public Map<String, ProductSubscription> getProducts() {
        return products;
    }

    public void setProducts(Map<String, ProductSubscription> products) {
        this.products = products;
    }

    public Map<String, Device> getDevices() {
        return devices;
    }

    public void setDevices(Map<String, Device> devices) {
        this.devices = devices;
    }

    /**
     * Prints only the map sizes; an instance from the String constructor shows premiums=1,
     * products=1, devices=3.
     */
    @Override
    public String toString() {
        return "AccountBillingInfo{" +
                "premiums=" + premiums.size() +
                ", products=" + products.size() +
                ", devices=" + devices.size() +
                '}';
    }

    /**
     * A registered device identified by its token.
     */
    @Example("token")
    public static class Device {
        private String token;
        private String name;
        private DeviceType type;

        public Device() {

        }

        /**
         * Uses the argument as the token, with a fixed display name and the mobile type.
         */
        public Device(String param) {
            token = param;
            name = "User friendly name of the device";
            type = DeviceType.mobile;
        }

        public Device(String token, String name, DeviceType type) {
            this.token = token;
            this.name = name;
            this.type = type;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public DeviceType getType() {
            return type;
        }

        public void setType(DeviceType type) {
            this.type = type;
        }
    }

    /**
     * Premium entitlement with a validity window and the tokens of the devices it covers.
     */
    @Example("")
    public static class PremiumSubscription {
        private Date validFrom;
        private Date validTo;
        private Set<String> devices = new HashSet<>();

        public PremiumSubscription() {

        }

        /**
         * Ignores its argument. The window runs from 30 days before to 30 days after construction,
         * so the subscription is current when built, and three random device tokens fill the set.
         */
        public PremiumSubscription(String param) {
            validFrom = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30));
            validTo = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30));
            String deviceToken = "msc://" + UUID.randomUUID().toString();
            devices.add(deviceToken);
            devices.add("msc://" + UUID.randomUUID().toString());
            devices.add("msc://" + UUID.randomUUID().toString());
        }

        public Date getValidFrom() {
            return validFrom;
        }

        public void setValidFrom(Date validFrom) {
            this.validFrom = validFrom;
        }

        public Date getValidTo() {
            return validTo;
        }

        public void setValidTo(Date validTo) {
            this.validTo = validTo;
        }

        public Set<String> getDevices() {
            return devices;
        }

        public void setDevices(Set<String> devices) {
            this.devices = devices;
        }
    }

    @Example("")
    public static class ProductSubscription {
        private String pricingPlan;

        private Date validFrom;
        private Date validTo;
        private Set<String> devices = new HashSet<>();

        public ProductSubscription() {

        }

        /**
         * Stores the argument as pricingPlan, uses the same 30-day window on each side of now, and
         * adds two random device tokens.
         */
        public ProductSubscription(String param) {
            pricingPlan = param;
            validFrom = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30));
            validTo = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30));
            String deviceToken = "msc://" + UUID.randomUUID().toString();
            devices.add(deviceToken);
            devices.add("msc://" + UUID.randomUUID().toString());
        }

        public String getPricingPlan() {
            return pricingPlan;
        }

        public void setPricingPlan(String pricingPlan) {
            this.pricingPlan = pricingPlan;
        }

        public Date getValidFrom() {
            return validFrom;
        }

        public void setValidFrom(Date validFrom) {
            this.validFrom = validFrom;
        }

        public Date getValidTo() {
            return validTo;
        }

        public void setValidTo(Date validTo) {
            this.validTo = validTo;
        }

        public Set<String> getDevices() {
            return devices;
        }

        public void setDevices(Set<String> devices) {
            this.devices = devices;
        }
    }

    /**
     * Adds nothing to ResultBuilder.AbstractResultBuilder; it only gives that base a name inside
     * this class.
     */
    public static class BlockableBuider extends ResultBuilder.AbstractResultBuilder {
    }
}
