/*
 * Declares the remote "applications" command set as annotated methods without bodies, plus the
 * plain data classes those commands take and return. Each method pairs a command name with named
 * parameters, descriptions and sample values, and callers reach the commands only through some
 * implementation of this interface. Message is the one type with real logic: its convertToPush
 * overloads copy a message's payload, add its active window as epoch-millisecond numbers, and
 * build a PushMessage whose notification part depends on the dataOnly and windows flags. The
 * pricing request and response nest ProductInput, ProductPricingData and SelectionPricingData.
 * Several classes also have a constructor that ignores its String argument and fills in sample
 * values.
 */
package com.fenlerel.connect.common.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlerel.connect.common.beans.IosSubscriptionOfferSignature;
import com.fenlerel.connect.common.io.Blockable;
import com.fenlerel.connect.common.io.Command;
import com.fenlerel.connect.common.io.Description;
import com.fenlerel.connect.common.io.Example;
import com.fenlerel.connect.common.io.Param;
import com.fenlerel.connect.common.io.Path;
import com.fenlerel.connect.common.io.ResultBuilder;
import com.fenlerel.connect.common.io.Server;
import com.fenlerel.connect.common.io.Transactionless;
import com.fenlerel.connect.common.io.Zip;
import com.fenlerel.connect.common.push.PushMessage;
import com.fenlerel.connect.common.push.PushMessageNotification;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Server type connect with resource "/api" and the path "applications" apply to every command
 * below. Nested classes declared in an interface are implicitly public and static, so they are
 * built without any Applications instance.
 */
@Server(value = Server.Type.connect, resource = "/api")
@Path("applications")
public interface Applications {

	@Example({"message-test", "message-pest"})
	@Description("Poll every message that is active at the moment or in the future and matches the logical group." )
	@Command("poll-messages")
	@Blockable(ResultBuilder.EmptyList.class)
	@NonNull
	List<Message> pollMessages(@Param("group") @Description("logical group") @Example("promo") @NonNull String group,
							   @Param("limit") @Description("maximum number of messages. enter 0 to return all messages") @Example("10") int limit);

	@Example({"message-test", "message-pest"})
	@Description("Poll every message that is active at the moment or in the future and matches the logical group." )
	@Command("poll-messages-multi-groups")
	@Blockable(ResultBuilder.EmptyList.class)
	@NonNull
	List<Message> pollMessagesMultiGroups(@Param("group") @Description("logical group") @NonNull List<String> groups,
							   @Param("limit") @Description("maximum number of messages. enter 0 to return all messages") @Example("10") int limit);

	@Description( {"New push notification token" ,"The 'change-push-token' method is used to change the 'device id', this method is actually for changing the push notification firebase token"})
	@Command("update-notification-token")
	Void updateNotificationToken(@Param("token") @Description("Set firebase notification token to this value")  @Example("abcdef") String token);

	@Description("Save or update information about application installed on particular device")
	@Command("save-device-info")
	@Blockable(ResultBuilder.Void.class)
	@Nullable
	Void saveDeviceInfo(@Param("payload") @Zip @Description("") @NonNull @Example(builder = PayloadBuilder.class) Map<String, String> payload);

	@Description("Save or update lastActive for device")
	@Command("ping-device")
	@Blockable(ResultBuilder.Void.class)
	@Nullable
	Void pingDevice();

	/**
	 * Only the old token is passed, and the new one is read from the header, so the call must be
	 * made once the new token is already in place.
	 */
	@Description("When token regenerated, or updated - rename all entities with the new token, that is in the header")
	@Command("change-push-token")
	@Blockable(ResultBuilder.Void.class)
	@Nullable
	Void changePushToken(@Param("old-token") @Description("old token to be renamed") @Example("msc://0000001111122222") @NonNull String oldToken);

	@Description("Save or update information about application installed on particular device")
	@Command("client-installed")
	@Blockable(ResultBuilder.Void.class)
	@Nullable
	Void clientInstalled(@Param("installation-id") @Description("") @NonNull String installationId, @Param("payload") @Description("") @NonNull @Example(builder = PayloadBuilder.class) Map<String, String> payload);

	/**
	 * Supplies the example payload for saveDeviceInfo and clientInstalled. Each build call returns
	 * a fresh map, so a caller that edits the result does not change later examples.
	 */
	class PayloadBuilder implements Example.Builder {
		@Override
		public Object build() {
			// Double-brace initialization: an anonymous HashMap subclass whose instance
			// initializer runs the nine put calls below, so the map is already filled when build
			// returns it.
			return new HashMap<String, String>() {{
				put("referrer", "value");
				put("brand", "value");
				put("buildnumber", "value");
				put("os_version", "value");
				put("app_version", "value");
				// The only entry whose sample text is not a bare placeholder; it lists the four
				// accepted device types: phone, tablet, chromebook and pc.
				put("device_type", "value in (phone, tablet, chromebook, pc)");
				put("manufacturer", "value");
				put("model", "value");
				put("channel", "value");
			}};
		}
	}

	/**
	 * Takes no arguments. sendPremiumEmailEx shares its description but also passes the in-app
	 * item and activation key.
	 */
	@Description("Sends an email to the current logged-in user after a premium purchase.")
	@Command("send-premium-email")
	@Blockable(ResultBuilder.Void.class)
	@Nullable
	Void sendPremiumEmail();

	@Description("Sends an email to the current logged-in user after a premium purchase.")
	@Command("send-premium-email-ex")
	@Blockable(ResultBuilder.Void.class)
	@Nullable
	Void sendPremiumEmailEx(@Param("in-app-item") @Description("in-app item") String in_app_item, @Param("activation-key") @Description("activation key") String activation_key);

	/**
	 * The method-level example gives two sample addresses. Because emails is a Set, a repeated
	 * address appears only once in the argument.
	 */
	@Description("Sends emails with download link.")
	@Command("send-windows-download-link")
	@Blockable(ResultBuilder.Void.class)
	@NonNull
	@Example({"user1@test.com", "user2@test.com"})
	Void sendWindowsDownloadLink(@Param("emails") @Description("emails") @NonNull Set<String> emails);

	@Transactionless
	@Description("")
	@Command("log")
	Void logData(@Param("log") List<String> data);

	/**
	 * Returns a list of strings for the user named by the parameter; the example address is a
	 * placeholder.
	 */
	@Description("")
	@Command("list-access")
	List<String> listAccess(@Param("user") @Example("user@mail.example") String userWhoseAccessesToList);

	/**
	 * The result wraps either pricing data or an error string in one object, so callers check both
	 * fields rather than assuming one is set.
	 */
	@Description("")
	@Command("get-paypro-product-pricing")
	GetProductPricingResponseOrError getProductPricing(@Param("request") @Example("") GetProductPricingRequest request);

	/**
	 * Returns Void. The request bundles the address with a list id, which is MAC_NEWSLETTER when
	 * built with the one-argument constructor.
	 */
	@Description("")
	@Command("add-email-to-contacts-list")
	Void addEmailToContactsList(@Param("request") @Example("") AddEmailToContactsListRequest request);

	/**
	 * The parameter is bound as "validation-request". The answer is an EmailValidationResponse
	 * whose type and optional suggestion describe the address.
	 */
	@Description("")
	@Command("validate-email-address")
	EmailValidationResponse validateEmailAddress(@Param("validation-request") @Example("test@test.test") EmailValidationRequest request);

	/**
	 * The long method-level example is a sample of the returned string, and the payload's example
	 * is the single word "resource".
	 */
	@Description("Create Azure AD access tokens")
	@Command("get-azure-ad-access-token")
	@Blockable(ResultBuilder.Void.class)
	@Transactionless
	@NonNull
	@Example("eyJ0eXAiOiJKV1QiLCJhbGciOiJSUzI1NiIsIng1dCI6Im5iQ3dXMTF3M1hrQi14VWFYd0tSU0xqTUhHUSIsImtpZCI6Im5iQ3dXMTF3M1hrQi14VWFYd0tSU0xqTUhHUSJ9.eyJhdWQiOiJodHRwczovL29uZXN0b3JlLm1pY3Jvc29mdC5jb20vYjJiL2tleXMvY3JlYXRlL2NvbGxlY3Rpb25zIiwiaXNzIjoiaHR0cHM6Ly9zdHMud2luZG93cy5uZXQvZmU0MjY1NTMtNTgyYS00YWFlLTkxNmQtMTFlZGI5ODViNmMxLyIsImlhdCI6MTU0NjAwNDUyNSwibmJmIjoxNTQ2MDA0NTI1LCJleHAiOjE1NDYwMDg0MjUsImFpbyI6IjQyUmdZQkN0M3ZhZkpVdlJJakpsMHBmMWZGR0dBQT09IiwiYXBwaWQiOiIwMTMxMWJkYS0xNGNkLTQ5NzEtYjQxMi02OTkxZTkzOGM4ZWEiLCJhcHBpZGFjciI6IjEiLCJpZHAiOiJodHRwczovL3N0cy53aW5kb3dzLm5ldC9mZTQyNjU1My01ODJhLTRhYWUtOTE2ZC0xMWVkYjk4NWI2YzEvIiwib2lkIjoiMmM5ZGY4ODgtYmVlMC00MzY1LTlhMTYtNWE5MThkMjk4NWEwIiwic3ViIjoiMmM5ZGY4ODgtYmVlMC00MzY1LTlhMTYtNWE5MThkMjk4NWEwIiwidGlkIjoiZmU0MjY1NTMtNTgyYS00YWFlLTkxNmQtMTFlZGI5ODViNmMxIiwidXRpIjoicHB5ejNYUmtFMGl3OHM2SlFsSWJBQSIsInZlciI6IjEuMCJ9.IOxB19LiX6IaX4w446_VuwMB6hpta3hnjHsz75tfnPcUAVHcX9FeAs6wi942HuXzVtejRsrQ-fPiEZc70AbYpWZDLd-4gV2BU1ppcmGx0LyqR6toGFrdc0fsKxCIRDLLPQCilkZy_ChjG-VSldA-N-elF2tdCU_qfMfi4lsT0nBC5WKacrtNpbq0XEpRFzav2KEdngSZwmaU0IV5cToBbQH6l7xHE8zS9vYJMF5BYZW6-qrXD6c4RG-FFWijaWZcoIx8JHqrT0DjvFAJ6NczWLW7vkzwcxKuY_2brbBjkymTGG5WA3uOlQFbTXfX754pqeZ6CpQWNyqno9fklN7fLg")
	String getAzureAdAccessToken(@Param("payload") @Description("payload") @NonNull @Example("resource") Map<String, String> payload);

	/**
	 * Returns an IosSubscriptionOfferSignature. The payload example lists four keys, the last
	 * marked optional, and the method-level example is a sample signature value.
	 */
	@Description("Generating a Signature for Subscription Offers")
	@Command("get-ios-signature-for-subscription-offers")
	@Blockable(ResultBuilder.Void.class)
	@Transactionless
	@NonNull
	@Example("MEQCIEQlmZRNfYzKBSE8QnhLTIHZZZWCFgZpRqRxHss65KoFAiAJgJKjdrWdkLUOCCjuEx2RmFS7daRzSVZRVZ8RyMyUXg==")
	IosSubscriptionOfferSignature getIosSignatureForSubscriptionOffers(@Param("payload") @Description("payload") @NonNull @Example({"appBundleID", "productIdentifier", "offerIdentifier", "applicationUsername(optional)"}) Map<String, String> payload);

	/**
	 * Bean for a scheduled message: a no-argument constructor and setters for every field, plus
	 * conversion into a PushMessage. Boxed Integer fields stay null when unset, while id is a
	 * primitive long that defaults to 0.
	 */
	@Example("")
	class Message {
		private long id;
		private String title;
		private String subtitle;
		private String message;
		private Map<String, String> payload;
		/**
		 * Both dates are required by convertToPush, which calls getTime on each; a null one throws
		 * NullPointerException there.
		 */
		private Date activeFrom;
		private Date activeTo;
		private String trigger;
		private String triggerId;
		private Integer loops;
		private Integer daysInterval;
		private Integer durationHours;
		/**
		 * Group names this message belongs to. The full constructor and the setter store the list
		 * reference as given.
		 */
		private List<String> messageGroups;

		/**
		 * Leaves every reference field null and id at 0; fields are then filled through the
		 * setters.
		 */
		public Message() {
		}

		/**
		 * Sends to one user with no extra custom data. The fresh empty map makes the isEmpty check
		 * in the static convertToPush skip addCustomData.
		 */
		public PushMessage convertToPush(String userId, boolean dataOnly, boolean windows) {
			return convertToPush(userId, this, new HashMap<String, String>(), dataOnly, windows);
		}

		/**
		 * Same conversion with a topic id passed in the recipient position. customProperties must
		 * be non-null because the static method calls isEmpty on it, and a non-empty map is added
		 * as custom data.
		 */
		public PushMessage convertToTopicPush(String topicId, Map<String, String> customProperties, boolean dataOnly, boolean windows) {
			return convertToPush(topicId, this, customProperties, dataOnly, windows);
		}

		public Date getActiveFrom() {
			return activeFrom;
		}

		public Date getActiveTo() {
			return activeTo;
		}

		public Integer getDaysInterval() {
			return daysInterval;
		}

		public Integer getDurationHours() {
			return durationHours;
		}

		public long getId() {
			return id;
		}

		public Integer getLoops() {
			return loops;
		}

		public String getMessage() {
			return message;
		}

		public List<String> getMessageGroups() {
			return messageGroups;
		}

		public Map<String, String> getPayload() {
			return payload;
		}

		public String getSubtitle() {
			return subtitle;
		}

		public String getTitle() {
			return title;
		}

		public String getTrigger() {
			return trigger;
		}

		public String getTriggerId() {
			return triggerId;
		}

		public void setActiveFrom(Date activeFrom) {
			this.activeFrom = activeFrom;
		}

		public void setActiveTo(Date activeTo) {
			this.activeTo = activeTo;
		}

		public void setDaysInterval(Integer daysInterval) {
			this.daysInterval = daysInterval;
		}

		public void setDurationHours(Integer durationHours) {
			this.durationHours = durationHours;
		}

		public void setId(long id) {
			this.id = id;
		}

		public void setLoops(Integer loops) {
			this.loops = loops;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public void setMessageGroups(List<String> messageGroups) {
			this.messageGroups = messageGroups;
		}

		public void setPayload(Map<String, String> payload) {
			this.payload = payload;
		}

		public void setSubtitle(String subtitle) {
			this.subtitle = subtitle;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public void setTrigger(String trigger) {
			this.trigger = trigger;
		}

		public void setTriggerId(String triggerId) {
			this.triggerId = triggerId;
		}

		//Example
		public Message(String title) {
			this.title = title;
		}

		/**
		 * Builds the push in a fixed order: copy the payload, add the active window, create the
		 * simple message, attach custom data, apply Windows headers, then settle the notification
		 * part. The payload is copied into a new HashMap so the added timestamp keys never land in
		 * the Message's own map. The copy throws NullPointerException if the message has no
		 * payload.
		 */
		static PushMessage convertToPush(String userId, Message message, Map<String, String> customProperties, boolean dataOnly, boolean windows) {
			// raw map: the timestamps are stored as Long values
			Map payload = new HashMap<>(message.getPayload());
			// getTime yields milliseconds since the epoch, so a message active from one second
			// after the epoch stores 1000 under "activeFrom". A payload key of the same name is
			// overwritten.
			payload.put("activeFrom", message.getActiveFrom().getTime());
			payload.put("activeTo", message.getActiveTo().getTime());

			// userId becomes the recipient argument of PushMessage.simple, which is why the topic
			// overload can reuse this method by passing a topic id here.
			PushMessage res = PushMessage.simple(userId, message.getTitle(), message.getSubtitle(), message.getMessage(), payload);
			if (!customProperties.isEmpty())
				res.addCustomData(customProperties);
			// Only for Windows targets. The dataOnly flag is passed to addCustomHeaders as well as
			// deciding the branch below.
			if (windows)
				res.addCustomHeaders(dataOnly);

			// Data-only pushes get a freshly created PushMessageNotification in place of whatever
			// simple attached. Visible pushes keep that notification and gain badge "1" and the
			// default sound name, so getNotification must return non-null on that path.
			if (dataOnly) {
				res.setNotification(new PushMessageNotification());
			} else {
				res.getNotification().setBadge("1");
				res.getNotification().setSound("UILocalNotificationDefaultSoundName");
			}
			return res;
		}

		/**
		 * Full constructor. It stores the payload and messageGroups references as given, so later
		 * changes the caller makes to those collections show through this Message.
		 */
		public Message(long id, String title, String subtitle, String message, Map<String, String> payload, Date activeFrom, Date activeTo,
					   String trigger, String triggerId, Integer loops, Integer daysInterval, Integer durationHours, List<String> messageGroups) {
			this.id = id;
			this.title = title;
			this.subtitle = subtitle;
			this.message = message;
			this.payload = payload;
			this.activeFrom = activeFrom;
			this.activeTo = activeTo;
			this.trigger = trigger;
			this.triggerId = triggerId;
			this.loops = loops;
			this.daysInterval = daysInterval;
			this.durationHours = durationHours;
			this.messageGroups = messageGroups;
		}

		/**
		 * Leaves id at 0 and subtitle, the trigger fields and the groups null. It sets everything
		 * convertToPush reads except subtitle, which is passed through as null.
		 */
		public Message(String title, String message, Map<String, String> payload, Date activeFrom, Date activeTo) {
			this.title = title;
			this.message = message;
			this.payload = payload;
			this.activeFrom = activeFrom;
			this.activeTo = activeTo;
		}
	}

	/**
	 * Request for product pricing. Every field may be left null except products, which both
	 * constructors start as a list, and useTestMode, which defaults to false.
	 */
	class GetProductPricingRequest {

		@Description("Currency code. Detected based on BillingCountry if omitted.")
		private String currency;
		@Description("Billing country code. Detected based on IpAddress if omitted.")
		private String billingCountry;
		@Description("Billing state code.")
		private String billingState;
		@Description("Billing zip code.")
		private String billingZip;
		@Description("Coupon codes to apply.")
		private List<String> couponCodes;
		@Description("Language code.")
		private String language;
		/**
		 * Boxed and null by default, so an unset method stays distinct from any numeric id such as
		 * 0.
		 */
		@Description("Payment method id. Defaults to Credit Card.")
		private Long paymentMethod = null;
		@Description("Test mode secret key.")
		private String secretKey;

		@Description("Use test mode.")
		private boolean useTestMode;
		/**
		 * Holds the products to price. setProducts replaces the list reference and may set it to
		 * null.
		 */
		@Description("Products list.")
		private List<ProductInput> products;

		public GetProductPricingRequest() {
			products = new ArrayList<>();
		}

		public String getBillingCountry() {
			return billingCountry;
		}

		public String getBillingState() {
			return billingState;
		}

		public String getBillingZip() {
			return billingZip;
		}

		public List<String> getCouponCodes() {
			return couponCodes;
		}

		public String getCurrency() {
			return currency;
		}

		public String getLanguage() {
			return language;
		}

		public Long getPaymentMethod() {
			return paymentMethod;
		}

		public List<ProductInput> getProducts() {
			return products;
		}

		public String getSecretKey() {
			return secretKey;
		}

		public boolean isUseTestMode() {
			return useTestMode;
		}

		public void setBillingCountry(String billingCountry) {
			this.billingCountry = billingCountry;
		}

		public void setBillingState(String billingState) {
			this.billingState = billingState;
		}

		public void setBillingZip(String billingZip) {
			this.billingZip = billingZip;
		}

		public void setCouponCodes(List<String> couponCodes) {
			this.couponCodes = couponCodes;
		}

		public void setCurrency(String currency) {
			this.currency = currency;
		}

		public void setLanguage(String language) {
			this.language = language;
		}

		public void setPaymentMethod(Long paymentMethod) {
			this.paymentMethod = paymentMethod;
		}

		public void setProducts(List<ProductInput> products) {
			this.products = products;
		}

		public void setSecretKey(String secretKey) {
			this.secretKey = secretKey;
		}

		public void setUseTestMode(boolean useTestMode) {
			this.useTestMode = useTestMode;
		}

		/**
		 * Ignores its argument and fills products with three identical sample entries, each with
		 * product id 71234 and quantity 3. The currency, country and other fields stay null.
		 */
		public GetProductPricingRequest(String dummy) {
			products = new ArrayList<>();
			products.add(new ProductInput(""));
			products.add(new ProductInput(""));
			products.add(new ProductInput(""));
		}
	}

	/**
	 * Request naming which contact list an address joins. The no-argument constructor leaves both
	 * fields null.
	 */
	class AddEmailToContactsListRequest {

		/**
		 * Default list id applied by the one-argument constructor.
		 */
		public static final String MAC_NEWSLETTER = "mac-newsletter";

		private String listId;
		private String email;

		public AddEmailToContactsListRequest() {
		}

		public String getEmail() {
			return email;
		}

		public String getListId() {
			return listId;
		}

		public void setEmail(String email) {
			this.email = email;
		}

		public void setListId(String listId) {
			this.listId = listId;
		}

		/**
		 * Prints only the email, not the list id, so two requests for different lists produce the
		 * same text.
		 */
		@Override
		public String toString() {
			return "AddEmailToContactsListRequest{" +
					"email='" + email + '\'' +
					'}';
		}

		/**
		 * Shortcut for the newsletter list: listId is always MAC_NEWSLETTER here.
		 */
		public AddEmailToContactsListRequest(String email) {
			this.email = email;
			this.listId = MAC_NEWSLETTER;
		}

		public AddEmailToContactsListRequest(String email, String listId) {
			this.email = email;
			this.listId = listId;
		}
	}

	/**
	 * Carries a pricing response, an error message, or both. The two-argument constructor accepts
	 * any combination, so callers check each field rather than assuming one is null.
	 */
	class GetProductPricingResponseOrError {

		private GetProductPricingResponse response;
		private String error;

		public GetProductPricingResponseOrError() {
		}

		public String getError() {
			return this.error;
		}

		public GetProductPricingResponse getResponse() {
			return this.response;
		}

		/**
		 * Ignores its argument and sets both fields to samples: a sample error text and a response
		 * built by the response's own sample constructor.
		 */
		public GetProductPricingResponseOrError(String dummy) {
			this.error = "Some error from PayPro (if any)";
			this.response = new Applications.GetProductPricingResponse("test");
		}

		public GetProductPricingResponseOrError(GetProductPricingResponse type, String error) {
			this.response = type;
			this.error = error;
		}
	}

	/**
	 * Both lists are initialized at declaration, so a default-constructed response returns empty
	 * lists rather than null until a setter replaces them.
	 */
	class GetProductPricingResponse {

		@Description("Applied coupon codes, if any of provided couopon codes were not applied they are not included.")
		private List<String> appliedCouponCodes = new ArrayList<>();
		@Description("A list of applied tax names (e.g. VAT for Europe or GST, PST for Canada).")
		private List<String> appliedTaxNames = new ArrayList<>();
		@Description("Billing country code.")
		private String billingCountry;
		@Description("Billing currency code.")
		private String billingCurrency;
		@Description("Billing state code.")
		private String billingState;
		@Description("Billing zip code.")
		private String billingZip;
		@Description("Display currency code.")
		private String displayCurrency;
		@Description("Customer IP address.")
		private String ipAddress;
		@Description("Country code by customer IP address.")
		private String ipAddressCountry;
		@Description("Language code.")
		private String language;
		/**
		 * Boxed and null by default, matching the request's paymentMethod field.
		 */
		@Description("Payment method id.")
		private Long paymentMethod = null;
		@Description("Use test mode.")
		private boolean useTestMode;
		/**
		 * One entry per priced product. The String constructor below relies on this initializer
		 * having already run.
		 */
		@Description("A list of calculated product pricings according to customer's data.")
		private List<ProductPricingData> productPricings = new ArrayList<>();

		public GetProductPricingResponse() {
		}

		public List<String> getAppliedCouponCodes() {
			return appliedCouponCodes;
		}

		public List<String> getAppliedTaxNames() {
			return appliedTaxNames;
		}

		public String getBillingCountry() {
			return billingCountry;
		}

		public String getBillingCurrency() {
			return billingCurrency;
		}

		public String getBillingState() {
			return billingState;
		}

		public String getBillingZip() {
			return billingZip;
		}

		public String getDisplayCurrency() {
			return displayCurrency;
		}

		public String getIpAddress() {
			return ipAddress;
		}

		public String getIpAddressCountry() {
			return ipAddressCountry;
		}

		public String getLanguage() {
			return language;
		}

		public Long getPaymentMethod() {
			return paymentMethod;
		}

		public List<ProductPricingData> getProductPricings() {
			return productPricings;
		}

		public boolean isUseTestMode() {
			return useTestMode;
		}

		public void setAppliedCouponCodes(List<String> appliedCouponCodes) {
			this.appliedCouponCodes = appliedCouponCodes;
		}

		public void setAppliedTaxNames(List<String> appliedTaxNames) {
			this.appliedTaxNames = appliedTaxNames;
		}

		public void setBillingCountry(String billingCountry) {
			this.billingCountry = billingCountry;
		}

		public void setBillingCurrency(String billingCurrency) {
			this.billingCurrency = billingCurrency;
		}

		public void setBillingState(String billingState) {
			this.billingState = billingState;
		}

		public void setBillingZip(String billingZip) {
			this.billingZip = billingZip;
		}

		public void setDisplayCurrency(String displayCurrency) {
			this.displayCurrency = displayCurrency;
		}

		public void setIpAddress(String ipAddress) {
			this.ipAddress = ipAddress;
		}

		public void setIpAddressCountry(String ipAddressCountry) {
			this.ipAddressCountry = ipAddressCountry;
		}

		public void setLanguage(String language) {
			this.language = language;
		}

		public void setPaymentMethod(Long paymentMethod) {
			this.paymentMethod = paymentMethod;
		}

		public void setProductPricings(List<ProductPricingData> productPricings) {
			this.productPricings = productPricings;
		}

		public void setUseTestMode(boolean useTestMode) {
			this.useTestMode = useTestMode;
		}

		/**
		 * Field initializers run before this body, so productPricings already exists and gains
		 * exactly one sample ProductPricingData.
		 */
		public GetProductPricingResponse(String dummy) {
			this.productPricings.add(new ProductPricingData(""));
		}
	}

	/**
	 * One product line of a pricing request: a product id and a quantity, both boxed and null
	 * until set.
	 */
	class ProductInput {

		@Description("Product id (required).")
		private Long productId;
		@Description("Product quantity.")
		private Long quantity;

		public ProductInput() {
		}

		public Long getProductId() {
			return productId;
		}

		public Long getQuantity() {
			return quantity;
		}

		public void setProductId(Long productId) {
			this.productId = productId;
		}

		public void setQuantity(Long quantity) {
			this.quantity = quantity;
		}

		public ProductInput(Long productId, Long quantity) {
			this.productId = productId;
			this.quantity = quantity;
		}

		/**
		 * Ignores its argument and sets the sample values: product id 71234 and quantity 3,
		 * written as long literals and boxed to Long.
		 */
		public ProductInput(String dummy) {
			this.productId = 71234l;
			this.quantity = 3l;
		}
	}

	/**
	 * Pricing result for one product, with each amount given twice: once in billing terms and once
	 * in display terms. All amounts are boxed Float and null until set.
	 */
	class ProductPricingData {

		@Description("Applied coupon code.")
		private String appliedCouponCode;
		@Description("Billing discount.")
		private Float billingDiscount;
		@Description("Billing price with discount.")
		private Float billingPrice;
		@Description("Billing price before discount.")
		private Float billingPriceBeforeDiscount;
		@Description("Billing price with taxes.")
		private Float billingPriceWithTaxes;
		@Description("Billing taxes.")
		private Float billingTaxes;
		@Description("Billing unit price.")
		private Float billingUnitPrice;
		@Description("Display discount.")
		private Float displayDiscount;
		@Description("Display price with discount.")
		private Float displayPrice;
		@Description("Display price before discount.")
		private Float displayPriceBeforeDiscount;
		@Description("Display price with taxes.")
		private Float displayPriceWithTaxes;
		@Description("Display taxes.")
		private Float displayTaxes;
		@Description("Display unit price.")
		private Float displayUnitPrice;
		@Description("Logo relative path.")
		private String logoUrl;
		@Description("Product name.")
		private String name;
		@Description("Product Id.")
		private Long productId;
		@Description("Quantity.")
		private Long quantity;
		/**
		 * Selection items of the product. Both constructors start this as an empty list, and
		 * setSelections may replace it.
		 */
		@Description("Selections cart items.")
		private List<SelectionPricingData> selections;

		public ProductPricingData() {
			this.selections = new ArrayList<>();
		}

		public String getAppliedCouponCode() {
			return appliedCouponCode;
		}

		public Float getBillingDiscount() {
			return billingDiscount;
		}

		public Float getBillingPrice() {
			return billingPrice;
		}

		public Float getBillingPriceBeforeDiscount() {
			return billingPriceBeforeDiscount;
		}

		public Float getBillingPriceWithTaxes() {
			return billingPriceWithTaxes;
		}

		public Float getBillingTaxes() {
			return billingTaxes;
		}

		public Float getBillingUnitPrice() {
			return billingUnitPrice;
		}

		public Float getDisplayDiscount() {
			return displayDiscount;
		}

		public Float getDisplayPrice() {
			return displayPrice;
		}

		public Float getDisplayPriceBeforeDiscount() {
			return displayPriceBeforeDiscount;
		}

		public Float getDisplayPriceWithTaxes() {
			return displayPriceWithTaxes;
		}

		public Float getDisplayTaxes() {
			return displayTaxes;
		}

		public Float getDisplayUnitPrice() {
			return displayUnitPrice;
		}

		public String getLogoUrl() {
			return logoUrl;
		}

		public String getName() {
			return name;
		}

		public Long getProductId() {
			return productId;
		}

		public Long getQuantity() {
			return quantity;
		}

		public List<SelectionPricingData> getSelections() {
			return selections;
		}

		public void setAppliedCouponCode(String appliedCouponCode) {
			this.appliedCouponCode = appliedCouponCode;
		}

		public void setBillingDiscount(Float billingDiscount) {
			this.billingDiscount = billingDiscount;
		}

		public void setBillingPrice(Float billingPrice) {
			this.billingPrice = billingPrice;
		}

		public void setBillingPriceBeforeDiscount(Float billingPriceBeforeDiscount) {
			this.billingPriceBeforeDiscount = billingPriceBeforeDiscount;
		}

		public void setBillingPriceWithTaxes(Float billingPriceWithTaxes) {
			this.billingPriceWithTaxes = billingPriceWithTaxes;
		}

		public void setBillingTaxes(Float billingTaxes) {
			this.billingTaxes = billingTaxes;
		}

		public void setBillingUnitPrice(Float billingUnitPrice) {
			this.billingUnitPrice = billingUnitPrice;
		}

		public void setDisplayDiscount(Float displayDiscount) {
			this.displayDiscount = displayDiscount;
		}

		public void setDisplayPrice(Float displayPrice) {
			this.displayPrice = displayPrice;
		}

		public void setDisplayPriceBeforeDiscount(Float displayPriceBeforeDiscount) {
			this.displayPriceBeforeDiscount = displayPriceBeforeDiscount;
		}

		public void setDisplayPriceWithTaxes(Float displayPriceWithTaxes) {
			this.displayPriceWithTaxes = displayPriceWithTaxes;
		}

		public void setDisplayTaxes(Float displayTaxes) {
			this.displayTaxes = displayTaxes;
		}

		public void setDisplayUnitPrice(Float displayUnitPrice) {
			this.displayUnitPrice = displayUnitPrice;
		}

		public void setLogoUrl(String logoUrl) {
			this.logoUrl = logoUrl;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setProductId(Long productId) {
			this.productId = productId;
		}

		public void setQuantity(Long quantity) {
			this.quantity = quantity;
		}

		public void setSelections(List<SelectionPricingData> selections) {
			this.selections = selections;
		}

		/**
		 * Ignores its argument and adds one sample SelectionPricingData whose fields are all null;
		 * the remaining fields here stay null.
		 */
		public ProductPricingData(String dummy) {
			this.selections = new ArrayList<>();
			this.selections.add(new SelectionPricingData(""));
		}
	}

	/**
	 * Has the same amount fields as ProductPricingData, without coupon, logo or product id, and
	 * serves as the element type of its selections list.
	 */
	class SelectionPricingData {

		@Description("Billing discount.")
		private Float billingDiscount;
		@Description("Billing price with discount.")
		private Float billingPrice;
		@Description("Billing price before discount.")
		private Float billingPriceBeforeDiscount;
		@Description("Billing price with taxes.")
		private Float billingPriceWithTaxes;
		@Description("Billing taxes.")
		private Float billingTaxes;
		@Description("Billing unit price.")
		private Float billingUnitPrice;
		@Description("Display discount.")
		private Float displayDiscount;
		@Description("Display price with discount.")
		private Float displayPrice;
		@Description("Display price before discount.")
		private Float displayPriceBeforeDiscount;
		@Description("Display price with taxes.")
		private Float displayPriceWithTaxes;
		@Description("Display taxes.")
		private Float displayTaxes;
		@Description("Display unit price.")
		private Float displayUnitPrice;
		@Description("Product name.")
		private String name;
		@Description("Quantity.")
		private Long quantity;

		public SelectionPricingData() {
		}

		public Float getBillingDiscount() {
			return billingDiscount;
		}

		public Float getBillingPrice() {
			return billingPrice;
		}

		public Float getBillingPriceBeforeDiscount() {
			return billingPriceBeforeDiscount;
		}

		public Float getBillingPriceWithTaxes() {
			return billingPriceWithTaxes;
		}

		public Float getBillingTaxes() {
			return billingTaxes;
		}

		public Float getBillingUnitPrice() {
			return billingUnitPrice;
		}

		public Float getDisplayDiscount() {
			return displayDiscount;
		}

		public Float getDisplayPrice() {
			return displayPrice;
		}

		public Float getDisplayPriceBeforeDiscount() {
			return displayPriceBeforeDiscount;
		}

		public Float getDisplayPriceWithTaxes() {
			return displayPriceWithTaxes;
		}

		public Float getDisplayTaxes() {
			return displayTaxes;
		}

		public Float getDisplayUnitPrice() {
			return displayUnitPrice;
		}

		public String getName() {
			return name;
		}

		public Long getQuantity() {
			return quantity;
		}

		public void setBillingDiscount(Float billingDiscount) {
			this.billingDiscount = billingDiscount;
		}

		public void setBillingPrice(Float billingPrice) {
			this.billingPrice = billingPrice;
		}

		public void setBillingPriceBeforeDiscount(Float billingPriceBeforeDiscount) {
			this.billingPriceBeforeDiscount = billingPriceBeforeDiscount;
		}

		public void setBillingPriceWithTaxes(Float billingPriceWithTaxes) {
			this.billingPriceWithTaxes = billingPriceWithTaxes;
		}

		public void setBillingTaxes(Float billingTaxes) {
			this.billingTaxes = billingTaxes;
		}

		public void setBillingUnitPrice(Float billingUnitPrice) {
			this.billingUnitPrice = billingUnitPrice;
		}

		public void setDisplayDiscount(Float displayDiscount) {
			this.displayDiscount = displayDiscount;
		}

		public void setDisplayPrice(Float displayPrice) {
			this.displayPrice = displayPrice;
		}

		public void setDisplayPriceBeforeDiscount(Float displayPriceBeforeDiscount) {
			this.displayPriceBeforeDiscount = displayPriceBeforeDiscount;
		}

		public void setDisplayPriceWithTaxes(Float displayPriceWithTaxes) {
			this.displayPriceWithTaxes = displayPriceWithTaxes;
		}

		public void setDisplayTaxes(Float displayTaxes) {
			this.displayTaxes = displayTaxes;
		}

		public void setDisplayUnitPrice(Float displayUnitPrice) {
			this.displayUnitPrice = displayUnitPrice;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setQuantity(Long quantity) {
			this.quantity = quantity;
		}

		/**
		 * Ignores its argument; the result is identical to the no-argument constructor, with every
		 * field null.
		 */
		public SelectionPricingData(String dummy) {
		}
	}


	/**
	 * Address to validate plus a free-form source label. The no-argument constructor leaves both
	 * null.
	 */
	class EmailValidationRequest {

		@Description("Checkout, SignUp, any string")
		private String source;

		private String email;

		public EmailValidationRequest() {

		}

		public String getEmail() {
			return email;
		}

		public String getSource() {
			return source;
		}

		public void setEmail(String email) {
			this.email = email;
		}

		public void setSource(String source) {
			this.source = source;
		}

		/**
		 * Delegates to the two-argument constructor with the source fixed to "Checkout".
		 */
		public EmailValidationRequest(String email) {
			this(email, "Checkout");
		}

		public EmailValidationRequest(String email, String source) {
			this.email = email;
			this.source = source;
		}
	}


	/**
	 * Validation result: a Type plus an optional suggestion string.
	 */
	class EmailValidationResponse {

		/**
		 * Shared instances for the four types that need no suggestion, each with a null
		 * suggestion. Because setType and setSuggestion are public, a change made through any
		 * reference to one of these is seen by every holder of it.
		 */
		public static final EmailValidationResponse valid = new EmailValidationResponse(Type.valid, null);
		public static final EmailValidationResponse invalid = new EmailValidationResponse(Type.invalid, null);
		public static final EmailValidationResponse doubleCheckWithUser = new EmailValidationResponse(Type.doubleCheckWithUser, null);
		public static final EmailValidationResponse unknown = new EmailValidationResponse(Type.unknown, null);

		private Type type;
		private String suggestion;

		public EmailValidationResponse() {

		}

		public String getSuggestion() {
			return this.suggestion;
		}

		public Type getType() {
			return this.type;
		}

		public void setSuggestion(String suggestion) {
			this.suggestion = suggestion;
		}

		public void setType(Type type) {
			this.type = type;
		}

		/**
		 * Ignores its argument and yields a valid result with no suggestion: the same state as the
		 * valid constant, but a separate object.
		 */
		public EmailValidationResponse(String dummy) {
			type = Type.valid;
			suggestion = null;
		}

		public EmailValidationResponse(Type type, String suggestion) {
			this.type = type;
			this.suggestion = suggestion;
		}

		/**
		 * suggestion is the only type without a shared constant, so a response of that type is
		 * built with the two-argument constructor and its suggestion text.
		 */
		public enum Type {
			valid,
			invalid,
			suggestion,
			doubleCheckWithUser,
			unknown
		}
	}
}
