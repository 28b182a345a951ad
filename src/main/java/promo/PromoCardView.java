/*
 * Wraps the premium card views found under one root view and fills them for each card kind. Each
 * bind method sets the same parts: ripple background, icon, title, message and button colours,
 * with drawables from ThemeDrawables and text from string resources. PremiumCardPicker calls show,
 * sets the percent label's visibility, then calls the bind method for the chosen card. Clicks on
 * the card and on its button share one handler.
 */
package promo;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.R;

import app.util.DisplayUtils;
import app.lookup.WordLookup;
import app.text.StringFormatter;
import ui.theme.drawable.ThemeDrawables;

public class PromoCardView {
    /**
     * Card height of 50 dp in pixels, computed once when the class is loaded.
     */
    public static final int CARD_HEIGHT = DisplayUtils.dpToPixels(50f);
    private View root;
    private TextView percentView;
    private RelativeLayout container;
    private ImageView icon;
    private TextView titleView;
    private TextView messageView;
    private Button actionButton;

    public PromoCardView(Context context, View rootView) {
        this(context, rootView, false);
    }

    /**
     * Looks up the card and its children by ID under rootView. Unless keepMargins is set, the
     * card's margins are zeroed; this casts the layout params to LinearLayout's, so in that case
     * the card must sit in a LinearLayout.
     */
    public PromoCardView(Context context, View rootView, boolean keepMargins) {
        root = rootView.findViewById(R.id.premium_card);
        container = root.findViewById(R.id.premium_card_container);
        icon = root.findViewById(R.id.premium_card_icon);
        percentView = root.findViewById(R.id.premium_card_percent);
        titleView = root.findViewById(R.id.premium_card_title);
        messageView = root.findViewById(R.id.premium_card_message);
        actionButton = root.findViewById(R.id.premium_card_button);
        if (root != null && !keepMargins) {
            final ViewGroup.MarginLayoutParams layoutParams = (LinearLayout.LayoutParams) root.getLayoutParams();
            // Remove margins
            layoutParams.setMargins(0, 0, 0, 0);
            root.setLayoutParams(layoutParams);
        }
    }

    public void hide() {
        if (root != null) {
            root.setVisibility(View.GONE);
        }
    }

    /**
     * True for the card itself or its button, the two views setOnClickListener wires, so a shared
     * click handler can tell a card click from clicks on other views.
     */
    public boolean isActionView(View view) {
        return view == root || view == actionButton;
    }

    /**
     * Replaces only the height in the card's existing layout params; unlike show and hide, it
     * expects the card to have been found.
     */
    public void setHeight(int height) {
        ViewGroup.LayoutParams layoutParams = root.getLayoutParams();
        layoutParams.height = height;
        root.setLayoutParams(layoutParams);
    }

    /**
     * The same listener goes to the card and to its button, each only if it was found.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        if (root != null) {
            root.setOnClickListener(listener);
        }
        if (actionButton != null) {
            actionButton.setOnClickListener(listener);
        }
    }

    /**
     * The picker hides this label for every non-promo card, so a percentage from an earlier promo
     * binding does not stay visible.
     */
    public void setPercentVisibility(int visible) {
        percentView.setVisibility(visible);
    }

    /**
     * Like every bind method, this expects all child views to have been found and overwrites
     * whatever the previous bind set.
     */
    public void bindAudioCard(Activity context) {
        container.setBackground(ThemeDrawables.getRippleDrawable(context, R.attr.audioCardBackground));
        icon.setImageDrawable(ThemeDrawables.getAudioIcon(context));
        titleView.setText(context.getString(R.string.audio_card_title));
        messageView.setText(context.getString(R.string.audio_card_message));
        actionButton.setBackground(ThemeDrawables.getAudioButtonBackground(context));
        actionButton.setTextColor(ThemeDrawables.getAudioButtonTextColor(context));
    }

    public void bindStartTrialCard(Activity context) {
        container.setBackground(ThemeDrawables.getRippleDrawable(context, R.attr.startTrialCardBackground));
        icon.setImageDrawable(ThemeDrawables.getStartTrialIcon(context));
        titleView.setText(context.getString(R.string.start_trial_card_title));
        messageView.setText(context.getString(R.string.start_trial_card_message));
        actionButton.setBackground(ThemeDrawables.getStartTrialButtonBackground(context));
        actionButton.setTextColor(ThemeDrawables.getStartTrialButtonTextColor(context));
    }

    /**
     * The title asks to install when WordLookup still needs a local install; the message and
     * colours are the same either way.
     */
    public void bindSubscribeCard(Activity context) {
        container.setBackground(ThemeDrawables.getRippleDrawable(context, R.attr.subscribeCardBackground));
        icon.setImageDrawable(ThemeDrawables.getSubscribeIcon(context));
        WordLookup wordLookup = WordLookup.getInstance(context);
        if (wordLookup.needsLocalInstall()) {
            titleView.setText(context.getString(R.string.subscribe_card_title_install));
        } else {
            titleView.setText(context.getString(R.string.subscribe_card_title));
        }
        messageView.setText(context.getString(R.string.subscribe_card_message));
        actionButton.setBackground(ThemeDrawables.getSubscribeButtonBackground(context));
        actionButton.setTextColor(ThemeDrawables.getSubscribeButtonTextColor(context));
    }

    /**
     * Same look as the subscribe card, but the message and the percent label both use the
     * formatted discount. Example: if formatPercent returns 30, the label reads 30% and the
     * message starts with 30 followed by the resource text.
     */
    public void bindSubscribeCardWithPercent(Activity context) {
        container.setBackground(ThemeDrawables.getRippleDrawable(context, R.attr.subscribeCardBackground));
        icon.setImageDrawable(ThemeDrawables.getSubscribeIcon(context));
        WordLookup wordLookup = WordLookup.getInstance(context);
        if (wordLookup.needsLocalInstall()) {
            titleView.setText(context.getString(R.string.subscribe_card_title_install));
        } else {
            titleView.setText(context.getString(R.string.subscribe_card_title));
        }
        String percent = StringFormatter.formatPercent(context);
        String message = percent + context.getString(R.string.percent_card_message);
        messageView.setText(message);
        percentView.setText(percent + "%");

        actionButton.setBackground(ThemeDrawables.getSubscribeButtonBackground(context));
        actionButton.setTextColor(ThemeDrawables.getSubscribeButtonTextColor(context));
    }

    public void bindAdsCard(Activity context) {
        container.setBackground(ThemeDrawables.getRippleDrawable(context, R.attr.adsCardBackground));
        icon.setImageDrawable(ThemeDrawables.getAdsIcon(context));
        titleView.setText(context.getString(R.string.ads_card_title));
        messageView.setText(context.getString(R.string.ads_card_message));
        actionButton.setBackground(ThemeDrawables.getAdsButtonBackground(context));
        actionButton.setTextColor(ThemeDrawables.getAdsButtonTextColor(context));
    }

    /**
     * Reuses the start-trial background attribute and button colours, with a thesaurus icon and
     * texts.
     */
    public void bindThesaurusCard(Activity context) {
        container.setBackground(ThemeDrawables.getRippleDrawable(context, R.attr.startTrialCardBackground));
        icon.setImageDrawable(ThemeDrawables.getThesaurusIcon(context));
        titleView.setText(context.getString(R.string.thesaurus_card_title));
        messageView.setText(context.getString(R.string.thesaurus_card_message));
        actionButton.setBackground(ThemeDrawables.getStartTrialButtonBackground(context));
        actionButton.setTextColor(ThemeDrawables.getStartTrialButtonTextColor(context));
    }

    public void bindTrialCard(Activity context) {
        container.setBackground(ThemeDrawables.getRippleDrawable(context, R.attr.trialCardBackground));
        icon.setImageDrawable(ThemeDrawables.getIconDrawable(context));
        titleView.setText(context.getString(R.string.trial_card_title));
        String message = context.getString(R.string.trial_card_message);
        // The resource text is passed through String.format with no arguments, so a doubled
        // percent sign in it is shown as a single one.
        message = String.format(message);
        messageView.setText(message);
        actionButton.setBackground(ThemeDrawables.getTrialButtonBackground(context));
        actionButton.setTextColor(ThemeDrawables.getTrialButtonTextColor(context));
    }

    /**
     * Like hide, does nothing when the card view was not found.
     */
    public void show() {
        if(root != null) {
            root.setVisibility(View.VISIBLE);
        }
    }

}
