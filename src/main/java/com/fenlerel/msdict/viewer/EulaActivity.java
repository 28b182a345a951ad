/*
 * Shows the license agreement screen and sends the user on into the app once it is accepted.
 * Acceptance is stored as the app version code under "eula" in a private preferences file, and any
 * nonzero value counts as accepted, so onCreate goes straight to launchMain on later starts.
 * launchMain forwards search and view intents to MainActivity, or picks a target activity from the
 * launch action. The license callbacks (store ready, redeem result, key check) either launch the
 * app or show a RedeemDialog.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlerel.msdict.ocr.OcrCaptureActivity;
import app.dialog.RemoveAdsFragment;
import promo.PromoAnalytics;
import ui.theme.drawable.ThemeDrawables;
import app.flavor.FeatureFlags;
import license.KeyCheckListener;
import license.store.LicenseStore;
import license.RedeemDialog;
import license.RedeemListener;
import app.dialogs.ThemeActivity;
import app.util.DeviceUtils;
import app.util.DisplayUtils;

public class EulaActivity extends ThemeActivity implements
        LicenseStore.ReadyListener, RedeemListener, KeyCheckListener {

    private RelativeLayout rootLayout;
    private TextView titleText;

    private RelativeLayout bannerLayout;
    private ImageView logoImage;
    private TextView secondaryText;
    private TextView htmlText;

    private CheckBox acceptCheck;
    private Button acceptButton;

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * LicenseStore ready callback: a registered store launches the app, otherwise a redeem code is
     * requested.
     */
    @Override
    public void onReady() {
        continueAfterRedeem();
    }

    /**
     * An unsuccessful redeem closes this screen; a successful one triggers nothing further in this
     * method.
     */
    @Override
    public void onRedeemResult(RedeemDialog dialog) {
        if (!dialog.isSuccessful()) {
            finish();
        }
    }

    private void continueAfterRedeem() {
        LicenseStore store = LicenseStore.getInstance();
        if (store.isRegistered()) {
            launchMain();
        } else {
            showRedeemDialog();
        }
    }

    public void showRedeemDialog() {
        RedeemDialog redeemDlg = new RedeemDialog();
        redeemDlg.show(getSupportFragmentManager(), "RedeemDialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN);

        setContentView(R.layout.c);

        rootLayout = (RelativeLayout)findViewById(R.id.c);
        titleText = (TextView)findViewById(R.id.Z3);
        bannerLayout = (RelativeLayout)findViewById(R.id.K2);
        logoImage = (ImageView)findViewById(R.id.b1);
        secondaryText = (TextView)findViewById(R.id.c4);
        htmlText = (TextView)findViewById(R.id.d4);
        acceptCheck = (CheckBox)findViewById(R.id.W);
        acceptButton = (Button)findViewById(R.id.s);

        String compactTitle = "the " + getString(R.string.a);
        titleText.setText(compactTitle);

        setupHtmlText();

        setupCheckBox();
        setupAcceptButton();

        // Phones are locked to portrait only on first creation; on recreation the orientation
        // already requested stays in place.
        if (savedInstanceState == null) {
            if (!DisplayUtils.isTablet(this)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // acceptEula calls launchMain, which finishes this activity, so the inject call runs after
        // finish has been requested.
        if (EulaActivity.isEulaAccepted(this)) {
            acceptEula();
            MSDictApp.getDataComponent(this).inject(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Display names in the listed set keep the banner with a dark- or light-theme logo; any
        // other name hides the banner. toLowerCase uses the default locale.
        if (logoImage != null) {
            String prefix = MSDictApp.getDictionaryDisplayName(this).toLowerCase();
            switch (prefix) {
                case "catalana":
                case "collins":
                case "elsevier":
                case "houghtonmifflinharcourt":
                case "lippincott":
                case "mcgrawhill":
                case "oxford":
                case "pons":
                case "vox":
                case "webster":
                case "wordnet":
                    logoImage.setImageResource(ThemeActivity.isDarkTheme(this) ? R.drawable.H : R.drawable.G);
                    break;
                default:
                    bannerLayout.setVisibility(View.GONE);
                    break;
            }
        }

        // Exactly one of the two text views is shown, matching the view that setupHtmlText filled
        // for the current theme.
        htmlText.setVisibility(ThemeActivity.isDarkTheme(this) ? View.VISIBLE : View.GONE);
        secondaryText.setVisibility(htmlText.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The logo bitmap is released while the screen is hidden; onResume sets the image again.
        if (logoImage != null) {
            logoImage.setImageBitmap(null);
        }
    }

    private void setupAcceptButton() {
        acceptButton.setBackground(ThemeDrawables.getRoundedFlatButtonSelector(this));
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storing the version code makes isEulaAccepted true on later launches, provided
                // the code is nonzero.
                if (acceptCheck.isChecked()) {
                    SharedPreferences pref = getSharedPreferences(EulaActivity.class.getCanonicalName(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt("eula", DeviceUtils.getVersionCode(getApplicationContext()));
                    editor.apply();
                    PromoAnalytics.logEvent(EulaActivity.this, "eula_accepted");
                    acceptEula();
                } else {
                    Toast.makeText(EulaActivity.this, getString(R.string.i0), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Keeps the accept button's enabled state tied to the checkbox after every change.
     */
    private void setupCheckBox() {
        acceptCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                acceptButton.setEnabled(isChecked);
            }
        });
    }

    private void setupHtmlText() {
        String htmlStr = getString(R.string.h0);
        if (ThemeActivity.isDarkTheme(this)) {
            htmlText.setText(Html.fromHtml(htmlStr));
            htmlText.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            secondaryText.setText(Html.fromHtml(htmlStr));
            secondaryText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Any nonzero stored value counts as accepted; a missing entry reads as 0.
     */
    public static boolean isEulaAccepted(Context ctx) {
        return getEulaVersion(ctx) != 0;
    }

    private static int getEulaVersion(Context ctx) {
        SharedPreferences pref =
                ctx.getSharedPreferences(EulaActivity.class.getCanonicalName(), Context.MODE_PRIVATE);
        int version = pref.getInt("eula", 0);
        return version;
    }

    /**
     * The button is disabled first so a second tap cannot accept again while the next activity
     * starts.
     */
    private void acceptEula() {
        acceptButton.setEnabled(false);
        Tracker.start(this);

        launchMain();
    }

    /**
     * finish removes this screen, so Back from the launched activity does not return to the
     * agreement.
     */
    private void launchMain() {
        LaunchHelper.prepare(this);

        Intent intent = createLaunchIntent();
        startActivity(intent);
        finish();
    }

    /**
     * Search, view and locate actions copy the incoming intent, keeping its data and extras, and
     * retarget it to MainActivity. MIC and CAM switch the target class; DICT, WIDGET,
     * ACTION_LOCATE and unknown actions get a plain MainActivity intent. Any freshly built intent
     * gets the REMOVE_ADS action until RemoveAdsFragment has a saved choice.
     */
    private Intent createLaunchIntent() {
        Intent intent = null;

        Class<?> clazz = MainActivity.class;

        String action = getIntent().getAction();
        if(action != null) {
            switch(getIntent().getAction()) {
                case "com.fenlerel.msdict.intent.action.LOCATE":
                case Intent.ACTION_VIEW:
                case "com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH":
                case Intent.ACTION_SEARCH:
                    intent = new Intent(getIntent());
                    intent.setClass(this, MainActivity.class);
                    break;

                case "DICT":
                case "WIDGET":
                case "ACTION_LOCATE":
                    break;

                case "MIC":
                    clazz = FeatureFlags.getMicActivity();
                    break;

                case "CAM":
                    clazz = OcrCaptureActivity.class;
                    break;
            }
        }

        if (intent == null) {
            intent = new Intent(this, clazz);

            if (!RemoveAdsFragment.hasSavedChoice(this)) {
                intent.setAction("com.fenlerel.msdict.intent.action.REMOVE_ADS");
            }
        }

        return intent;
    }

    /**
     * Records synchronously, via commit, that the predefined key check ran, whatever its result,
     * then launches the app or asks for a redeem code.
     */
    @Override
    public void onKeyChecked(boolean validKey) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("predefined-key-checked", true);
        editor.commit();

        if (validKey) {
            launchMain();
        } else {
            showRedeemDialog();
        }
    }
}
