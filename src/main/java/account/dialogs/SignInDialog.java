/*
 * Presents the sign-in dialog on top of ConnectDialog. The constructor inflates the content and
 * wires four provider buttons that call requestConnect through loginWithType. It also wires the
 * prefer-login and continue actions, which submit PinCommand or SubscribeCommand, and picks the
 * title and SignInTarget from mode. forced and closeOnDismiss decide whether cancelling only
 * dismisses, shows an alert or finishes the host activity. On attach, a still-valid saved
 * verification is resumed, while the status bar color read at construction is restored by
 * onDismiss.
 */
package account.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;

import com.facebook.FacebookSdk;
import com.fenlerel.connect.client.R;
import com.fenlerel.connect.client.utils.NetworkActionRunner;
import com.fenlerel.connect.client.utils.TextureVideoView;
import com.fenlerel.connect.common.beans.ConnectType;
import com.fenlerel.connect.common.io.ApiException;

import app.auth2.AccountManager2;
import app.context.Navigator;
import app.context.BaseActivity;
import app.context.BaseApplication;
import app.login.AuthRequest;
import app.login.LoginHost;
import app.result.ApiResult;
import app.result.ResultListener;
import app.util.DeviceUtils;
import app.dialogs.DialogUtils;
import ui.ThemeUtils;
import app.util.Assert;
import app.util.ViewUtils;

public class SignInDialog extends ConnectDialog implements View.OnLayoutChangeListener {
    private Button facebookButton;
    private Button googleButton;
    private Button huaweiButton;
    private Button appleButton;
    /**
     * Stored together with target by applyTarget, so layoutRunnable can reapply the same state
     * later.
     */
    private boolean forced;
    /**
     * Stays null when mode matches none of the handled values; applyTarget then stops right after
     * storing it.
     */
    private SignInTarget target;
    /**
     * Handed to PinCommand and SubscribeCommand. When called, it makes the dim view visible again
     * through onDialogDismissed.
     */
    private DialogInterface.OnDismissListener dismissListener;
    private boolean closeOnDismiss;
    private String source;
    /**
     * Handled values are 0, 3, 6, 7, 8 and 10. Any other value leaves the title text unchanged and
     * target null.
     */
    private int mode;

    public SignInDialog(final AccountManager2 accountManager, boolean forced, int mode, boolean closeOnDismiss, String source, AuthRequest authRequest) {
        super(accountManager, "DialogSignIn", R.string.welcome_new, false, null);
        // authRequest is only checked here: a non-null value requires forced, and the value itself
        // is not stored.
        if (authRequest != null) {
            Assert.check(forced);
        }

        this.closeOnDismiss = closeOnDismiss;
        this.source = source;
        this.mode = mode;

        // A forced dialog turns the not-now text into a cancel action that reports a skip through
        // closeSignIn(true). It also drops the toolbar navigation icon.
        if (forced) {
            TextView notNowText = (TextView) findViewById(R.id.not_now_text);
            if (notNowText != null) {
                notNowText.setFocusable(true);
                notNowText.setText(R.string.cancel);
                notNowText.setTextColor(accountManager.getActivity().getResources().getColor(R.color.primary_blue));
                notNowText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeSignIn(true);
                    }
                });
            }

            if (getToolbar() != null)
                getToolbar().setNavigationIcon(null);

            if (closeOnDismiss) {
                // This goes through the overridden setOnDismissListener, so it runs after the
                // dialog's own onDismiss. The host activity is finished only while still logged
                // out and while DeviceUtils.isEnabled() holds.
                setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (!accountManager.isLoggedIn() && DeviceUtils.isEnabled())
                            try {
                                accountManager.getActivity().finish();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                    }
                });
            }
        }


        // Subclasses can change what is inflated here by overriding getInflateLayoutId.
        LayoutInflater.from(getContext()).inflate(getInflateLayoutId(), getContentGroup());

        getScrollView().setScrollbarFadingEnabled(false);

        dismissListener = di -> onDialogDismissed(di);

        facebookButton = (Button) findViewById(R.id.btn_facebook);
        setButtonIcon(facebookButton, R.drawable.account_ic_facebook);

        // Each provider button is hidden when its matching callbacks check returns false; its
        // click listener is still attached.
        if (!accountManager.getCallbacks().isFeatureEnabled())
            facebookButton.setVisibility(View.GONE);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FacebookSdk.fullyInitialize();
                // The clicked button stays disabled until ApiResultCallback.onResult re-enables
                // all four, or until loginWithType does so because no network is available.
                facebookButton.setEnabled(false);
                loginWithType(ConnectType.FACEBOOK);
            }
        });

        huaweiButton = (Button) findViewById(R.id.btn_email);
        if (!accountManager.getCallbacks().isLoading())
            huaweiButton.setVisibility(View.GONE);
        setButtonIcon(huaweiButton, R.drawable.account_ic_email);
        huaweiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                huaweiButton.setEnabled(false);
                loginWithType(ConnectType.HUAWEI);
            }
        });

        googleButton = (Button) findViewById(R.id.btn_google);
        if (!accountManager.getCallbacks().isLoggedIn())
            googleButton.setVisibility(View.GONE);
        setButtonIcon(googleButton, R.drawable.account_ic_google);
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                googleButton.setEnabled(false);
                loginWithType(ConnectType.GOOGLE);
            }
        });

        appleButton = (Button) findViewById(R.id.btn_phone);
        if (!accountManager.getCallbacks().canLogout())
            appleButton.setVisibility(View.GONE);
        setButtonIcon(appleButton, R.drawable.account_ic_call);
        appleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appleButton.setEnabled(false);
                loginWithType(ConnectType.APPLE);
            }
        });

        Button preferLoginButton = (Button) findViewById(R.id.btn_preferlogin);
        setButtonIcon(preferLoginButton, R.drawable.account_ic_prefer_google);
        preferLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hiding the dim view here is undone by onDialogDismissed, which the flow receives
                // as dismissListener.
                if (shouldHideDim() && DeviceUtils.isEnabled())
                    findViewById(R.id.dim).setVisibility(View.GONE);
                // No account name is passed, so PinCommand receives null.
                startTokenFlow(null);
            }
        });

        findViewById(R.id.btn_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (shouldHideDim() && DeviceUtils.isEnabled())
                    findViewById(R.id.dim).setVisibility(View.GONE);

                // Passing false takes the SubscribeCommand branch of startLinkFlow.
                startLinkFlow(false);
            }
        });

        TextView continueTextView = (TextView) findViewById(R.id.btn_continue);
        // ORs in the underline flag so the paint's other flags are kept.
        continueTextView.setPaintFlags(continueTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        Resources res = getContext().getResources();
        boolean showVideoTutorial = res.getBoolean(R.bool.show_login_as_video_tutorial);
        TextureVideoView videoView = (TextureVideoView) findViewById(R.id.login_video);
        if (videoView != null) {
            if (showVideoTutorial) {
                videoView.setVideoSizeListener(new TextureVideoView.VideoSizeListener() {
                    @Override
                    public void onVideoSizeChanged(TextureVideoView view, float width, float height) {
                        // Both cues sit at half the video height. The first is at time 0 and 5/11
                        // of the width; the second is at 160/1200 of the duration and a third of
                        // the width. For a 1100x600 video lasting 12000 ms, that gives (500, 300)
                        // at 0 ms and (366.7, 300) at 1600 ms.
                        float cueY = height / 2.0F;
                        videoView.addCue(0, new PointF(5.0F * width / 11.0F, cueY));
                        float secondCueTimeMs = videoView.getDuration() * 160 / 1200.0F;
                        videoView.addCue((int) secondCueTimeMs, new PointF(width * 1.0F / 3.0F, cueY));
                    }
                });
                videoView.play();
            } else
                videoView.setVisibility(View.GONE);
        }

        final TextView titleView = getTitleView();
        final View descriptionView = getDescriptionView();
        final Activity activity = getClient().getActivity();
        // Clicking the description starts the login from the client's activity captured above.
        descriptionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accountManager.getCallbacks().startLogin(activity);
            }
        });

        // get status bar color
        savedStatusBarColor = getStatusBarColor();

        LoginHost callbacks = getClient().getCallbacks();

        // Each handled mode sets a title and a target, and mode 7 also shows the header text.
        // Modes 0, 3 and 6 take both the title and the target from the LoginHost callbacks.
        if (mode == 0) {
            titleView.setText(callbacks.getLabel());
            applyTarget(callbacks.getDefaultStorage(), forced);
        } else if (mode == 3) {
            titleView.setText(callbacks.getAccountEmail());
            applyTarget(callbacks.getPreferredStorage(), forced);
        } else if (mode == 6) {
            titleView.setText(callbacks.getTitleResId());
            applyTarget(callbacks.getActiveStorage(), forced);
        } else if (mode == 7) {
            applyTarget(SignInTarget.SUBSCRIPTION_KEY, forced);
            TextView headerView = getHeaderTextView();
            headerView.setText(R.string.enter_your);
            ViewUtils.showView(headerView);
            titleView.setText(R.string.personalized_information);
        } else if (mode == 8) {
            applyTarget(SignInTarget.DRIVE, forced);
            titleView.setText(R.string.sign_in_to_drive_old);
        } else if (mode == 10) {
            titleView.setText(R.string.back_up_media_title);
            applyTarget(SignInTarget.BACK_UP_MEDIA, forced);
        }

        // Entered data whose code has expired is discarded before the dialog is used.
        if (!ConnectDialog.isCodeNotExpired())
            ConnectDialog.clearEnteredData();

        // set terms text
        TextView subtitleView = getSubtitleView();
        subtitleView.setText(buildTermsText(activity));
        // LinkMovementMethod lets the clickable span built by buildTermsText respond to taps.
        subtitleView.setMovementMethod(LinkMovementMethod.getInstance());

        // Registered last, after applyTarget has already run once, so only later bound changes
        // trigger a reapply.
        getScrollView().addOnLayoutChangeListener(this);
        getActivity();
    }

    private View getSeparatorView() {
        return findViewById(R.id.separator_view);
    }

    private ImageView getLogoView() {
        return (ImageView) findViewById(R.id.sign_in_logo);
    }

    /**
     * 0 doubles as "not set", so a status bar color that really is 0 is never restored.
     */
    private int savedStatusBarColor;

    //Returns 0 if not set
    private int getStatusBarColor() {
        AccountManager2 client = getClient();
        if (client == null) return 0;
        Activity activity = client.getActivity();
        if (activity == null) return 0;
        Window window = activity.getWindow();
        if (window == null) return 0;
        return window.getStatusBarColor();
    }

    private ImageView getBackIconView() {
        return (ImageView) findViewById(R.id.back_icon);
    }

    /**
     * A forced close with closeOnDismiss while DeviceUtils.isEnabled() shows the alert and
     * leaves this dialog open. Every forced close reports the skip, whichever branch ran.
     */
    private void closeSignIn(boolean forced) {
        boolean suggestBackup = forced && closeOnDismiss && DeviceUtils.isEnabled();
        if (suggestBackup) {
            showErrorDialog();
        } else {
            dismiss();
        }
        // Non-forced closes, such as the back icon on a non-forced dialog, only dismiss and report
        // nothing.
        if (forced)
            getClient().notifyLoginSkipped();
    }

    private void applyTarget(SignInTarget target, final boolean forced) {
        // Stored before the null check, so layoutRunnable reapplies exactly what was last
        // requested, including null.
        this.target = target;
        this.forced = forced;

        if (target == null)
            return;

        // Hides the hero image and toolbar and shows the separator. The description is shown only
        // for targets whose enabled flag is true.
        ViewUtils.hideView(getHeroImageView());
        ViewUtils.hideView(getToolbar());
        ViewUtils.showView(getSeparatorView());
        if (target != null && target.isEnabled())
            ViewUtils.showView(getDescriptionView());
        else
            ViewUtils.hideView(getDescriptionView());

        // Each reapply sets the back icon listener and logo tint again, so repeated calls end in
        // the same state.
        if (getBackIconView() != null)
            getBackIconView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeSignIn(forced);
                }
            });

        if (target != null && getLogoView() != null)
            ViewUtils.setTintedImage(getLogoView(), target.getIconRes(), 0);
    }

    private void onDialogDismissed(DialogInterface di) {
        if (shouldHideDim() && DeviceUtils.isEnabled())
            findViewById(R.id.dim).setVisibility(View.VISIBLE);
    }

    private Spanned buildTermsText(Activity activity) {
        String terms = BaseApplication.getInstance().getString(R.string.terms);
        // The terms word is wrapped in an anchor with href "#" only so that Html.fromHtml creates
        // a clickable span over it. The loop below swaps that span for one that opens the client's
        // intent, keeping the same start and end.
        String source = BaseApplication.getInstance().getString(R.string.connect_terms, "<a href=\"#\">" + terms + "</a>");
        Spanned text = Html.fromHtml(source);
        SpannableString spanString = new SpannableString(text);
        ClickableSpan[] currentSpans = spanString.getSpans(0, spanString.length(), ClickableSpan.class);

        for (ClickableSpan span : currentSpans) {
            int spanStart = spanString.getSpanStart(span);
            int spanEnd = spanString.getSpanEnd(span);
            spanString.removeSpan(span);
            spanString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    Navigator.open(activity, accountHost.getCallbacks().createIntent(), R.string.sign_in_to_your_account);
                }
            }, spanStart, spanEnd, 0);
        }
        return spanString;
    }

    /**
     * The request goes through NetworkActionRunner. When the network is unavailable, all buttons
     * are re-enabled at once, since the clicked one was disabled before this call.
     */
    private void loginWithType(final long connectType) {
        NetworkActionRunner.executeWithConnection(getActivity(), new NetworkActionRunner.NetworkAction() {
            @Override
            public void execute() {
                getClient().requestConnect(connectType, new ApiResultCallback());
            }
        });

        if (!NetworkActionRunner.isNetworkAvailable()) {
            facebookButton.setEnabled(true);
            googleButton.setEnabled(true);
            appleButton.setEnabled(true);
            huaweiButton.setEnabled(true);
        }
    }

    private void loginDefault() {
        NetworkActionRunner.executeWithConnection(getActivity(), new NetworkActionRunner.NetworkAction() {
            @Override
            public void execute() {
                String phone = getEnteredPhone();
                // A number without a leading "+" is prefixed with the entered country code, and
                // the full form is saved back.
                if (!phone.startsWith("+"))
                    phone = toFullPhoneNumber(getEnteredCountryCode(), phone);
                saveEnteredPhone(phone);

                // LoginCommand is submitted first, and LoginTokenCommand then receives that same
                // command along with the full phone number.
                LoginCommand command = new LoginCommand(getClient(), SignInDialog.this, source);
                DialogUtils.submit(command);
                DialogUtils.submit(new LoginTokenCommand(getClient(), command, source, phone));
            }
        });
    }

    private static void setButtonIcon(Button button, int iconRes) {
        Drawable drawable = AppCompatResources.getDrawable(button.getContext(), iconRes);
        // Relative placement puts the icon on the start side, which is the right side in
        // right-to-left layouts.
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
    }

    /**
     * Does nothing when the client, activity or window is missing, following the same checks as
     * getStatusBarColor.
     */
    private void setStatusBarColor(int color) {
        AccountManager2 client = getClient();
        if (client == null) return;
        Activity activity = client.getActivity();
        if (activity == null) return;
        Window window = activity.getWindow();
        if (window == null) return;
        window.setStatusBarColor(color);
    }

    private void showErrorDialog() {
        int alertId = ThemeUtils.resolveAttribute(getContext(), R.attr.s_alert_text);
        // The alert theme comes from the s_alert_text attribute, and the only button is a close
        // button with no action.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), alertId);
        builder.setTitle(R.string.sign_out_without_backup_title);
        builder.setMessage(getContext().getString(R.string.sign_out_without_backup_message, getContext().getString(R.string.connect_title)));
        builder.setNegativeButton(R.string.close, null);
        DialogUtils.submit(builder.create());

    }

    private void startLinkFlow(boolean usePhone) {
        NetworkActionRunner.executeWithConnection(getActivity(), new NetworkActionRunner.NetworkAction() {
            @Override
            public void execute() {
                // usePhone is true when onAttachedToWindow resumes a saved verification of type 2.
                // Here the phone always goes through toFullPhoneNumber, unlike loginDefault, which
                // leaves numbers starting with "+" as they are.
                if (usePhone) {
                    LinkCommand command = new LinkCommand(getClient(), SignInDialog.this, source, false);
                    DialogUtils.submit(command);
                    String phone = toFullPhoneNumber(getEnteredCountryCode(), getEnteredPhone());
                    DialogUtils.submit(new SendLinkCommand(getClient(), command, source, R.string.prefer_otp_desc, phone));
                } else
                    DialogUtils.submit(new SubscribeCommand(getClient(), SignInDialog.this, source, false, dismissListener));
            }
        });
    }

    private TextView getSubtitleView() {
        return (TextView) findViewById(R.id.subtitle);
    }

    private TextView getHeaderTextView() {
        return (TextView) findViewById(R.id.header_text);
    }

    private ImageView getHeroImageView() {
        return (ImageView) findViewById(R.id.hero_icon);
    }

    private TextView getDescriptionView() {
        return (TextView) findViewById(R.id.description);
    }

    private TextView getTitleView() {
        return (TextView) findViewById(R.id.title);
    }

    /**
     * Overridable, so a subclass can inflate different components into the background layout
     * returned by getLayoutId.
     */
    protected int getInflateLayoutId() {
        return R.layout.sign_in_components;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.sign_in_background;
    }

    /**
     * accountName may be null, as when the prefer-login button starts the flow.
     */
    public void startTokenFlow(final String accountName) {
        NetworkActionRunner.executeWithConnection(getActivity(), new NetworkActionRunner.NetworkAction() {
            @Override
            public void execute() {
                // Receives dismissListener, whose call makes the dim view visible again.
                DialogUtils.submit(new PinCommand(getClient(), SignInDialog.this, source, accountName, dismissListener));
            }
        });
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // An expired code with a friend invite id opens the next dialog, using the entered phone
        // or, when no phone is stored, the email. A valid code resumes the saved verification:
        // type 1 logs in by phone, type 2 sends a link, and any other type does nothing.
        boolean valid = isCodeNotExpired();
        if (!valid) {
            String friendInviteId = getFriendInviteId();
            if (!TextUtils.isEmpty(friendInviteId)) {
                String emailOrPhone = getEnteredPhone();
                if (TextUtils.isEmpty(emailOrPhone))
                    emailOrPhone = getEnteredEmail();
                openNextDialog(this, emailOrPhone, source);
            }
        } else {
            int otpType = getSavedVerificationType();
            switch (otpType) {
                case 1:
                    loginDefault();
                    break;
                case 2:
                    startLinkFlow(true);
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, a closeOnDismiss dialog that is still logged out
        // finishes the host activity; otherwise the skip is reported.
        super.onBackPressed();
        if (closeOnDismiss && !getClient().isLoggedIn())
            try {
                getClient().getActivity().finish();
            } catch (Exception e) {
                Assert.logDebug(e);
            }
        else {
            getClient().notifyLoginSkipped();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs before any listener passed to setOnDismissListener, because the override wraps that
        // listener.
        if (savedStatusBarColor != 0) {
            //set status bar color to the old value
            setStatusBarColor(savedStatusBarColor);
            // Reset to 0 after restoring, so a second onDismiss call does not set the color again.
            savedStatusBarColor = 0;
        }

        getActivity();

        super.onDismiss(dialog);
    }

    // re-applies the target shortly after the bounds change
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Unchanged bounds post nothing. Otherwise removeCallbacks followed by postDelayed
        // debounces: changes at 0, 20 and 40 ms cancel the earlier posts and leave a single
        // applyTarget run at about 90 ms.
        if (top != oldTop || left != oldLeft || right != oldRight || bottom != oldBottom) {
            Handler handler = BaseApplication.mainHandler;
            handler.removeCallbacks(layoutRunnable);
            handler.postDelayed(layoutRunnable, 50);
        }
    }

    @Override
    public void setOnDismissListener(final DialogInterface.OnDismissListener listener) {
        // Every listener is wrapped so the dialog's own onDismiss, which restores the status bar
        // color, runs first. A null listener still gets that restoration.
        super.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SignInDialog.this.onDismiss(dialog);
                if (listener != null)
                    listener.onDismiss(dialog);
            }
        });
    }

    /**
     * Reads target and forced only when it runs, so it applies the latest values stored by
     * applyTarget.
     */
    private Runnable layoutRunnable = new Runnable() {
        @Override
        public void run() {
            applyTarget(target, forced);
        }
    };

    /**
     * Handed to requestConnect by loginWithType, and it never reports itself as cancelled.
     */
    public class ApiResultCallback implements ResultListener {

        @Override
        public boolean isCanceled() {
            return false;
        }

        public String getSource() {
            return source;
        }

        @Override
        public void onResult(ApiResult response) {
            // Returns without re-enabling the buttons when the host activity is destroyed. The
            // context's activity is cast to BaseActivity, so it must be one.
            if (((BaseActivity) ViewUtils.getActivity(getContext())).isDestroyed())
                return;

            // Only true dismisses a showing dialog; false or null keeps it open. All four provider
            // buttons are re-enabled in either case.
            Boolean result = (Boolean) response.getValue();
            if (result != null) {
                if (result) {
                    if (isShowing())
                        dismiss();
                } else {
                    ApiException error = response.getError();
                    if (error != null) {
                        error.getApiErrorCode();
                    }
                }
            }
            facebookButton.setEnabled(true);
            googleButton.setEnabled(true);
            appleButton.setEnabled(true);
            huaweiButton.setEnabled(true);
        }
    }

    @Override
    public boolean handleBack() {

        // A closeOnDismiss dialog returns false without the default back handling; other dialogs
        // defer to ConnectDialog.
        boolean hasBack = !closeOnDismiss;
        if (hasBack)
            return super.handleBack();

        return false;
    }
}
