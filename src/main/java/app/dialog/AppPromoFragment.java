/*
 * Shows a dialog that advertises another app and sends the user to that app's market listing. The
 * static factory maps a type key to one of the concrete subclasses. Each subclass supplies only a
 * package id, an icon and a display name through the three abstract getters. onCreateView fills
 * the inflated layout from those getters and routes both the install button and the close icon to
 * onClick, which either launches the market intent or dismisses the dialog.
 */
package app.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import app.flavor.FeatureFlags;
import ui.theme.drawable.ThemeDrawables;
import app.util.DisplayUtils;

import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.R;

import java.net.URLEncoder;

public abstract class AppPromoFragment extends SizedDialogFragment implements View.OnClickListener {

    public static final String TAG = "m3.h";

    private TextView messageView;
    private ImageView iconView;
    private TextView nameView;
    private Button actionButton;

    private ImageView closeIcon;

    /**
     * Returns null for any key other than the five listed, so callers must check the result before
     * showing it; each call builds a new fragment instance.
     */
    public static AppPromoFragment create(String type) {
	switch (type) {
	    case "translator":
		return new TranslatorPromo();
	    case "office":
		return new OfficePromo();
	    case "media":
		return new MediaPromo();
	    case "quick_pdf_scanner":
		return new ScannerPromo();
	    case "file_commander":
		return new FileCommanderPromo();
	    default:
		return null;
	}
    }


    /**
     * Only in full-screen layout, this moves the close icon 40dp down and the name 20dp down. It
     * casts both layout params to the RelativeLayout kind, so both views must sit directly in a
     * RelativeLayout and must already be bound in onCreateView.
     */
    private void adjustMargins() {
	if (DisplayUtils.useFullScreenLayout()) {

	    RelativeLayout.LayoutParams closeIconParams = (RelativeLayout.LayoutParams) closeIcon.getLayoutParams();
	    RelativeLayout.LayoutParams nameParams = (RelativeLayout.LayoutParams) nameView.getLayoutParams();
	    closeIconParams.topMargin = (int) DisplayUtils.dpToPx(40);
	    nameParams.topMargin = (int) DisplayUtils.dpToPx(20);
	}
    }

    protected abstract String getPackageName();

    @DrawableRes
    protected abstract int getIconRes();

    protected abstract String getAppName();

    /**
     * The referrer is the URL-encoded R.string.referrer_name text; the dictionary display name
     * assigned first is kept only if encoding throws. The utm parameters after the source are
     * already percent-encoded in the literal. If starting the activity fails, for example because
     * no app handles market links, the error is printed and the dialog stays open.
     */
    protected void openMarket() {
	String referrer = MSDictApp.getDictionaryDisplayName(getActivity());
	try {
	    referrer = URLEncoder.encode(getString(R.string.referrer_name), "utf-8");
	} catch (Exception e) {
	}

	Uri linkUri = Uri.parse("market://details?id=" + getPackageName() + "&referrer=utm_source%3D" + referrer +
		"%26utm_medium%3DDictInstallApps%26utm_campaign%3DNoAds");

	Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
	intent.setData(linkUri);
	try {
	    startActivity(intent);
	} catch (Exception e) {
	    e.printStackTrace();
	}

    }

    @Override
    protected int getLayoutId() {
	return R.layout.app_promo_dialog;
    }

    @Override
    public void onClick(View view) {
	// Matches the sender by identity against the stored views, so clicks from any other view do
	// nothing.
	if (view == actionButton) {
	    openMarket();
	} else if (view == closeIcon) {
	    dismiss();
	}
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	final View view = super.onCreateView(inflater, container, savedInstanceState);

	closeIcon = view.findViewById(R.id.close_icon);
	messageView = view.findViewById(R.id.promo_message_text);
	iconView = view.findViewById(R.id.app_icon);
	nameView = view.findViewById(R.id.app_name);
	actionButton = view.findViewById(R.id.install_button);

	int percent = FeatureFlags.getPromoDiscountPercent();
	String appName = getAppName();
	// The promo_message format receives the app name as its first argument and the discount
	// percent as its second, in that order.
	String message = String.format(getString(R.string.promo_message), appName, percent);
	closeIcon.setOnClickListener(this);
	messageView.setText(message);
	iconView.setImageResource(getIconRes());
	nameView.setText(appName);
	actionButton.setBackground(ThemeDrawables.getButtonBackground(getActivity()));
	actionButton.setOnClickListener(this);
	adjustMargins();
	return view;
    }
}
