/*
 * Builds a hidden diagnostics panel whose tables list build, device, premium, subscription, server
 * and Firebase values, read from the platform, app resources and app singletons. The constructor
 * inflates the layout and hides the view; refresh() shows it and runs each populate method, which
 * looks up its label and value cells by id and fills them. Each populate method also passes its
 * table to setClickListener, so tapping a value cell runs onClick and copies that text to the
 * clipboard. The push token is filled later, by an AsyncTask that writes into the tokenView field
 * once its background load finishes.
 */
package com.fenlerel.msconnect;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import app.context.BaseApplication;
import app.auth2.FeatureFlags;
import billing.api.PurchaseInfo;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.R;
import license.store.LicenseStore;
import app.login.LoginHost;
import app.util.DeviceUtils;
import app.offer.BillingHub;
import app.offer.PurchaseType;
import promo.AnonUtils;

import java.util.Date;
import java.util.TimeZone;

public class DebugInfoView extends FrameLayout implements View.OnClickListener {

    /**
     * Value cell for the push token. It is assigned in populateFirebaseInfo before the task
     * starts, so it is already set when onPostExecute writes into it.
     */
    private TextView tokenView;

    public DebugInfoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Inflating with attachToRoot true makes the layout's rows children of this FrameLayout,
        // which is what lets the populate methods find them with findViewById on this view.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.debug_info_view, this, true);
        // Starts hidden; refresh() is the only place in this class that makes it visible.
        setVisibility(GONE);
    }

    /**
     * Fills the Build table. Flavor is set to an empty string and Type to the fixed text release;
     * the package name, installer and version code come from the running app.
     */
    private void populateBuildInfo() {

        TableLayout table = findViewById(R.id.build_table);
        setClickListener(table);

        TextView title = findViewById(R.id.build_title);
        TextView flavorLabel = findViewById(R.id.build_label_flavor);
        TextView packageLabel = findViewById(R.id.build_label_package);
        TextView channelLabel = findViewById(R.id.build_label_channel);
        TextView numberLabel = findViewById(R.id.build_label_number);
        TextView typeLabel = findViewById(R.id.build_label_type);

        TextView flavorValue = findViewById(R.id.build_value_flavor);
        TextView packageValue = findViewById(R.id.build_value_package);
        TextView channelValue = findViewById(R.id.build_value_channel);
        TextView numberValue = findViewById(R.id.build_value_number);
        TextView typeValue = findViewById(R.id.build_value_type);

        title.setText("Build");
        flavorLabel.setText("Flavor");
        flavorValue.setText("");
        packageLabel.setText("Package Name");
        packageValue.setText(getContext().getApplicationContext().getPackageName());
        channelLabel.setText("Channel");
        // getInstallerPackageName reports which package installed this app and returns null when
        // no installer is recorded.
        channelValue.setText(getContext().getPackageManager().getInstallerPackageName(getContext().getPackageName()));
        numberLabel.setText("Build Number");
        // The version code comes from the BaseApplication singleton, so that instance must exist
        // when the panel is filled.
        numberValue.setText(String.valueOf(BaseApplication.getInstance().getVersionCode()));
        typeLabel.setText("Type");
        typeValue.setText("release");
    }

    private void populateDeviceInfo() {

        TableLayout table = findViewById(R.id.device_table);
        setClickListener(table);

        TextView title = findViewById(R.id.device_title);
        TextView modelLabel = findViewById(R.id.device_label_model);
        TextView osLabel = findViewById(R.id.device_label_os);
        TextView dpiLabel = findViewById(R.id.device_label_dpi);
        TextView screenLabel = findViewById(R.id.device_label_screen);
        TextView archLabel = findViewById(R.id.device_label_arch);
        TextView playServicesLabel = findViewById(R.id.device_label_play_services);
        TextView timezoneLabel = findViewById(R.id.device_label_timezone);

        TextView modelValue = findViewById(R.id.device_value_model);
        TextView osValue = findViewById(R.id.device_value_os);
        TextView dpiValue = findViewById(R.id.device_value_dpi);
        TextView screenValue = findViewById(R.id.device_value_screen);
        TextView archValue = findViewById(R.id.device_value_arch);
        TextView playServicesValue = findViewById(R.id.device_value_play_services);
        TextView timezoneValue = findViewById(R.id.device_value_timezone);

        title.setText("DEVICE");
        modelLabel.setText("brand, model");
        modelValue.setText(Build.MANUFACTURER + ", " + Build.MODEL);

        osLabel.setText("OS");
        osValue.setText("Android " + Build.VERSION.RELEASE + ", API " + Build.VERSION.SDK_INT);

        // Metrics come from the application's resources rather than this view's context.
        DisplayMetrics dm = BaseApplication.getInstance().getResources().getDisplayMetrics();
        dpiLabel.setText("dpi");
        dpiValue.setText(String.valueOf(dm.densityDpi));

        screenLabel.setText("screen");
        // Larger side first, so the text does not depend on orientation: 1080 x 1920 in portrait
        // and 1920 x 1080 in landscape both show "1920/1080".
        screenValue.setText(Math.max(dm.widthPixels, dm.heightPixels) + "/" + Math.min(dm.widthPixels, dm.heightPixels));

        archLabel.setText("arch");
        // Reads the os.arch system property of the running runtime.
        archValue.setText(System.getProperty("os.arch"));

        playServicesLabel.setText("hasGooglePlayServices");
        playServicesValue.setText(AnonUtils.isPlayServicesAvailable() + "");

        timezoneLabel.setText("timezone");
        // getRawOffset ignores daylight saving. A zone at UTC+5:30 gives 19,800,000 ms, which is
        // 5.5 hours, and Math.round shows 6; a zone at UTC-3:30 gives -3.5, which Math.round turns
        // into -3.
        TimeZone tz = TimeZone.getDefault();
        // raw UTC offset in whole hours
        timezoneValue.setText(Math.round(tz.getRawOffset() / (3600f * 1000)) + "");
    }

    /**
     * Fills the Firebase table from string resources and FeatureFlags, then starts the token load.
     */
    private void populateFirebaseInfo() {

        TableLayout table = findViewById(R.id.firebase_table);
        setClickListener(table);

        TextView title = findViewById(R.id.firebase_title);
        TextView projectIdLabel = findViewById(R.id.firebase_label_project_id);
        TextView appIdLabel = findViewById(R.id.firebase_label_app_id);
        TextView apiKeyLabel = findViewById(R.id.firebase_label_api_key);
        TextView senderIdLabel = findViewById(R.id.firebase_label_sender_id);
        TextView tokenLabel = findViewById(R.id.firebase_label_token);

        TextView projectIdValue = findViewById(R.id.firebase_value_project_id);
        TextView appIdValue = findViewById(R.id.firebase_value_app_id);
        TextView apiKeyValue = findViewById(R.id.firebase_value_api_key);
        TextView senderIdValue = findViewById(R.id.firebase_value_sender_id);
        tokenView = findViewById(R.id.firebase_value_token);

        title.setText("FIREBASE");
        projectIdLabel.setText("Project Id");
        projectIdValue.setText(getContext().getString(R.string.firebase_project_id));
        appIdLabel.setText("App Id");
        appIdValue.setText(getContext().getString(R.string.firebase_app_id));
        apiKeyLabel.setText("Api Key");
        apiKeyValue.setText(FeatureFlags.getApiKey(getContext()));
        senderIdLabel.setText("Sender Id");
        senderIdValue.setText(getContext().getString(R.string.firebase_sender_id));
        tokenLabel.setText("Token");

        // The task is created only while infoTask is null, and the field is not cleared anywhere
        // in this class. The token is therefore fetched once per view, and later refresh() calls
        // keep whatever text the first load wrote.
        if (infoTask == null) {
            infoTask = new InfoLoadTask();
            infoTask.execute();
        }
    }

    /**
     * Fills the MS CONNECT table. Products shows fixed text rather than a live value.
     */
    private void populateServerInfo() {

        TableLayout table = findViewById(R.id.server_table);
        setClickListener(table);

        TextView title = findViewById(R.id.server_title);
        TextView deviceIdLabel = findViewById(R.id.server_label_device_id);
        TextView anonPaymentsLabel = findViewById(R.id.server_label_anon_payments);
        TextView productsLabel = findViewById(R.id.server_label_products);
        TextView serverLabel = findViewById(R.id.server_label_server);
        TextView googleClientIdLabel = findViewById(R.id.server_label_google_client_id);
        TextView facebookClientIdLabel = findViewById(R.id.server_label_facebook_client_id);
        TextView facebookRedirectUriLabel = findViewById(R.id.server_label_facebook_redirect_uri);
        TextView row9Label = findViewById(R.id.server_label_row9);

        TextView deviceIdValue = findViewById(R.id.server_value_device_id);
        TextView anonPaymentsValue = findViewById(R.id.server_value_anon_payments);
        TextView productsValue = findViewById(R.id.server_value_products);
        TextView serverValue = findViewById(R.id.server_value_server);
        TextView googleClientIdValue = findViewById(R.id.server_value_google_client_id);
        TextView facebookClientIdValue = findViewById(R.id.server_value_facebook_client_id);
        TextView facebookRedirectUriValue = findViewById(R.id.server_value_facebook_redirect_uri);
        TextView row9Value = findViewById(R.id.server_value_row9);

        title.setText("MS CONNECT");
        // The cast requires the application class to be a BaseApplication; its getFeatures()
        // supplies the LoginHost whose anonymous-payment flag is shown.
        BaseApplication baseApplication = (BaseApplication) getContext().getApplicationContext();
        LoginHost host = baseApplication.getFeatures();

        deviceIdLabel.setText("Device Id");
        deviceIdValue.setText(DeviceUtils.getDeviceId());
        anonPaymentsLabel.setText("Save Anon. Payments");
        anonPaymentsValue.setText(String.valueOf(host.allowsAnonymousPayments()));
        productsLabel.setText("Products");
        productsValue.setText("No longer used");
        serverLabel.setText("Server");
        serverValue.setText(getContext().getString(R.string.server_url));
        googleClientIdLabel.setText("google_web_client_id");
        googleClientIdValue.setText(getContext().getString(R.string.google_web_client_id));
        facebookClientIdLabel.setText("facebook_client_id");
        facebookClientIdValue.setText(getContext().getString(R.string.facebook_client_id));
        facebookRedirectUriLabel.setText("facebook_redirect_uri");
        facebookRedirectUriValue.setText(getContext().getString(R.string.facebook_redirect_uri));
    }

    /**
     * Fills the Premium table from MSDictApp.isPremium and the purchase type held by BillingHub.
     */
    private void populatePremiumInfo() {

        TableLayout table = findViewById(R.id.premium_table);
        setClickListener(table);

        TextView title = findViewById(R.id.premium_title);
        TextView isPremiumLabel = findViewById(R.id.premium_label_is_premium);
        TextView row2Label = findViewById(R.id.premium_label_row2);
        TextView iapTypeLabel = findViewById(R.id.premium_label_iap_type);
        TextView row4Label = findViewById(R.id.premium_label_row4);
        TextView redeemLabel = findViewById(R.id.premium_label_redeem);
        TextView row6Label = findViewById(R.id.premium_label_row6);

        TextView isPremiumValue = findViewById(R.id.premium_value_is_premium);
        TextView row2Value = findViewById(R.id.premium_value_row2);
        TextView iapTypeValue = findViewById(R.id.premium_value_iap_type);
        TextView row4Value = findViewById(R.id.premium_value_row4);
        TextView redeemValue = findViewById(R.id.premium_value_redeem);
        TextView row6Value = findViewById(R.id.premium_value_row6);

        title.setText("PREMIUM");
        isPremiumLabel.setText("Is Premium");
        isPremiumValue.setText(String.valueOf(MSDictApp.isPremium(getContext())));
        iapTypeLabel.setText("IAP Type");
        iapTypeValue.setText(String.valueOf(BillingHub.getPurchaseType()));

        // The redeem row is filled only once LicenseStore has been initialized; otherwise its
        // cells keep whatever text they already had.
        if (LicenseStore.isInitialized()) {
            redeemLabel.setText("Redeem Registered");
            redeemValue.setText(String.valueOf(LicenseStore.getInstance().isRedeemRegistered()));
        }
    }

    /**
     * Shows the Subscription table only when BillingHub holds a purchase whose type is
     * Subscription, and hides it in every other case.
     */
    private void populateSubscriptionInfo() {

            TableLayout table = findViewById(R.id.subscription_table);
            setClickListener(table);

            if (BillingHub.hasPurchase()) {
                if (BillingHub.getPurchaseType() == PurchaseType.Subscription) {

                    TextView title = findViewById(R.id.subscription_title);
                    TextView orderIdLabel = findViewById(R.id.subscription_label_order_id);
                    TextView purchaseTimeLabel = findViewById(R.id.subscription_label_purchase_time);
                    TextView iapIdLabel = findViewById(R.id.subscription_label_iap_id);
                    TextView originalLabel = findViewById(R.id.subscription_label_original);

                    TextView orderIdValue = findViewById(R.id.subscription_value_order_id);
                    TextView purchaseTimeValue = findViewById(R.id.subscription_value_purchase_time);
                    TextView iapIdValue = findViewById(R.id.subscription_value_iap_id);
                    TextView originalValue = findViewById(R.id.subscription_value_original);

                    table.setVisibility(VISIBLE);

                    title.setText("SUBSCRIPTION");
                    // Details come from the billing object's current PurchaseInfo. The purchase
                    // time is in epoch milliseconds and is formatted by Date.toString in the
                    // default time zone.
                    PurchaseInfo info = BillingHub.getBilling().getPurchaseInfo();
                    orderIdLabel.setText("Order Id");
                    orderIdValue.setText(info.getOrderId());

                    purchaseTimeLabel.setText("Purchase Time");
                    purchaseTimeValue.setText(new Date(info.getPurchaseTime()).toString());

                    iapIdLabel.setText("IAP Id");
                    iapIdValue.setText(info.getProductId());

                    originalLabel.setText("Original Purchase");
                    originalValue.setText(String.valueOf(info.getOriginalPurchase()));

                    // Returning here skips the setVisibility(GONE) below, which is reached when
                    // there is no purchase or the purchase is not a subscription.
                    return;
                }
            }

            table.setVisibility(GONE);
    }

    /**
     * Makes the value column copyable. Only rows with exactly two children whose second child is a
     * TextView get the listener, so titles and rows of any other shape stay inert. A missing table
     * is ignored.
     */
    private void setClickListener(TableLayout table) {
        if (table == null) {
            return;
        }
        for (int i = 0; i < table.getChildCount(); i++) {
            View child = table.getChildAt(i);
            if (child instanceof TableRow) {
                TableRow row = (TableRow) child;
                if (row.getChildCount() == 2 && row.getChildAt(1) instanceof TextView) {
                    // Only TextViews are registered here, which is what lets onClick cast its
                    // argument to TextView.
                    row.getChildAt(1).setOnClickListener(this);
                }
            }
        }
    }

    /**
     * Shows the panel and fills every section. It can be called again to rewrite the values that
     * are read directly, while the token load still runs at most once.
     */
    public void refresh() {
        setVisibility(VISIBLE);
        populateDeviceInfo();
        populateBuildInfo();
        populatePremiumInfo();
        populateSubscriptionInfo();
        populateServerInfo();
        populateFirebaseInfo();
    }

    /**
     * Loads the push token in doInBackground, off the main thread. onPostExecute then writes it
     * into tokenView on the main thread, where view updates must happen.
     */
    private class InfoLoadTask extends AsyncTask<Void, Void, String> {

        protected String loadInfo(Void... voids) {
            return AnonUtils.getPushToken();
        }

        protected void setInfoText(String text) {
            tokenView.setText(text);
        }

        @Override
        protected String doInBackground(Void[] params) {
            return loadInfo(params);
        }

        @Override
        protected void onPostExecute(String result) {
            setInfoText(result);
        }
    }

    /**
     * Null until the first populateFirebaseInfo call; holding the task here is what prevents a
     * second token load.
     */
    private InfoLoadTask infoTask;

    /**
     * Copies the tapped value cell's text as a plain-text clip and confirms with a short toast.
     */
    @Override
    public void onClick(View v) {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData clip;
        clip = ClipData.newPlainText("PDF Extra info", ((TextView) v).getText());
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getContext(), "Copied to clipboard", Toast.LENGTH_SHORT).show();
    }
}
