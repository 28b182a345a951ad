/*
 * Header view whose child views are refilled from the current account each time invalidate runs,
 * first from onFinishInflate and then on any later invalidate. Signed out, it shows a sign-in
 * button labelled with the app variant. Signed in, it shows the email and an alias instead. Clicks
 * on the child views are funnelled into the header's own performClick, and gaining focus darkens
 * its background with a themed color.
 */
package com.fenlerel.connect.client.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenlerel.connect.client.R;
import com.fenlerel.connect.common.beans.Alias;

import app.context.BaseApplication;

import app.util.ViewUtils;

import java.util.List;

import app.auth2.ProfileManager;
import app.auth2.AccountManager2;

public class ConnectDrawerTopHeaderView extends LinearLayout {

    private final View.OnClickListener clickListener;

    public ConnectDrawerTopHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConnectDrawerTopHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        clickListener = v -> handleClick(v);
    }

    /**
     * Requires the parent to be a RecyclerView; any other parent makes this cast throw
     * ClassCastException.
     */
    private void scrollToTopOnFocus(View view, boolean hasFocus) {
        if (hasFocus)
            ((RecyclerView) getParent()).smoothScrollToPosition( 0 );
    }

    /**
     * Sends child clicks to the header, so a click listener set on the header itself handles the
     * sign-in, email and action views.
     */
    private void handleClick(View v) {
        performClick();
    }

    @Override
    public void invalidate() {
        super.invalidate();

        // Listeners, texts and visibility are reapplied on every call. All five child views must
        // exist in the layout, or a NullPointerException follows below.
        AccountManager2 accountManager = AccountManager2.getInstance();
        ProfileManager user = accountManager.getCurrentUser();
        TextView signInButton = findViewById(R.id.header_sign_in);
        TextView email = findViewById(R.id.header_email);
        TextView actionButton = findViewById(R.id.header_action);
        TextView subscriptions = findViewById(R.id.header_subscriptions);
        ImageView avatar = findViewById(R.id.header_avatar);

        actionButton.setOnClickListener(clickListener);
        actionButton.setOnFocusChangeListener((v,f) -> scrollToTopOnFocus(v,f));

        if (user == null) {
            signInButton.setText(BaseApplication.getInstance().getVariant());
            signInButton.setOnClickListener(clickListener);
            signInButton.setVisibility(VISIBLE);
            actionButton.setText(getContext().getString(R.string.header_action_signed_out));
            email.setVisibility(GONE);
            subscriptions.setText(null);
        } else {
            signInButton.setVisibility(GONE);
            email.setVisibility(VISIBLE);
            email.setText(ViewUtils.formatTextForLayout(email, user.getEmail(), true));
            email.setOnClickListener(clickListener);
            String currentAlias = user.getProfile().getCurrentAlias();
            // Falls back to the first alias when no current alias is set. For example, a current
            // alias of "" with aliases [a, b] shows "a". With no aliases the empty or null value
            // is shown, leaving the text blank.
            if (TextUtils.isEmpty(currentAlias)) {
                List<Alias> aliases = user.getProfile().getAliases();
                if (aliases != null && !aliases.isEmpty()) {
                    currentAlias = aliases.get(0).getAlias();
                }
            }
            subscriptions.setText(currentAlias);

            actionButton.setText(getContext().getString(R.string.header_action_signed_in));
        }
        // Avatar and background come from the connect service in both the signed-in and signed-out
        // states.
        avatar.setImageDrawable(accountManager.getConnectService().getDrawableForAttr(R.attr.headerAvatar));
        setBackgroundDrawable(accountManager.getConnectService().getHeaderBackground(false));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        invalidate();
    }

    @Override
    public void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        int[] attrs = new int[] { R.attr.focusedBackgroundColor };
        // The typed array is recycled right after reading. A missing attribute yields 0, which is
        // then used as the filter color.
        TypedArray ta = getContext().obtainStyledAttributes(attrs);
        int color = ta.getColor(0, 0);
        ta.recycle();

        if (gainFocus) {
            // DARKEN blends the themed color into the background while focused; losing focus
            // removes the filter.
            getBackground().setColorFilter(color, PorterDuff.Mode.DARKEN);
        } else {
            getBackground().setColorFilter(null);
        }
    }
}
