/*
 * Declares a payments command interface and the data types its commands take and return. Each
 * interface method carries annotations for its command name, parameter names and examples, and
 * some also carry user authorisation and a builder class named in @Blockable; as an interface it
 * holds no implementations. FeaturesResult is the central result: BulkFeatureResult and
 * ExtendedFeaturesResult group several of them by string key, it holds lists of
 * ExpiringSubscription and ExpiredSubscription, and ValidPayment converts its status. PaymentIn
 * extends PaymentBase to carry an incoming payment. Most data types pair a no-argument constructor
 * with one that takes an ignored String and fills fixed values.
 */
package com.fenlerel.connect.common.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fenlerel.connect.common.beans.CanOfferPricingPlansRequest;
import com.fenlerel.connect.common.beans.CanOfferPricingPlansResponse;
import com.fenlerel.connect.common.beans.ConsumableType;
import com.fenlerel.connect.common.beans.DeviceType;
import com.fenlerel.connect.common.beans.ExtendedFeaturesRequest;
import com.fenlerel.connect.common.beans.MicrosoftSubscriptionId;
import com.fenlerel.connect.common.beans.MicrosoftUpgradeResponse;
import com.fenlerel.connect.common.beans.PricingPlanConfigs;
import com.fenlerel.connect.common.io.Authorisation;
import com.fenlerel.connect.common.io.Blockable;
import com.fenlerel.connect.common.io.Command;
import com.fenlerel.connect.common.io.Description;
import com.fenlerel.connect.common.io.Example;
import com.fenlerel.connect.common.io.Param;
import com.fenlerel.connect.common.io.Path;
import com.fenlerel.connect.common.io.ResultBuilder;
import com.fenlerel.connect.common.io.Server;
import com.fenlerel.connect.common.io.Zip;
import com.fenlerel.connect.common.util.SizeUnit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@Path("payments")
@Server(resource = "/api", value = Server.Type.connect)
public interface Payments {

    @Command("get-plans-by-inapps")
    @Example("")
    @Description("Retrieve detailed information about pricing plans based on inapp ids array")
    @NonNull PricingPlanConfigs getPlansByInApps(
            @Param("product")
            @Description("Pricing plan product")
            @Example("OFFICESUITE_NOW")
            String product,
            @Param("inapps")
            @Description("List of inapp items as strings")
            @Example("['a.b.c', 'd.e.f']")
            List<String> inApps);

    @Command("get-channel-products")
    @Example("")
    @Description("Retrieve list of all channel products associated with the caller device")
    @NonNull List<ChannelProductActivation> getChannelProducts(
            @Param("request")
            @Description("Request, leave null for now")
            @Nullable ChannelProductsRequest request);

    @Command("can-offer-pricing-plans")
    @Example("")
    @Description("Implement API method to determine pricing plans selling options for the clients.")
    @NonNull
    CanOfferPricingPlansResponse canOfferPricingPlans(
            @Param("request")
            @Description("Request, leave null for now")
            @NonNull CanOfferPricingPlansRequest request);

    @Command("get-features")
    @Example("features")
    @Description("Load subscription features for account. ")
    @NonNull
    @Authorisation(Authorisation.Type.user)
    @Blockable(FeaturesResult.BlockableBuilder.class)
    FeaturesResult getFeatures(
            @Param("product")
            @Example("OFFICESUITE_NOW")
            @NonNull String product);

    @Command("get-features-inapp")
    @Example("features-for-inapp")
    @Description("Load features for inapp")
    @NonNull
    FeaturesResult getFeatures(
            @Param("product")
            @Example("OFFICESUITE_NOW")
            @NonNull String product,
            @Param("inappid")
            @Example("com.fenlerel.office.oneoff")
            @NonNull String inappid);

    /**
     * Returns a BulkFeatureResult, which holds the account-level FeaturesResult in user (possibly
     * null) and a map from string key to FeaturesResult in inapps. The inAppItemIds list has no
     * nullness annotation, unlike product.
     */
    @Command("get-bulk-features")
    @Example("features")
    @Description("Load subscription features for account and for inApp items.")
    @NonNull
    BulkFeatureResult getBulkFeatures(
            @Param("product")
            @Example("OFFICESUITE_NOW")
            @Description("Product identifier")
            @NonNull String product,
            @Param("in-app-items")
            @Example({"2", "5"})
            @Description("List of ids for inApp items, for which to return features.")
            List<String> inAppItemIds);

    /**
     * Has the same shape as get-bulk-features plus a paymentIds list. It returns the same
     * BulkFeatureResult type, which has no slot keyed by payment; ExtendedFeaturesResult is the
     * result type that has a payments map.
     */
    @Command("get-all-features")
    @Example("features")
    @Description("Load subscription features for account and for inApp items.")
    @NonNull
    BulkFeatureResult getAllFeatures(
            @Param("product")
            @Example("OFFICESUITE_NOW")
            @Description("Product identifier")
            @NonNull String product,
            @Param("in-app-items")
            @Example({"2", "5"})
            @Description("List of ids for inApp items, for which to return features.")
            List<String> inAppItemIds,
            @Param("payments")
            @Example({"GPA.1.2.3", "GPA.3.2.1"})
            @Description("List of payment ids, for which to return features.")
            List<String> paymentIds);

    /**
     * Takes a single ExtendedFeaturesRequest and answers with ExtendedFeaturesResult, which groups
     * FeaturesResult values under user, inapps, keys and payments and also lists
     * SubscriptionResult entries.
     */
    @Command("get-extended-features")
    @Description("Load extended features for product, inapps and keys.")
    @NonNull
    ExtendedFeaturesResult getExtendedFeatures(
            @Param("extended-features-request")
            @Description("Object containing product, inapps and keys for which the client would like to obtain information")
            ExtendedFeaturesRequest extendedFeaturesRequest);

    @Command("has-valid-payment")
    @Example("test")
    @NonNull
    @Authorisation(Authorisation.Type.user)
    @Blockable(ResultBuilder.ValidPaymentStatus.class)
    ValidPaymentStatus hasValidPayment(
            @Param("product-id")
            @Example("office_suite_premium")
            @NonNull String productId);

    @Command("save-payment")
    @Description("")
    @Example("yes")
    @NonNull
    @Authorisation(Authorisation.Type.user)
    @Blockable(ResultBuilder.SavePaymentResult.class)
    SavePaymentResult savePayment(
            @Param("payment")
            @Zip
            @Example("valid-payment")
            @NonNull PaymentIn payment);


    @Command("save-payments")
    @Description({
            "Saves multiple payments",
            "Returns map - payemntId to SavePaymentResult",
    })
    @Example({"123456", "123457"})
    @NonNull
    @Authorisation(Authorisation.Type.user)
    @Blockable(ResultBuilder.SavePaymentResult.class)
    Map<String, SavePaymentResult> savePayments(
            @Param("payments")
            @Zip
            @Example({"payment1", "payment2"})
            @NonNull List<PaymentIn> payment);

    @Command("update-payment")
    @Description("Ping payment on create of application. Validity will be extended with X days")
    @Nullable
    @Authorisation(Authorisation.Type.user)
    @Blockable(ResultBuilder.Void.class)
    Void updatePayment(
            @Param("payment")
            @Example("1234567890")
            @NonNull String paymentId,
            @Param("status")
            @Example("valid")
            @NonNull UpdatePaymentStatus status
    );

    @Command("load-payment-info")
    @Description("Method to extract information about a payment of the current user")
    @Example("")
    @NonNull
    @Authorisation(Authorisation.Type.user)
    @Blockable(ResultBuilder.Void.class)
    PaymentInfo loadPaymentInfo(
            @Param("payment")
            @Description("string id of the payment")
            @Example("1234567890")
            @NonNull String paymentId);

    @Command("load-payments-info")
    @Description("Method to extract information about payments of the current user")
    @Example({"a", "b"})
    @NonNull
    @Authorisation(Authorisation.Type.user)
    @Blockable(ResultBuilder.EmptyList.class)
    List<PaymentInfo> loadPaymentsInfo(
            @Param("filter")
            @Description("filter payments returned")
            @Example("filter")
            @Nullable PaymentsFilter filter
    );


    @Command("get-pricing-info")
    @Example("")
    @Description("Get pricing info")
    @NonNull
    PricingInfo getPricingInfo(
            @Param("inAppIds")
            @Description("Array of inAppIds")
            @NonNull List<String> inAppIds);

    /**
     * Takes no parameters and is marked for user authorisation. UploadLevelResult holds a level
     * string with sets of MIME types and file extensions.
     */
    @Command("get-upload-level")
    @Example("uploadLevel")
    @Description("Method to get the information which are the allowed file types in Drive that can be uploaded")
    @Authorisation(Authorisation.Type.user)
    @NonNull UploadLevelResult getUploadLevel();

    @Command("extend-microsoft-subscription")
    @Description("Method to cancel an existing subscription and extend a new one with X number of days.")
    @Nullable
    MicrosoftUpgradeResponse upgradeMicrosoftSubscription(
            @Param("subscription-to-cancel")
            @NonNull
            MicrosoftSubscriptionId subscriptionToCancel,
            @Param("subscription-to-extend")
            @NonNull
            MicrosoftSubscriptionId subscriptionToExtend,
            @Param("num-days")
            @NonNull
            @Example("15")
            Integer numDays
    );

    /**
     * Mutable bean that describes one priced item. Every field is a boxed type, so each one may be
     * null, as it is after the no-argument constructor.
     */
    class PricingInfoItem {

        /**
         * Period string (ex.: "monthly", "yearly")
         */
        private String billingPeriod;

        /**
         * Trial period (in milliseconds)
         */
        private Long trialPeriod;

        /***
         * Number of accounts
         */
        private Integer numberOfAccounts;

        /**
         * Storage in bytes
         */
        private Long storageInBytes;

        /**
         * Number of allowed PC devices
         */
        private Integer displayDevicesPC;

        /**
         * Number of allowed Mobile devices
         */
        private Integer displayDevicesMobile;

        /**
         * PayPro product ID
         */
        private Long payProProductID;

        /**
         * Leaves every field null.
         */
        public PricingInfoItem() {}

        /**
         * Ignores its argument and fills each field with fixed values.
         */
        public PricingInfoItem(String unused) {
            billingPeriod = "monthly";
            // Seven days in milliseconds: 7 × 86,400,000 = 604,800,000, matching the millisecond
            // unit documented on trialPeriod.
            trialPeriod = TimeUnit.DAYS.toMillis(7);
            numberOfAccounts = 1;
            // SizeUnit.parse converts the size text into the Long byte count stored in
            // storageInBytes.
            storageInBytes = SizeUnit.parse("20gb");
            displayDevicesPC = 2;
            displayDevicesMobile = 5;
            payProProductID = 75414L;

        }

        /**
         * Period string
         *
         * @return Period string (ex.: "monthly", "yearly")
         */
        public String getBillingPeriod() {
            return billingPeriod;
        }

        public Integer getDisplayDevicesMobile() {
            return displayDevicesMobile;
        }

        public Integer getDisplayDevicesPC() {
            return displayDevicesPC;
        }

        public Integer getNumberOfAccounts() {
            return numberOfAccounts;
        }

        public Long getPayProProductID() {
            return payProProductID;
        }

        /**
         * Storage in bytes
         *
         * @return Storage in bytes
         */
        public Long getStorageInBytes() {
            return storageInBytes;
        }

        /**
         * Trial period in milliseconds
         *
         * @return Trial period (in milliseconds)
         */
        public Long getTrialPeriod() {
            return trialPeriod;
        }

        /**
         * Period string
         *
         * @param billingPeriod Period string (ex.: "monthly", "yearly")
         */
        public void setBillingPeriod(final String billingPeriod) {
            this.billingPeriod = billingPeriod;
        }

        /**
         * @param displayDevicesMobile Number of allowed Mobile devices
         */
        public void setDisplayDevicesMobile(final Integer displayDevicesMobile) {
            this.displayDevicesMobile = displayDevicesMobile;
        }

        /**
         * @param displayDevicesPC Number of allowed PC devices
         */
        public void setDisplayDevicesPC(final Integer displayDevicesPC) {
            this.displayDevicesPC = displayDevicesPC;
        }

        /***
         * @param numberOfAccounts Number of accounts
         */
        public void setNumberOfAccounts(final Integer numberOfAccounts) {
            this.numberOfAccounts = numberOfAccounts;
        }

        /**
         * @param payProProductID PayPro product ID
         */
        public void setPayProProductID(final Long payProProductID) {
            this.payProProductID = payProProductID;
        }

        /**
         * Storage in bytes
         *
         * @param storageInBytes Storage in bytes
         */
        public void setStorageInBytes(final Long storageInBytes) {
            this.storageInBytes = storageInBytes;
        }

        /**
         * Trial period in milliseconds
         *
         * @param trialPeriodMillis Trial period in milliseconds
         */
        public void setTrialPeriod(final Long trialPeriodMillis) {
            // Stores the value as given, with no unit conversion, so callers must already pass
            // milliseconds, for example TimeUnit.DAYS.toMillis(7).
            trialPeriod = trialPeriodMillis;
        }
    }

    /**
     * Holds one PricingInfoItem per string key. The no-argument constructor starts with an empty
     * HashMap, so getInfoPerInApp returns non-null until setInfoPerInApp replaces the map,
     * possibly with null.
     */
    class PricingInfo {

        private Map<String, PricingInfoItem> infoPerInApp;

        public PricingInfo() { infoPerInApp = new HashMap<>(); }

        /**
         * Ignores its argument and adds two entries under fixed keys. Each entry is a separately
         * built PricingInfoItem, so changing the fields of one leaves the other unchanged.
         */
        public PricingInfo(String unused) {
            infoPerInApp = new HashMap<>();
            infoPerInApp.put("aaa", new PricingInfoItem(""));
            infoPerInApp.put("bbb", new PricingInfoItem(""));
        }

        /**
         * Returns the stored map itself, not a copy, so entries a caller adds or removes through
         * it change this object.
         */
        public Map<String, PricingInfoItem> getInfoPerInApp() {
            return infoPerInApp;
        }

        /**
         * Stores the caller's map reference as is, so later changes the caller makes to that map
         * show through here.
         */
        public void setInfoPerInApp(final Map<String, PricingInfoItem> infoPerInApp) {
            this.infoPerInApp = infoPerInApp;
        }
    }

    /**
     * Declares no fields or methods. In this interface it serves only as the type of the
     * get-channel-products request parameter.
     */
    class ChannelProductsRequest {
    }

    /**
     * Mutable bean for one channel product activation: the time it was activated plus string name,
     * channel, country, product and a URL for rating the product.
     */
    class ChannelProductActivation {
        private Date activated;
        private String name;
        private String channel;
        private String country;
        private String product;
        private String rateProductUrl;

        public ChannelProductActivation() {}

        /**
         * Ignores its argument and delegates to the six-argument constructor with fixed values.
         * The activated time is the current moment of construction.
         */
        public ChannelProductActivation(String unused) {
            this(
                    new Date(),
                    "UK Amazon 2021 personal",
                    "amazon",
                    "UK",
                    "B07YL26SD9",
                    "https://www.amazon.co.uk/review/create-review/?ie=UTF8&channel=glance-detail&asin=B07YL26SD9"
                    );
        }

        /**
         * Assigns all six fields directly. The Date is stored by reference, so if the caller later
         * mutates that Date, this activation changes too.
         */
        public ChannelProductActivation(Date activated, String name, String channel,
                                        String country, String product, String rateProductUrl) {
            this.activated = activated;
            this.name = name;
            this.channel = channel;
            this.country = country;
            this.product = product;
            this.rateProductUrl = rateProductUrl;
        }

        public Date getActivated() {
            return activated;
        }

        public String getChannel() {
            return channel;
        }

        public String getCountry() {
            return country;
        }

        public String getName() {
            return name;
        }

        public String getProduct() {
            return product;
        }

        public String getRateProductUrl() {
            return rateProductUrl;
        }

        /**
         * Stores the Date by reference, without a defensive copy.
         */
        public void setActivated(Date activated) {
            this.activated = activated;
        }

        public void setChannel(String channel) {
            this.channel = channel;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setProduct(String product) {
            this.product = product;
        }

        public void setRateProductUrl(String rateProductUrl) {
            this.rateProductUrl = rateProductUrl;
        }
    }

    /**
     * The two statuses that update-payment accepts for its status parameter.
     */
    enum UpdatePaymentStatus {
        valid,
        finished,
    }

    /**
     * Payment validity values returned inside ValidPaymentStatus. fromFeaturesResultStatus never
     * returns paymentNotUpdatedRecently, so that value appears only where it is set directly.
     */
    enum ValidPayment {yes, no, tooManyDevices, paymentExpired, paymentNotUpdatedRecently;
        /**
         * Returns a payment status as one of {yes, no, paymentExpired, tooManyDevices} converted
         * from the corresponding FeaturesResult.Status.
         *
         * <ul>
         *     <li>yes -> yes</li>
         *     <li>no -> no</li>
         *     <li>expired -> paymentExpired</li>
         *     <li>tooManyDevices -> tooManyDevices</li>
         *     <li><i>default</i> -> null</li>
         * </ul>
         *
         * @param status The FeaturesResult.Status for which to return a converted payment status.
         *               NOTE: providing a null value will throw NullPointerException!
         * @return One of the converted valid payment statuses or null for <i>default</i>
         */
        public static ValidPayment fromFeaturesResultStatus(FeaturesResult.Status status) {
            // FeaturesResult.Status declares exactly four constants and each one has a case, so
            // the default branch returns null only for a constant added to that enum later. Adding
            // one there means revisiting this switch.
            switch(status) {
                case yes:
                    return ValidPayment.yes;
                case no:
                    return ValidPayment.no;
                case tooManyDevices:
                    return ValidPayment.tooManyDevices;
                case expired:
                    return ValidPayment.paymentExpired;
                default:
                    return null;
            }
        }
    }

    /**
     * Outcome of saving one payment: a Status and, for the another-user case, that user's id.
     * Nothing ties the two fields together, so any status may be paired with any id or with none.
     */
    @SuppressWarnings("unused")
    @Example("")
    class SavePaymentResult {
        public enum Status {
            ok,
            paymentAlreadyExistsForThisUser,
            paymentAlreadyExistsForAnotherUser,
            invalidPayment,
        }

        private Status status;
        private String anotherUserId;

        /**
         * Leaves both status and anotherUserId null.
         */
        public SavePaymentResult() {
        }

        public SavePaymentResult(Status status) {
            this.status = status;
        }

        public SavePaymentResult(Status status, String anotherUserId) {
            this.status = status;
            this.anotherUserId = anotherUserId;
        }

        /**
         * Ignores its argument and, like the no-argument constructor, leaves both fields null.
         */
        public SavePaymentResult(String unused) {
        }

        public String getAnotherUserId() {
            return anotherUserId;
        }

        public Status getStatus() {
            return status;
        }

        public void setAnotherUserId(String anotherUserId) {
            this.anotherUserId = anotherUserId;
        }

        public void setStatus(Status status) {
            this.status = status;
        }

        /**
         * Appends the other user's id only when it is set. Example:
         * paymentAlreadyExistsForAnotherUser with id "u1" gives
         * "paymentAlreadyExistsForAnotherUser; (other user: u1)", while a null status with no id
         * prints "null".
         */
        public String toString() {
            String userPart = anotherUserId == null ? "" : "; (other user: " + anotherUserId + ")";
            return status + userPart;
        }
    }

    /**
     * Result of has-valid-payment: a ValidPayment value and an optional expiry Date, both null
     * after either of the first two constructors.
     */
    @Example("")
    class ValidPaymentStatus {
        private ValidPayment status;
        private Date expires;

        public ValidPaymentStatus() {
        }

        /**
         * Ignores its argument, and both fields stay null.
         */
        public ValidPaymentStatus(String unused) {
        }

        public ValidPaymentStatus(ValidPayment status) {
            this.status = status;
        }

        public ValidPaymentStatus(ValidPayment status, Date expires) {
            this.status = status;
            this.expires = expires;
        }

        public Date getExpires() {
            return expires;
        }

        public ValidPayment getStatus() {
            return status;
        }

        public void setExpires(Date expires) {
            this.expires = expires;
        }

        public void setStatus(ValidPayment status) {
            this.status = status;
        }

        /**
         * Joins status and expiry with a tab and drops the expiry part when it is null. Status yes
         * with no expiry prints "yes", and a null status prints "null".
         */
        public String toString() {
            return status + (expires != null ? "\t" + expires : "");
        }
    }

    /**
     * Incoming payment for save-payment and save-payments. It adds no fields to PaymentBase, only
     * constructors and a factory.
     */
    @Description(value = {"Representation of the payment",
            "'trial' field must be used only by web payments to indicate trial/non-trial payments"})
    @Example("")
    class PaymentIn extends PaymentBase {
        public PaymentIn() {
        }

        // Passes the ignored String to PaymentBase, whose matching constructor fills fixed values
        // with a fresh random id and a 30-day validity window.
        public PaymentIn(String unused) {
            super(unused);
        }

        // trial is not a parameter here, so it stays null until setTrial is called.
        public PaymentIn(String id, String product, Date validFrom, Date validTo, String origin,
                         String inAppItemId, Map<String, String> payload) {
            super(id, product, validFrom, validTo, origin, inAppItemId, payload);
        }

        // Copy constructor: starts from PaymentBase's no-argument constructor, then copies every
        // field through setters. The payload is copied into a new HashMap, so changing the copy's
        // entries leaves the source untouched. The Date objects are shared, so mutating one Date
        // affects both payments. A null payload stays null, and a null argument throws
        // NullPointerException on the first getter.
        public PaymentIn(PaymentIn payment) {
            setTrial(payment.getTrial());
            setValidTo(payment.getValidTo());
            setValidFrom(payment.getValidFrom());
            setOrigin(payment.getOrigin());
            setInAppItemId(payment.getInAppItemId());
            setId(payment.getId());
            setProduct(payment.getProduct());
            setPayload(payment.getPayload() == null ? null : new HashMap<>(payment.getPayload()));
        }

        public static PaymentIn create(final String inAppItemId, final TimeUnit timeUnit,
                                       final long validPeriod) {
            return new PaymentIn("test://" + UUID.randomUUID().toString(),
                    null,
                    new Date(),
                    new Date(System.currentTimeMillis() + timeUnit.toMillis(validPeriod)),
                    "test source", inAppItemId, new HashMap<>());
        }
    }

    /**
     * Filter for load-payments-info. Every field is nullable, and both the no-argument and the
     * String constructor leave all three null.
     */
    @Example("")
    class PaymentsFilter {
        private FilterType type;
        private Date createdMin;
        private Date createdMax;

        public PaymentsFilter() {
        }

        public PaymentsFilter(FilterType type, Date createdMin, Date createdMax) {
            this.type = type;
            this.createdMin = createdMin;
            this.createdMax = createdMax;
        }

        /**
         * Ignores its argument; type and both date bounds stay null.
         */
        public PaymentsFilter(String unused) {
        }

        public Date getCreatedMax() {
            return createdMax;
        }

        public Date getCreatedMin() {
            return createdMin;
        }

        public FilterType getType() {
            return type;
        }

        public void setCreatedMax(Date createdMax) {
            this.createdMax = createdMax;
        }

        public void setCreatedMin(Date createdMin) {
            this.createdMin = createdMin;
        }

        public void setType(FilterType type) {
            this.type = type;
        }

        /**
         * Prints all three fields even when they are null, for example "type activeOnly; min date
         * null; max date null".
         */
        public String toString() {
            FilterType t = getType();
            Date min = getCreatedMin();
            Date max = getCreatedMax();
            return "type " + t + "; min date " + min + "; max date " + max;
        }

        public enum FilterType {
            activeOnly, inactiveOnly, all
        }
    }

    /**
     * Read model of one payment, returned by load-payment-info and load-payments-info. Beside id,
     * origin, validity dates, inapp id and payload it carries a created time, a two-value Status,
     * device names and tokens, an info link and display names.
     */
    @Example("")
    class PaymentInfo {
        public enum Status {
            valid, canceledOrExpired
        }

        private String id;
        private String origin;
        private Date validFrom;
        private Date validTo;
        private Date created;
        private Status status;
        private String inAppItemId;
        private Map<String, String> payload;
        private List<String> deviceNames;
        private Map<String, String> deviceTokens;
        private String infoLink;
        private String productDisplayName;
        private String expiresDisplayName;

        public PaymentInfo() {
        }

        /**
         * Ignores its argument, and every field stays null.
         */
        public PaymentInfo(String unused) {
        }

        /**
         * Stores all thirteen arguments by reference; the maps, the list and the Dates are not
         * copied.
         */
        public PaymentInfo(String id, String origin, Date validFrom, Date validTo, Date created, Status status, String inAppItemId,
                           Map<String, String> payload, List<String> deviceNames, Map<String, String> deviceTokens, String infoLink,
                           String productDisplayName, String expiresDisplayName) {
            this.id = id;
            this.origin = origin;
            this.validFrom = validFrom;
            this.validTo = validTo;
            this.created = created;
            this.status = status;
            this.inAppItemId = inAppItemId;
            this.payload = payload;
            this.deviceNames = deviceNames;
            this.deviceTokens = deviceTokens;
            this.infoLink = infoLink;
            this.productDisplayName = productDisplayName;
            this.expiresDisplayName = expiresDisplayName;
        }

        public Date getCreated() {
            return created;
        }

        public List<String> getDeviceNames() {
            return deviceNames;
        }

        public Map<String, String> getDeviceTokens() {
            return deviceTokens;
        }

        public String getExpiresDisplayName() {
            return expiresDisplayName;
        }

        public String getId() {
            return id;
        }

        public String getInAppItemId() {
            return inAppItemId;
        }

        public String getInfoLink() {
            return infoLink;
        }

        public String getOrigin() {
            return origin;
        }

        public Map<String, String> getPayload() {
            return payload;
        }

        public String getProductDisplayName() {
            return productDisplayName;
        }

        public Status getStatus() {
            return status;
        }

        public Date getValidFrom() {
            return validFrom;
        }

        public Date getValidTo() {
            return validTo;
        }

        public void setCreated(Date created) {
            this.created = created;
        }

        public void setDeviceNames(List<String> deviceNames) {
            this.deviceNames = deviceNames;
        }

        public void setDeviceTokens(Map<String, String> deviceTokens) {
            this.deviceTokens = deviceTokens;
        }

        public void setExpiresDisplayName(String expiresDisplayName) {
            this.expiresDisplayName = expiresDisplayName;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setInAppItemId(String inAppItemId) {
            this.inAppItemId = inAppItemId;
        }

        public void setInfoLink(String infoLink) {
            this.infoLink = infoLink;
        }

        public void setOrigin(String origin) {
            this.origin = origin;
        }

        public void setPayload(Map<String, String> payload) {
            this.payload = payload;
        }

        public void setProductDisplayName(String productDisplayName) {
            this.productDisplayName = productDisplayName;
        }

        public void setStatus(Status status) {
            this.status = status;
        }

        public void setValidFrom(Date validFrom) {
            this.validFrom = validFrom;
        }

        public void setValidTo(Date validTo) {
            this.validTo = validTo;
        }

        /**
         * Wraps string fields in single quotes and prints maps, the list and Dates through their
         * own toString. A null in a quoted field appears as 'null', and elsewhere as plain null.
         */
        public String toString() {
            return "PaymentInfo{" +
                    "id='" + id + '\'' +
                    ", origin='" + origin + '\'' +
                    ", validFrom=" + validFrom +
                    ", validTo=" + validTo +
                    ", created=" + created +
                    ", status=" + status +
                    ", inAppItemId='" + inAppItemId + '\'' +
                    ", payload=" + payload +
                    ", deviceNames=" + deviceNames +
                    ", deviceTokens=" + deviceTokens +
                    ", infoLink='" + infoLink + '\'' +
                    ", productDisplayName='" + productDisplayName + '\'' +
                    ", expiresDisplayName='" + expiresDisplayName + '\'' +
                    '}';
        }
    }

    /**
     * Shared payment fields. trial is the only field no constructor sets, so it stays null until
     * setTrial is called.
     */
    class PaymentBase {
        public static final String SAMPLE_ID = "1234567890";

        private String id;
        private String product;
        private Date validFrom;
        private Date validTo;
        private String origin;
        private String inAppItemId;
        private Map<String, String> payload;
        private Boolean trial;

        public PaymentBase() {
        }

        /**
         * Assigns the seven values directly, with no validation or copying, and leaves trial null.
         */
        public PaymentBase(String id, String product, Date validFrom, Date validTo, String origin,
                           String inAppItemId, Map<String, String> payload) {
            this.id = id;
            this.product = product;
            this.validFrom = validFrom;
            this.validTo = validTo;
            this.origin = origin;
            this.payload = payload;
            this.inAppItemId = inAppItemId;
        }

        /**
         * Ignores its argument and fills fixed values: a fresh random UUID id, no product, and
         * validTo 30 days (2,592,000,000 ms) after its own clock read. Because validFrom reads the
         * clock first, the window can be a few milliseconds longer than 30 days.
         */
        public PaymentBase(String unused) {
            id = UUID.randomUUID().toString();
            product = null;
            validFrom = new Date(System.currentTimeMillis());
            validTo = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30));
            origin = "PAYPAL_ACTIVATION";
            // Each instance gets its own mutable HashMap payload holding two fixed entries.
            payload = new HashMap<>();
            payload.put("paymentId", "PAY-4DS7131800961802SK6IFHWY");
            payload.put("createTime", "2016-07-21T04:47:32Z");
            inAppItemId = "com.fenlerel.web.officepremium.paypal.subscription.yearly";
        }

        public String getId() {
            return id;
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

        public String getProduct() {
            return product;
        }

        /**
         * Boxed Boolean where null means not set, which differs from false; unboxing a null value
         * directly throws NullPointerException.
         */
        public Boolean getTrial() {
            return trial;
        }

        public Date getValidFrom() {
            return validFrom;
        }

        public Date getValidTo() {
            return validTo;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setInAppItemId(String inAppItemId) {
            this.inAppItemId = inAppItemId;
        }

        public void setOrigin(String origin) {
            this.origin = origin;
        }

        public void setPayload(Map<String, String> payload) {
            this.payload = payload;
        }

        public void setProduct(String product) {
            this.product = product;
        }

        public void setTrial(Boolean trial) {
            this.trial = trial;
        }

        public void setValidFrom(Date validFrom) {
            this.validFrom = validFrom;
        }

        public void setValidTo(Date validTo) {
            this.validTo = validTo;
        }

        /**
         * Starts from Object's toString (class name, '@' and hex hash code), then appends the
         * fields inside braces. trial is not printed.
         */
        public String toString() {
            StringBuilder b = new StringBuilder(super.toString());
            b.append("{").
                    append("id").append("=").append(id).
                    append(" product").append("=").append(product).
                    append(" validFrom").append("=").append(validFrom).
                    append(" validTo").append("=").append(validTo).
                    append(" origin").append("=").append(origin).
                    append(" inAppItemId").append("=").append(inAppItemId).
                    append(" payload").append("=").append(payload).
                    append("}");
            return b.toString();
        }
    }

    /**
     * Result of get-upload-level: a level string plus sets of allowed MIME types and extensions.
     * The no-argument constructor starts both sets empty, so they are non-null, while the
     * three-argument constructor stores whatever sets it gets, including null.
     */
    @Example("")
    class UploadLevelResult {
        private String level;
        private Set<String> mimeTypes;
        private Set<String> extensions;

        public UploadLevelResult() {
            this.mimeTypes = new HashSet<>();
            this.extensions = new HashSet<>();
        }

        public UploadLevelResult(String level, Set<String> mimeTypes, Set<String> extensions) {
            this.level = level;
            this.mimeTypes = mimeTypes;
            this.extensions = extensions;
        }

        public Set<String> getExtensions() {
            return extensions;
        }

        public String getLevel() {
            return level;
        }

        public Set<String> getMimeTypes() {
            return mimeTypes;
        }

        public void setExtensions(Set<String> extensions) {
            this.extensions = extensions;
        }

        public void setLevel(String level) {
            this.level = level;
        }

        public void setMimeTypes(Set<String> mimeTypes) {
            this.mimeTypes = mimeTypes;
        }
    }

    /**
     * Feature and entitlement snapshot: status, expiry, plan names, string feature and setting
     * maps, device counts per DeviceType, storage and quota limits, and expiring or expired
     * subscriptions. The constructors set different subsets of fields, and the rest keep their
     * field defaults.
     */
    @Example("")
    class FeaturesResult {
        /**
         * Four states. ValidPayment.fromFeaturesResultStatus has a case for each one, so a new
         * constant here needs a matching case there.
         */
        public enum Status {yes, expired, tooManyDevices, no}

        public enum ValiditySource {
            payment, key, other
        }

        private Status status;
        private Date expires;
        private String pricingPlanName;
        private String pricingPlanShortTitle;
        private String consumableOnlyPlan;
        private Map<String, String> features;
        /**
         * available, numDevices and displayNumDevices start as empty maps for constructors that
         * don't set them. The eleven-argument constructor and the device-map constructor overwrite
         * some of them with their arguments, which may be null.
         */
        private Map<String, String> available = new HashMap<>();

        private Map<String, String> settings;
        private Map<DeviceType, Integer> numDevices = new HashMap<>();
        private Map<DeviceType, Integer> displayNumDevices = new HashMap<>();
        /**
         * -1 survives every constructor, and only setNumberOfAccounts changes it.
         */
        private Integer numberOfAccounts = -1;
        private ValiditySource validitySource;
        private Long storageSize;
        private String storageTitle;
        private Long dailyDownloadQuota;
        private Long uploadFileSizeLimit;
        private Long retentionPeriodMs;
        private Integer storageTier;
        private Long binPurgePeriod;

        private List<ExpiringSubscription> expiringSubscriptions;
        private List<ExpiredSubscription> expiredSubscriptions;

        private Set<ConsumableType> consumableTypes;

        public FeaturesResult() {
        }

        /**
         * Ignores its argument and fills most fields with fixed values, including an expiry 30
         * days (2,592,000,000 ms) from now. settings and consumableOnlyPlan are not set and stay
         * null, and numberOfAccounts keeps -1.
         */
        public FeaturesResult(String unused) {
            status = Status.yes;
            expires = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30));
            pricingPlanName = "Pricing plan name";
            pricingPlanShortTitle = "Pricing plan short title";
            storageTitle = "Storage Title";

            // Double-brace initialisation: each such map is an anonymous HashMap subclass whose
            // instance initializer runs the puts, so its getClass() is not HashMap itself. Map
            // equality still compares entries only.
            features = new HashMap<String, String>() {{
                put("A", "yes");
                put("B", "yes");
            }};
            available = new HashMap<String, String>() {{
                put("a", "b");
                put("c", "d");
            }};
            numDevices = new HashMap<DeviceType, Integer>() {{
                put(DeviceType.desktop, 2);
                put(DeviceType.mobile, 5);
            }};
            displayNumDevices = new HashMap<DeviceType, Integer>() {{
                put(DeviceType.desktop, 2);
                put(DeviceType.mobile, 5);
            }};
            validitySource = ValiditySource.payment;
            // SizeUnit.parse turns each size text into the Long stored in storageSize,
            // dailyDownloadQuota and uploadFileSizeLimit.
            storageSize = SizeUnit.parse("5gb");
            dailyDownloadQuota = SizeUnit.parse("20mb");
            uploadFileSizeLimit = SizeUnit.parse("100mb");
            retentionPeriodMs = TimeUnit.DAYS.toMillis(30);
            storageTier = 2;
            binPurgePeriod = TimeUnit.DAYS.toMillis(30);

            // The expiring list is a plain ArrayList with one entry whose origin is "origin". The
            // expired list is built by ImmutableLists.listOf with one ExpiredSubscription whose
            // origin is "test".
            expiringSubscriptions = new ArrayList<>();
            expiringSubscriptions.add(new ExpiringSubscription("test"));
            expiredSubscriptions = ImmutableLists.listOf(new ExpiredSubscription("test"));

            // Arrays.asList is copied into a new HashSet, so the stored set is independent of the
            // fixed-size list.
            consumableTypes = new HashSet<>(Arrays.asList(ConsumableType.abbyy, ConsumableType.translate));
        }

        /**
         * Assigns eleven values directly. The given available, numDevices and displayNumDevices
         * replace their empty-map defaults, even when they are null. Fields not listed, such as
         * numberOfAccounts and the quota limits, keep their defaults.
         */
        public FeaturesResult(Status status, Date expires,
                              String pricingPlanName,
                              String pricingPlanShortTitle,
                              Map<String, String> features,
                              Map<String, String> available,
                              Map<String, String> settings,
                              Map<DeviceType, Integer> numDevices,
                              Map<DeviceType, Integer> displayNumDevices,
                              ValiditySource validitySource,
                              Long storageSize) {
            this.status = status;
            this.expires = expires;
            this.pricingPlanName = pricingPlanName;
            this.pricingPlanShortTitle = pricingPlanShortTitle;
            this.features = features;
            this.available = available;
            this.settings = settings;
            this.numDevices = numDevices;
            this.displayNumDevices = displayNumDevices;
            this.validitySource = validitySource;
            this.storageSize = storageSize;
        }

        /**
         * Sets only five fields; available and both device maps keep their empty maps. The next
         * two constructors chain through this one.
         */
        public FeaturesResult(Status status, Date expires,
                              String pricingPlanName,
                              Map<String, String> features,
                              Map<String, String> settings) {
            this.status = status;
            this.expires = expires;
            this.pricingPlanName = pricingPlanName;
            this.features = features;
            this.settings = settings;
        }

        /**
         * Chains to the five-argument constructor, then sets storageSize.
         */
        @SuppressWarnings("unused")
        public FeaturesResult(Status status, Date expires,
                              String pricingPlanName,
                              Map<String, String> features,
                              Map<String, String> settings,
                              Long storageSize) {
            this(status, expires, pricingPlanName, features, settings);
            this.storageSize = storageSize;
        }

        /**
         * Chains to the five-argument constructor, then replaces the default device maps with the
         * given ones. Here settings comes last, whereas in the eleven-argument constructor it
         * comes before the device maps, so check argument order when switching constructors.
         */
        public FeaturesResult(Status status, Date expires,
                              String pricingPlanName,
                              Map<String, String> features,
                              Map<DeviceType, Integer> numDevices,
                              Map<DeviceType, Integer> displayNumDevices,
                              Map<String, String> settings) {
            this(status, expires, pricingPlanName, features, settings);
            this.numDevices = numDevices;
            this.displayNumDevices = displayNumDevices;
        }

        /**
         * Compares only status, expires, pricingPlanName, features, settings, numDevices and
         * storageSize. Two results that differ only in other fields, such as available or
         * storageTier, are equal. getClass() rather than instanceof means an instance of a
         * subclass never equals a plain FeaturesResult.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            FeaturesResult that = (FeaturesResult) o;

            // Each check is null-safe: null equals null, while a null on one side only makes the
            // results unequal.
            if (expires != null ? !expires.equals(that.expires) : that.expires != null)
                return false;
            if (features != null ? !features.equals(that.features) : that.features != null)
                return false;
            if (numDevices != null ? !numDevices.equals(that.numDevices) : that.numDevices != null)
                return false;
            if (pricingPlanName != null ? !pricingPlanName.equals(that.pricingPlanName) : that.pricingPlanName != null)
                return false;
            //noinspection SimplifiableIfStatement
            if (settings != null ? !settings.equals(that.settings) : that.settings != null)
                return false;
            // Enum constants are single instances, so a reference comparison is enough for status.
            if (status != that.status) return false;
            //noinspection RedundantIfStatement
            if (storageSize != null ? !storageSize.equals(that.storageSize) : that.storageSize != null)
                return false;

            return true;
        }

        public Map<String, String> getAvailable() {
            return available;
        }

        public Long getBinPurgePeriod() {
            return binPurgePeriod;
        }

        public String getConsumableOnlyPlan() {
            return consumableOnlyPlan;
        }

        public Set<ConsumableType> getConsumableTypes() {
            return consumableTypes;
        }

        public Long getDailyDownloadQuota() {
            return dailyDownloadQuota;
        }

        public Map<DeviceType, Integer> getDisplayNumDevices() {
            return displayNumDevices;
        }

        public List<ExpiredSubscription> getExpiredSubscriptions() {
            return expiredSubscriptions;
        }

        public Date getExpires() {
            return expires;
        }

        public List<ExpiringSubscription> getExpiringSubscriptions() {
            return expiringSubscriptions;
        }

        /**
         * Returns the stored map itself, so callers that change it change this result.
         */
        public Map<String, String> getFeatures() {
            return features;
        }

        public Map<DeviceType, Integer> getNumDevices() {
            return numDevices;
        }

        public Integer getNumberOfAccounts() {
            return numberOfAccounts;
        }

        public String getPricingPlanName() {
            return pricingPlanName;
        }

        public String getPricingPlanShortTitle() {
            return pricingPlanShortTitle;
        }

        public Long getRetentionPeriodMs() {
            return retentionPeriodMs;
        }

        public Map<String, String> getSettings() {
            return settings;
        }

        public Status getStatus() {
            return status;
        }

        public Long getStorageSize() {
            return storageSize;
        }

        public Integer getStorageTier() {
            return storageTier;
        }

        public String getStorageTitle() {
            return storageTitle;
        }

        public Long getUploadFileSizeLimit() {
            return uploadFileSizeLimit;
        }

        public ValiditySource getValiditySource() {
            return validitySource;
        }

        /**
         * Combines the same seven fields that equals compares, so equal results get equal hashes.
         * Each step multiplies by 31 and adds the next field's hash, or 0 for null. With only
         * status set, the result is status.hashCode() × 31^6, wrapped by int overflow.
         */
        @Override
        public int hashCode() {
            int result = status != null ? status.hashCode() : 0;
            result = 31 * result + (expires != null ? expires.hashCode() : 0);
            result = 31 * result + (pricingPlanName != null ? pricingPlanName.hashCode() : 0);
            result = 31 * result + (features != null ? features.hashCode() : 0);
            result = 31 * result + (settings != null ? settings.hashCode() : 0);
            result = 31 * result + (numDevices != null ? numDevices.hashCode() : 0);
            result = 31 * result + (storageSize != null ? storageSize.hashCode() : 0);
            return result;
        }

        public void setAvailable(Map<String, String> available) {
            this.available = available;
        }

        public void setBinPurgePeriod(Long binPurgePeriod) {
            this.binPurgePeriod = binPurgePeriod;
        }

        public void setConsumableOnlyPlan(String consumableOnlyPlan) {
            this.consumableOnlyPlan = consumableOnlyPlan;
        }

        public void setConsumableTypes(Set<ConsumableType> consumableTypes) {
            this.consumableTypes = consumableTypes;
        }

        public void setDailyDownloadQuota(Long dailyDownloadQuota) {
            this.dailyDownloadQuota = dailyDownloadQuota;
        }

        public void setDisplayNumDevices(Map<DeviceType, Integer> displayNumDevices) {
            this.displayNumDevices = displayNumDevices;
        }

        public void setExpiredSubscriptions(List<ExpiredSubscription> expiredSubscriptions) {
            this.expiredSubscriptions = expiredSubscriptions;
        }

        public void setExpires(Date expires) {
            this.expires = expires;
        }

        public void setExpiringSubscriptions(List<ExpiringSubscription> expiringSubscriptions) {
            this.expiringSubscriptions = expiringSubscriptions;
        }

        public void setFeatures(Map<String, String> features) {
            this.features = features;
        }

        /**
         * Unlike the other setters it returns this, so calls can chain, as in new
         * FeaturesResult().setNumDevices(map).
         */
        public FeaturesResult setNumDevices(Map<DeviceType, Integer> numDevices) {
            this.numDevices = numDevices;
            return this;
        }

        public void setNumberOfAccounts(Integer numberOfAccounts) {
            this.numberOfAccounts = numberOfAccounts;
        }

        public void setPricingPlanName(String pricingPlanName) {
            this.pricingPlanName = pricingPlanName;
        }

        public void setPricingPlanShortTitle(String pricingPlanShortTitle) {
            this.pricingPlanShortTitle = pricingPlanShortTitle;
        }

        public void setRetentionPeriodMs(Long retentionPeriodMs) {
            this.retentionPeriodMs = retentionPeriodMs;
        }

        public void setSettings(Map<String, String> settings) {
            this.settings = settings;
        }

        public void setStatus(Status status) {
            this.status = status;
        }

        public void setStorageSize(Long storageSize) {
            this.storageSize = storageSize;
        }

        public void setStorageTier(Integer storageTier) {
            this.storageTier = storageTier;
        }

        public void setStorageTitle(String storageTitle) {
            this.storageTitle = storageTitle;
        }

        public void setUploadFileSizeLimit(Long uploadFileSizeLimit) {
            this.uploadFileSizeLimit = uploadFileSizeLimit;
        }

        public void setValiditySource(ValiditySource validitySource) {
            this.validitySource = validitySource;
        }

        /**
         * Joins the plan name and settings with "; ", giving "Plan; null" when settings was never
         * set.
         */
        public String toShortString() {
            return getPricingPlanName() + "; " + getSettings();
        }

        /**
         * Prints status, plan name, the expiry when present and the device-count map, separated by
         * spaces. After the no-argument constructor it prints "null null {}".
         */
        public String toString() {
            return status + " " + pricingPlanName + (expires == null ? "" : " " + expires) + " " + numDevices;
        }

        public static class BlockableBuilder extends ResultBuilder.AbstractResultBuilder {
            @Override
            public Object buildResult() {
                HashMap<String, String> features = new HashMap<>();
                features.put("blocked command", "blocked command");
                // Uses the five-argument constructor with status no, a null expiry and plan name,
                // the one-entry features map and empty settings. available and the device maps
                // therefore stay empty, and numberOfAccounts stays -1.
                return new FeaturesResult(Status.no, null, null, features, new HashMap<>());
            }
        }
    }

    /**
     * Describes one subscription with an expiration time: origin name, management URL and
     * parameters, account count and flags, trial flag, consumable types, a consumable-only plan
     * string and the Benefits held in userBenefitsAfterExpiration.
     */
    class ExpiringSubscription {
        private String origin;
        private String originName;
        private String originManageUrl;
        private Map<String, String> originParams;
        private Date expirationTime;
        private Integer numAccounts;
        private Boolean hasVariableAccounts;
        private Boolean isMasterAccont;

        private Boolean isInTrialPeriod;
        private Set<ConsumableType> consumableTypes;

        private Benefits userBenefitsAfterExpiration;
        private String consumableOnlyPlan;

        public ExpiringSubscription() {
        }

        /**
         * Ignores its argument and fills fixed values. expirationTime is the moment of
         * construction, consumableOnlyPlan stays null, and the same String goes on to Benefits,
         * which also ignores it.
         */
        public ExpiringSubscription(String unused) {
            origin = "origin";
            originName = "origin name";
            originManageUrl = "http://originManageUrl";
            originParams = new HashMap<>();
            originParams.put("token", "token");
            originParams.put("value", "value");
            expirationTime = new Date();
            numAccounts = 3;
            hasVariableAccounts = false;
            isMasterAccont = true;

            isInTrialPeriod = false;

            consumableTypes = new HashSet<>(Arrays.asList(
                    ConsumableType.text_ai, ConsumableType.translate));
            userBenefitsAfterExpiration = new Benefits(unused);
        }

        /**
         * Stores twelve values by reference. The parameter order puts userBenefitsAfterExpiration
         * before isInTrialPeriod, which differs from the field order, so positional callers must
         * follow the parameters.
         */
        public ExpiringSubscription(String origin, String originName, String originManageUrl,
                                    Map<String, String> originParams, Date expirationTime, Integer numAccounts,
                                    Boolean hasVariableAccounts, Boolean isMasterAccont,
                                    Benefits userBenefitsAfterExpiration, Boolean isInTrialPeriod,
                                    Set<ConsumableType> consumableTypes, String consumableOnlyPlan) {
            this.origin = origin;
            this.originName = originName;
            this.originManageUrl = originManageUrl;
            this.originParams = originParams;
            this.expirationTime = expirationTime;
            this.numAccounts = numAccounts;
            this.hasVariableAccounts = hasVariableAccounts;
            this.isMasterAccont = isMasterAccont;

            this.userBenefitsAfterExpiration = userBenefitsAfterExpiration;
            this.isInTrialPeriod = isInTrialPeriod;
            this.consumableTypes = consumableTypes;
            this.consumableOnlyPlan = consumableOnlyPlan;
        }

        public String getConsumableOnlyPlan() {
            return consumableOnlyPlan;
        }

        public Set<ConsumableType> getConsumableTypes() {
            return consumableTypes;
        }

        public Date getExpirationTime() {
            return expirationTime;
        }

        public Boolean getHasVariableAccounts() {
            return hasVariableAccounts;
        }

        /**
         * Getter for the isInTrialPeriod field. ExpiredSubscription overrides it to change the
         * JSON property name.
         */
        public Boolean getInTrialPeriod() {
            return isInTrialPeriod;
        }

        public Boolean getMasterAccont() {
            return isMasterAccont;
        }

        public Integer getNumAccounts() {
            return numAccounts;
        }

        public String getOrigin() {
            return origin;
        }

        public String getOriginManageUrl() {
            return originManageUrl;
        }

        public String getOriginName() {
            return originName;
        }

        public Map<String, String> getOriginParams() {
            return originParams;
        }

        public Benefits getUserBenefitsAfterExpiration() {
            return userBenefitsAfterExpiration;
        }

        public void setConsumableOnlyPlan(String consumableOnlyPlan) {
            this.consumableOnlyPlan = consumableOnlyPlan;
        }

        public void setConsumableTypes(Set<ConsumableType> consumableTypes) {
            this.consumableTypes = consumableTypes;
        }

        public void setExpirationTime(Date expirationTime) {
            this.expirationTime = expirationTime;
        }

        public void setHasVariableAccounts(Boolean hasVariableAccounts) {
            this.hasVariableAccounts = hasVariableAccounts;
        }

        public void setInTrialPeriod(Boolean inTrialPeriod) {
            isInTrialPeriod = inTrialPeriod;
        }

        public void setMasterAccont(Boolean masterAccont) {
            isMasterAccont = masterAccont;
        }

        public void setNumAccounts(Integer numAccounts) {
            this.numAccounts = numAccounts;
        }

        public void setOrigin(String origin) {
            this.origin = origin;
        }

        public void setOriginManageUrl(String originManageUrl) {
            this.originManageUrl = originManageUrl;
        }

        public void setOriginName(String originName) {
            this.originName = originName;
        }

        public void setOriginParams(Map<String, String> originParams) {
            this.originParams = originParams;
        }

        public void setUserBenefitsAfterExpiration(Benefits userBenefitsAfterExpiration) {
            this.userBenefitsAfterExpiration = userBenefitsAfterExpiration;
        }
    }

    /**
     * Carries the same data as ExpiringSubscription. It overrides two getters so that, when
     * serialised with Jackson, the trial flag and the benefits appear under the property names
     * wasInTrialPeriod and userBenefitsExpired.
     */
    class ExpiredSubscription extends ExpiringSubscription {

        public ExpiredSubscription() {
        }

        /**
         * Builds the fixed values of ExpiringSubscription, then overwrites origin with the
         * argument itself, so new ExpiredSubscription("test") has origin "test" rather than
         * "origin".
         */
        public ExpiredSubscription(String unused) {
            super(unused);
            setOrigin(unused);
        }

        public ExpiredSubscription(String origin, String originName, String originManageUrl, Map<String, String> originParams,
                                   Date expirationTime, Integer numAccounts, Boolean hasVariableAccounts, Boolean isMasterAccont,
                                   Benefits userBenefitsAfterExpiration, Boolean isInTrialPeriod, Set<ConsumableType> consumableTypes,
                                   String consumableOnlyPlan) {
            super(origin, originName, originManageUrl, originParams, expirationTime, numAccounts,
                    hasVariableAccounts, isMasterAccont, userBenefitsAfterExpiration,
                    isInTrialPeriod, consumableTypes, consumableOnlyPlan);
        }

        /**
         * Copies every field through the twelve-argument constructor. The values are passed as
         * references, so the source and the new object share the same originParams map,
         * consumableTypes set, Benefits and Date. A null argument throws NullPointerException on
         * the first getter.
         */
        public static ExpiredSubscription wrap(ExpiringSubscription expiringSubscription) {
            return new ExpiredSubscription(
                    expiringSubscription.getOrigin(),
                    expiringSubscription.getOriginName(),
                    expiringSubscription.getOriginManageUrl(),
                    expiringSubscription.getOriginParams(),
                    expiringSubscription.getExpirationTime(),
                    expiringSubscription.getNumAccounts(),
                    expiringSubscription.getHasVariableAccounts(),
                    expiringSubscription.getMasterAccont(),
                    expiringSubscription.getUserBenefitsAfterExpiration(),
                    expiringSubscription.getInTrialPeriod(),
                    expiringSubscription.getConsumableTypes(),
                    expiringSubscription.getConsumableOnlyPlan()
            );
        }

        /**
         * This override only adds the JsonProperty annotation; it returns the parent's value unchanged.
         */
        @JsonProperty("wasInTrialPeriod")
        @Override
        public Boolean getInTrialPeriod() {
            return super.getInTrialPeriod();
        }

        /**
         * This override only adds the JsonProperty annotation; it returns the parent's value unchanged.
         */
        @JsonProperty("userBenefitsExpired")
        @Override
        public Benefits getUserBenefitsAfterExpiration() {
            return super.getUserBenefitsAfterExpiration();
        }
    }

    /**
     * Value type held in ExpiringSubscription.userBenefitsAfterExpiration. It holds a feature map,
     * storage tier and size, download quota, two retention periods in milliseconds and consumable
     * types.
     */
    class Benefits {
        private Map<String, String> features;
        private Integer storageTier;
        private Long storageSize;
        private Long downloadQuota;
        private Long fileVersionsRetentionPeriodMs;
        private Long binRetentionPeriodMs;
        private Set<ConsumableType> consumableTypes;


        public Benefits() {
        }

        /**
         * Ignores its argument and sets fixed values. The four Long fields all get 100,000, and
         * consumableTypes stays null.
         */
        public Benefits(String unused) {
            features = new HashMap<>();
            features.put("a", "b");
            storageTier = 3;
            storageSize = Long.valueOf(100_000);
            downloadQuota = Long.valueOf(100_000);
            fileVersionsRetentionPeriodMs = Long.valueOf(100_000);
            binRetentionPeriodMs = Long.valueOf(100_000);

        }

        /**
         * Stores the seven arguments by reference, without copying.
         */
        public Benefits(Map<String, String> features, Integer storageTier, Long storageSize, Long downloadQuota, Long fileVersionsRetentionPeriodMs, Long binRetentionPeriodMs, Set<ConsumableType> consumableTypes) {
            this.features = features;
            this.storageTier = storageTier;
            this.storageSize = storageSize;
            this.downloadQuota = downloadQuota;
            this.fileVersionsRetentionPeriodMs = fileVersionsRetentionPeriodMs;
            this.binRetentionPeriodMs = binRetentionPeriodMs;
            this.consumableTypes = consumableTypes;
        }

        public Long getBinRetentionPeriodMs() {
            return binRetentionPeriodMs;
        }

        public Set<ConsumableType> getConsumableTypes() {
            return consumableTypes;
        }

        public Long getDownloadQuota() {
            return downloadQuota;
        }

        public Map<String, String> getFeatures() {
            return features;
        }

        public Long getFileVersionsRetentionPeriodMs() {
            return fileVersionsRetentionPeriodMs;
        }

        public Long getStorageSize() {
            return storageSize;
        }

        public Integer getStorageTier() {
            return storageTier;
        }

        public void setBinRetentionPeriodMs(Long binRetentionPeriodMs) {
            this.binRetentionPeriodMs = binRetentionPeriodMs;
        }

        public void setConsumableTypes(Set<ConsumableType> consumableTypes) {
            this.consumableTypes = consumableTypes;
        }

        public void setDownloadQuota(Long downloadQuota) {
            this.downloadQuota = downloadQuota;
        }

        public void setFeatures(Map<String, String> features) {
            this.features = features;
        }

        public void setFileVersionsRetentionPeriodMs(Long fileVersionsRetentionPeriodMs) {
            this.fileVersionsRetentionPeriodMs = fileVersionsRetentionPeriodMs;
        }

        public void setStorageSize(Long storageSize) {
            this.storageSize = storageSize;
        }

        public void setStorageTier(Integer storageTier) {
            this.storageTier = storageTier;
        }
    }

    /**
     * Pairs an optional account-level FeaturesResult with a map of per-key results. The
     * annotations document user as nullable and inapps as non-null.
     */
    class BulkFeatureResult {
        @Nullable
        private FeaturesResult user;
        @NonNull
        private Map<String, FeaturesResult> inapps;

        public BulkFeatureResult() {
            inapps = new HashMap<>();
        }

        /**
         * Stores both references as given; nothing here checks that inapps is non-null.
         */
        public BulkFeatureResult(@Nullable FeaturesResult user, @NonNull Map<String, FeaturesResult> inapps) {
            this.user = user;
            this.inapps = inapps;
        }

        public BulkFeatureResult(String unused) {
            inapps = new HashMap<>();
            user = new FeaturesResult("");

            // Adds two keyed entries, each a separate FeaturesResult whose expiringSubscriptions
            // is cleared to null, while user keeps its one-entry list.
            for (String inAppId : new String[]{"a.a.a", "b.b.b"}) {
                FeaturesResult featuresResult = new FeaturesResult("");
                featuresResult.setExpiringSubscriptions(null);
                inapps.put(inAppId, featuresResult);
            }
        }

        @NonNull
        public Map<String, FeaturesResult> getInapps() {
            return inapps;
        }

        @Nullable
        public FeaturesResult getUser() {
            return user;
        }

        public void setInapps(@NonNull Map<String, FeaturesResult> inapps) {
            this.inapps = inapps;
        }

        public void setUser(@Nullable FeaturesResult user) {
            this.user = user;
        }
    }

    /**
     * Groups results for the user, and for inapps, keys and payments by string key, plus a list of
     * SubscriptionResult entries. Field initialisers make the maps and the list empty rather than
     * null, while user starts null.
     */
    class ExtendedFeaturesResult {
        private FeaturesResult user;
        private Map<String, FeaturesResult> inapps = new HashMap<>();
        private Map<String, FeaturesResult> keys = new HashMap<>();
        private Map<String, FeaturesResult> payments = new HashMap<>();
        private List<Subscriptions.SubscriptionResult> subscriptions = new ArrayList<>();

        public ExtendedFeaturesResult() {
        }

        /**
         * Ignores its argument and adds two inapp entries, two key entries, one payment entry and
         * one SubscriptionResult. The inapp and key results have expiringSubscriptions set to
         * null, while the payment result keeps its list.
         */
        public ExtendedFeaturesResult(String unused) {
            user = new FeaturesResult("");

            String[] products = {"a.a.a", "b.b.b"};
            for (String product : products) {
                FeaturesResult featuresResult = new FeaturesResult("");
                featuresResult.setExpiringSubscriptions(null);
                inapps.put(product, featuresResult);
            }

            String[] keyIds = {"AAAA-AAAA", "BBBB-BBBB"};
            for (String keyId : keyIds) {
                FeaturesResult featuresResult = new FeaturesResult("");
                featuresResult.setExpiringSubscriptions(null);
                keys.put(keyId, featuresResult);
            }

            payments.put("xyx", new FeaturesResult(""));

            subscriptions.add(new Subscriptions.SubscriptionResult(""));
        }

        /**
         * Gathers user first, then every value of inapps, keys and payments in that order, and
         * drops nulls. Each map's values come in that map's own iteration order, which for a
         * HashMap is not insertion order. The result is a new list, so changing it leaves this
         * object untouched. A null map makes Map::values throw NullPointerException. Example: a
         * null user, two inapps, no keys and one payment give a list of three.
         */
        public Collection<FeaturesResult> collectAllFeatureResults() {
            List<FeaturesResult> all = new ArrayList<>();

            all.add(user);
            Stream.of(inapps, keys, payments)
                    .map(Map::values)
                    .flatMap(Collection::stream)
                    .forEach(all::add);

            // The null filter runs after collection, so a null user or a null map value is dropped
            // rather than returned.
            return all.stream().filter(Objects::nonNull).collect(Collectors.toList());
        }

        public Map<String, FeaturesResult> getInapps() {
            return inapps;
        }

        public Map<String, FeaturesResult> getKeys() {
            return keys;
        }

        public Map<String, FeaturesResult> getPayments() {
            return payments;
        }

        public List<Subscriptions.SubscriptionResult> getSubscriptions() {
            return subscriptions;
        }

        public FeaturesResult getUser() {
            return user;
        }

        public void setInapps(Map<String, FeaturesResult> inapps) {
            this.inapps = inapps;
        }

        public void setKeys(Map<String, FeaturesResult> keys) {
            this.keys = keys;
        }

        public void setPayments(Map<String, FeaturesResult> payments) {
            this.payments = payments;
        }

        public void setSubscriptions(List<Subscriptions.SubscriptionResult> subscriptions) {
            this.subscriptions = subscriptions;
        }

        public void setUser(FeaturesResult user) {
            this.user = user;
        }
    }

}
