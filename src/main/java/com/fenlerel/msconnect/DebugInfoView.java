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

/**
 * Debug panel that inflates its rows into itself and stays hidden until refresh() is called.
 * Tapping a value cell copies that cell's text to the clipboard.
 */
public class DebugInfoView extends FrameLayout implements View.OnClickListener {

    private TextView tokenView;

    public DebugInfoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated rows become children of this view, and the
        // populate methods can find them with findViewById.
        inflater.inflate(R.layout.debug_info_view, this, true);
        setVisibility(GONE);
    }

    private void populateBuildInfo() {

        TableLayout table = findViewById(R.id.build_table);
        setClickListener(table);

        TextView label1 = findViewById(R.id.build_title);
        TextView label2 = findViewById(R.id.build_label_flavor);
        TextView label3 = findViewById(R.id.build_label_package);
        TextView label4 = findViewById(R.id.build_label_channel);
        TextView label5 = findViewById(R.id.build_label_number);
        TextView label6 = findViewById(R.id.build_label_type);

        TextView value2 = findViewById(R.id.build_value_flavor);
        TextView value3 = findViewById(R.id.build_value_package);
        TextView value4 = findViewById(R.id.build_value_channel);
        TextView value5 = findViewById(R.id.build_value_number);
        TextView value6 = findViewById(R.id.build_value_type);

        label1.setText("Build");
        label2.setText("Flavor");
        value2.setText("");
        label3.setText("Package Name");
        value3.setText(getContext().getApplicationContext().getPackageName());
        label4.setText("Channel");
        value4.setText(getContext().getPackageManager().getInstallerPackageName(getContext().getPackageName()));
        label5.setText("Build Number");
        value5.setText(String.valueOf(BaseApplication.getInstance().getVersionCode()));
        label6.setText("Type");
        value6.setText("release");
    }

    private void populateDeviceInfo() {

        TableLayout table = findViewById(R.id.device_table);
        setClickListener(table);

        TextView label1 = findViewById(R.id.device_title);
        TextView label2 = findViewById(R.id.device_label_model);
        TextView label3 = findViewById(R.id.device_label_os);
        TextView label4 = findViewById(R.id.device_label_dpi);
        TextView label5 = findViewById(R.id.device_label_screen);
        TextView label6 = findViewById(R.id.device_label_arch);
        TextView label7 = findViewById(R.id.device_label_play_services);
        TextView label8 = findViewById(R.id.device_label_timezone);

        TextView value2 = findViewById(R.id.device_value_model);
        TextView value3 = findViewById(R.id.device_value_os);
        TextView value4 = findViewById(R.id.device_value_dpi);
        TextView value5 = findViewById(R.id.device_value_screen);
        TextView value6 = findViewById(R.id.device_value_arch);
        TextView value7 = findViewById(R.id.device_value_play_services);
        TextView value8 = findViewById(R.id.device_value_timezone);

        label1.setText("DEVICE");
        label2.setText("brand, model");
        value2.setText(Build.MANUFACTURER + ", " + Build.MODEL);

        label3.setText("OS");
        value3.setText("Android " + Build.VERSION.RELEASE + ", API " + Build.VERSION.SDK_INT);

        DisplayMetrics dm = BaseApplication.getInstance().getResources().getDisplayMetrics();
        label4.setText("dpi");
        value4.setText(String.valueOf(dm.densityDpi));

        label5.setText("screen");
        // The longer side comes first so the value is the same in either orientation. 1080x2400
        // portrait and 2400x1080 landscape both read "2400/1080".
        value5.setText(Math.max(dm.widthPixels, dm.heightPixels) + "/" + Math.min(dm.widthPixels, dm.heightPixels));

        label6.setText("arch");
        value6.setText(System.getProperty("os.arch"));

        label7.setText("hasGooglePlayServices");
        value7.setText(AnonUtils.isPlayServicesAvailable() + "");

        label8.setText("timezone");
        // getRawOffset ignores daylight saving. Math.round rounds halves up, so +5:30 (19,800,000
        // ms, 5.5 h) shows 6, and -3:30 (-3.5 h) shows -3.
        TimeZone tz = TimeZone.getDefault();
        // raw UTC offset in whole hours
        value8.setText(Math.round(tz.getRawOffset() / (3600f * 1000)) + "");
    }

    private void populateFirebaseInfo() {

        TableLayout table = findViewById(R.id.firebase_table);
        setClickListener(table);

        TextView label1 = findViewById(R.id.firebase_title);
        TextView label2 = findViewById(R.id.firebase_label_project_id);
        TextView label3 = findViewById(R.id.firebase_label_app_id);
        TextView label4 = findViewById(R.id.firebase_label_api_key);
        TextView label5 = findViewById(R.id.firebase_label_sender_id);
        TextView label6 = findViewById(R.id.firebase_label_token);

        TextView value2 = findViewById(R.id.firebase_value_project_id);
        TextView value3 = findViewById(R.id.firebase_value_app_id);
        TextView value4 = findViewById(R.id.firebase_value_api_key);
        TextView value5 = findViewById(R.id.firebase_value_sender_id);
        // tokenView has to be assigned before the task starts, since onPostExecute writes into it.
        tokenView = findViewById(R.id.firebase_value_token);

        label1.setText("FIREBASE");
        label2.setText("Project Id");
        value2.setText(getContext().getString(R.string.firebase_project_id));
        label3.setText("App Id");
        value3.setText(getContext().getString(R.string.firebase_app_id));
        label4.setText("Api Key");
        value4.setText(FeatureFlags.getApiKey(getContext()));
        label5.setText("Sender Id");
        value5.setText(getContext().getString(R.string.firebase_sender_id));
        label6.setText("Token");

        // The token load starts only once per view, because infoTask is never cleared. Later
        // refresh() calls keep the token already shown instead of fetching it again.
        if (infoTask == null) {
            infoTask = new InfoLoadTask();
            infoTask.execute();
        }
    }

    private void populateServerInfo() {

        TableLayout table = findViewById(R.id.server_table);
        setClickListener(table);

        TextView label1 = findViewById(R.id.server_title);
        TextView label2 = findViewById(R.id.server_label_device_id);
        TextView label3 = findViewById(R.id.server_label_anon_payments);
        TextView label4 = findViewById(R.id.server_label_products);
        TextView label5 = findViewById(R.id.server_label_server);
        TextView label6 = findViewById(R.id.server_label_google_client_id);
        TextView label7 = findViewById(R.id.server_label_facebook_client_id);
        TextView label8 = findViewById(R.id.server_label_facebook_redirect_uri);
        TextView label9 = findViewById(R.id.server_label_row9);

        TextView value2 = findViewById(R.id.server_value_device_id);
        TextView value3 = findViewById(R.id.server_value_anon_payments);
        TextView value4 = findViewById(R.id.server_value_products);
        TextView value5 = findViewById(R.id.server_value_server);
        TextView value6 = findViewById(R.id.server_value_google_client_id);
        TextView value7 = findViewById(R.id.server_value_facebook_client_id);
        TextView value8 = findViewById(R.id.server_value_facebook_redirect_uri);
        TextView value9 = findViewById(R.id.server_value_row9);

        label1.setText("MS CONNECT");
        // Casting the application context assumes the Application class is a BaseApplication; any
        // other class throws ClassCastException here, as it does in populateBuildInfo.
        BaseApplication baseApplication = (BaseApplication) getContext().getApplicationContext();
        LoginHost host = baseApplication.getFeatures();

        label2.setText("Device Id");
        value2.setText(DeviceUtils.getDeviceId());
        label3.setText("Save Anon. Payments");
        value3.setText(String.valueOf(host.allowsAnonymousPayments()));
        label4.setText("Products");
        value4.setText("No longer used");
        label5.setText("Server");
        value5.setText(getContext().getString(R.string.server_url));
        label6.setText("google_web_client_id");
        value6.setText(getContext().getString(R.string.google_web_client_id));
        label7.setText("facebook_client_id");
        value7.setText(getContext().getString(R.string.facebook_client_id));
        label8.setText("facebook_redirect_uri");
        value8.setText(getContext().getString(R.string.facebook_redirect_uri));
    }

    private void populatePremiumInfo() {

        TableLayout table = findViewById(R.id.premium_table);
        setClickListener(table);

        TextView label1 = findViewById(R.id.premium_title);
        TextView label2 = findViewById(R.id.premium_label_is_premium);
        TextView label3 = findViewById(R.id.premium_label_row2);
        TextView label4 = findViewById(R.id.premium_label_iap_type);
        TextView label5 = findViewById(R.id.premium_label_row4);
        TextView label6 = findViewById(R.id.premium_label_redeem);
        TextView label7 = findViewById(R.id.premium_label_row6);

        TextView value2 = findViewById(R.id.premium_value_is_premium);
        TextView value3 = findViewById(R.id.premium_value_row2);
        TextView value4 = findViewById(R.id.premium_value_iap_type);
        TextView value5 = findViewById(R.id.premium_value_row4);
        TextView value6 = findViewById(R.id.premium_value_redeem);
        TextView value7 = findViewById(R.id.premium_value_row6);

        label1.setText("PREMIUM");
        label2.setText("Is Premium");
        value2.setText(String.valueOf(MSDictApp.isPremium(getContext())));
        label4.setText("IAP Type");
        value4.setText(String.valueOf(BillingHub.getPurchaseType()));

        // The Redeem row is filled only once LicenseStore is initialized. Otherwise it keeps
        // whatever text the layout gave it.
        if (LicenseStore.isInitialized()) {
            label6.setText("Redeem Registered");
            value6.setText(String.valueOf(LicenseStore.getInstance().isRedeemRegistered()));
        }
    }

    private void populateSubscriptionInfo() {

            TableLayout table = findViewById(R.id.subscription_table);
            setClickListener(table);

            TableLayout subscriptions = (TableLayout) findViewById(R.id.subscription_table);
            if (BillingHub.hasPurchase()) {
                // The table is shown only for a purchase whose type is Subscription. The early
                // return keeps it visible, and every other case falls through to hiding it.
                if (BillingHub.getPurchaseType() == PurchaseType.Subscription) {

                    TextView subscriptionLabel1 = findViewById(R.id.subscription_title);
                    TextView subscriptionLabel2 = findViewById(R.id.subscription_label_order_id);
                    TextView subscriptionLabel3 = findViewById(R.id.subscription_label_purchase_time);
                    TextView subscriptionLabel4 = findViewById(R.id.subscription_label_iap_id);
                    TextView subscriptionLabel5 = findViewById(R.id.subscription_label_original);

                    TextView subscriptionValue2 = findViewById(R.id.subscription_value_order_id);
                    TextView subscriptionValue3 = findViewById(R.id.subscription_value_purchase_time);
                    TextView subscriptionValue4 = findViewById(R.id.subscription_value_iap_id);
                    TextView subscriptionValue5 = findViewById(R.id.subscription_value_original);

                    subscriptions.setVisibility(VISIBLE);

                    subscriptionLabel1.setText("SUBSCRIPTION");
                    PurchaseInfo info = BillingHub.getBilling().getPurchaseInfo();
                    subscriptionLabel2.setText("Order Id");
                    subscriptionValue2.setText(info.getOrderId());

                    subscriptionLabel3.setText("Purchase Time");
                    // getPurchaseTime is taken as epoch milliseconds. Date.toString renders it in
                    // the device's default time zone.
                    subscriptionValue3.setText(new Date(info.getPurchaseTime()).toString());

                    subscriptionLabel4.setText("IAP Id");
                    subscriptionValue4.setText(info.getProductId());

                    subscriptionLabel5.setText("Original Purchase");
                    subscriptionValue5.setText(String.valueOf(info.getOriginalPurchase()));

                    return;
                }
            }

            subscriptions.setVisibility(GONE);
    }

    private void setClickListener(TableLayout table) {
        // A table that is not found is skipped, so the remaining rows of that section are still
        // filled.
        if (table == null) {
            return;
        }
        for (int i = 0; i < table.getChildCount(); i++) {
            View child = table.getChildAt(i);
            if (child instanceof TableRow) {
                TableRow row = (TableRow) child;
                // Only a row with exactly two children, whose second child is a TextView, gets the
                // listener. That second cell is the value. Title rows and label cells get no
                // listener, which is what lets onClick cast its view to TextView.
                if (row.getChildCount() == 2 && row.getChildAt(1) instanceof TextView) {
                    row.getChildAt(1).setOnClickListener(this);
                }
            }
        }
    }

    /**
     * Makes the panel visible and rereads every section from current state. Firebase comes last
     * because it starts the asynchronous token load.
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
     * Fetches the push token off the main thread. doInBackground runs on a worker thread and
     * onPostExecute on the UI thread, so tokenView is only touched from the UI thread. As an inner
     * class, the task holds a reference to this view until it finishes.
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

    private InfoLoadTask infoTask;

    @Override
    public void onClick(View v) {
        // v is always a value TextView, because setClickListener registers no other view. The clip
        // label only describes the clip; the copied content is the cell text.
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData clip;
        clip = ClipData.newPlainText("PDF Extra info", ((TextView) v).getText());
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getContext(), "Copied to clipboard", Toast.LENGTH_SHORT).show();
    }
}
