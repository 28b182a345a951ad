/*
 * Shows and edits the signed-in user's account: the display name, email and phone aliases with
 * verify and remove actions, the avatar, change password, my-account and logout. refreshProfile
 * redraws every section from the profile cached in AccountManager2. reloadProfile fetches a fresh
 * profile from the server, stores it, and then redraws through onResumed. The dialog registers
 * itself as an account event listener after its first fill and removes itself in onDismiss; a
 * profileChanged event posts a redraw. Child dialogs are tracked in activeDialog so dismissing
 * this dialog also closes them. Saved verification or invite state in ConnectDialog can reopen the
 * add-phone or add-email dialog when the window attaches.
 */
package account.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.fenlerel.connect.client.R;
import com.fenlerel.connect.client.utils.EditTextField;
import com.fenlerel.connect.client.utils.NetworkActionRunner;
import com.fenlerel.connect.client.utils.ProgressDialogWrapper;
import com.fenlerel.connect.common.beans.Alias;
import com.fenlerel.connect.common.beans.UserProfile;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;

import app.context.BaseApplication;
import app.auth2.AccountEvent;
import app.auth2.AccountManager2;
import app.result.ApiCall;
import app.result.ApiResult;
import app.result.ResultListener;
import app.util.DeviceUtils;
import app.util.ViewUtils;

import app.login.LoginService;
import app.login.Source;

import androidx.appcompat.content.res.AppCompatResources;
import app.dialogs.DialogUtils;
import app.util.DisplayUtils;
import ui.ThemeUtils;
import dialogs.ToolbarDialog;

import java.util.ArrayList;
import java.util.List;

public class UserSettingsDialog extends AccountFormDialog implements AccountManager2.EventListener {
    private TextInputEditText nameField;
    private View myAccountButton;
    private String currentName="";

    private String userEmail;
    private ImageView avatarView;
    private TextView changePasswordButton;
    /**
     * onReady sets this back to true after every check, so each onReady while the dialog is
     * showing posts a reload.
     */
    private volatile boolean firstResume = true;
    private TextView primaryEmailView;
    /**
     * Reset on each refreshProfile, so the email-limit hint appears on at most one row per render.
     */
    private boolean limitHintShown = false;
    /**
     * Never reset, so the primary email row is added, and primaryEmailView set, only on the first
     * render that finds a non-removable email.
     */
    private boolean emailAdded = false;
    private TextView versionText;
    private Drawable focusBackground;
    private Drawable defaultBackground;
    /**
     * The most recently opened child dialog, closed in onDismiss.
     */
    private Dialog activeDialog;
    private TextView accountText;
    private long createdAt = System.currentTimeMillis();

    public UserSettingsDialog(AccountManager2 accountManager, String userEmail) {
        super(accountManager, "DialogUserSettings", R.string.user_settings_title, false, null);
        this.userEmail = userEmail;

        LayoutInflater.from(getContext()).inflate(R.layout.user_settings_content, getContentGroup());
        // The only menu item handled is logout. Other items return false and are left to default
        // handling.
        inflateToolbarMenu(R.menu.user_settings_menu, new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.logout) {
                    dismissAfterUpdate();
                    return true;
                }
                return false;
            }
        });
        myAccountButton = findViewById(R.id.my_account);
        myAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled only once a connection is available, and
                // openMyAccountPage enables it again in its done callback.
                NetworkActionRunner.executeWithConnection(getActivity(), new NetworkActionRunner.NetworkAction() {
                    @Override
                    public void execute() {
                        myAccountButton.setEnabled(false);
                        openMyAccountPage();
                    }
                });
            }
        });

        changePasswordButton = findViewById(R.id.change_password);
        changePasswordButton.setPaintFlags(changePasswordButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        nameField = (TextInputEditText) findViewById(R.id.name);
        // The name field becomes focusable only on touch. Focus is requested in a post so it runs
        // after the current touch event. Returning false lets the field handle the touch as usual.
        nameField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                nameField.setFocusable(true);
                nameField.setFocusableInTouchMode(true);
                nameField.post(new Runnable() {
                    @Override
                    public void run() {
                        nameField.requestFocus();
                    }
                });
                return false;
            }
        });
        // Gaining focus switches the toolbar to edit mode with save and cancel actions. Losing
        // focus makes the field unfocusable again, so only another touch reopens editing.
        nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Save does nothing for an empty name and leaves edit mode open. Cancel
                    // restores currentName, which is the last name the server accepted.
                    setupActions(R.string.edit_name_title, R.string.edit_name_cancel, R.string.edit_name_save,
                            new Runnable() {
                                @Override
                                public void run() {
                                    String name = nameField.getText().toString();
                                    if (!TextUtils.isEmpty(name)) {
                                        changeNameRemote(name);
                                        accountText.setText(name);
                                        nameField.clearFocus();
                                    }
                                }
                            },
                            new Runnable() {
                                @Override
                                public void run() {
                                    nameField.setText(currentName);
                                    nameField.clearFocus();
                                }
                            });
                } else {
                    nameField.setFocusable(false);
                    handleBack();
                }
            }
        });
        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Shows an inline error while the name is empty. onNavigationBack also refuses to
            // leave in that state.
            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s)) {
                    nameField.setError(getContext().getString(R.string.name_empty_error));
                } else {
                    nameField.setError(null);
                }
            }
        });
        avatarView = (ImageView) findViewById(R.id.avatar);
        avatarView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        primaryEmailView = (TextView) findViewById(R.id.primary_email);

        // refreshProfile uses nameField, avatarView, primaryEmailView and changePasswordButton, so they must
        // be assigned before this call. The listener is added only after the first fill.
        refreshProfile();
        getClient().addListener(this);

        // Saved entry data from an earlier flow is kept only while its code is still valid.
        if (!ConnectDialog.isCodeNotExpired()) {
            ConnectDialog.clearEnteredData();
        }
        Drawable d = AppCompatResources.getDrawable(getContext(), R.drawable.ic_add);
        TextView newPhone = (TextView) findViewById(R.id.add_phone);
        // The add icon goes on the start side. It is placed on the left in left-to-right layouts
        // and on the right otherwise. The direction of the phone view is used for both views.
        boolean isLtr = newPhone.getLayoutDirection() == View.LAYOUT_DIRECTION_LTR;
        newPhone.setCompoundDrawablesWithIntrinsicBounds(isLtr ? d : null, null, isLtr ? null : d, null);
        TextView newEmail = (TextView) findViewById(R.id.add_email);
        newEmail.setCompoundDrawablesWithIntrinsicBounds(isLtr ? d : null, null, isLtr ? null : d, null);

        versionText = (TextView) findViewById(R.id.version);
        versionText.setText(BaseApplication.getInstance().getFlavor());

        accountText = (TextView) findViewById(R.id.account_name);
        accountText.setText(BaseApplication.getComponent().getAccountName());

    }

    /**
     * The value 3 passed here is the same value onAttachedToWindow checks for. The result is shown
     * by showResult.
     */
    private void requestVerification(String alias) {
        getClient().resendValidation(alias, (e, wasDialogShown) -> {
            onVerifyError(e, wasDialogShown);
        }, 3);
    }

    /**
     * Rebuilds the email section from the full alias list. Removable emails become rows under
     * email_aliases with a verification state. The non-removable email fills the primary row.
     */
    private void updateEmailAliases(List<Alias> aliases) {

        List<Alias> emailAliases = new ArrayList<>();
        for (Alias alias : aliases) {
            if (alias.getType().equals("email")) {
                emailAliases.add(alias);
            }
        }

        LinearLayout primaryEmailContainer = (LinearLayout) findViewById(R.id.primary_email_container);
        LinearLayout contents = (LinearLayout) findViewById(R.id.email_aliases);
        contents.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        for (Alias alias : emailAliases) {
            // Only removable aliases get rows in the alias list, which is cleared first, so each
            // render replaces the old rows.
            if (alias.isRemovable()) {
                View layout = inflater.inflate(R.layout.email_alias_item, null);
                EditTextField textView = (EditTextField) layout.findViewById(R.id.alias_text);
                contents.addView(layout);
                String aliasText = alias.getAlias();
                textView.setText(aliasText);

                // Any status other than yes shows the verify button and an unverified icon.
                // noButCanLogin selects a different status text from a plain unverified alias.
                Alias.Verified verified = alias.getStatus();
                if (verified != Alias.Verified.yes) {
                    View verify = layout.findViewById(R.id.verify);
                    verify.setOnClickListener(v -> verifyAlias(aliasText, v));

                    TextView status = (TextView) layout.findViewById(R.id.verification_status);
                    int statusRes = verified == Alias.Verified.noButCanLogin ? R.string.alias_unverified_can_login : R.string.alias_unverified;
                    status.setText(statusRes);

                    ViewUtils.show(verify);
                    ViewUtils.show(layout.findViewById(R.id.unverified_icon));
                    ViewUtils.show(status);
                } else {
                    ViewUtils.show(layout.findViewById(R.id.verified_icon));
                }

                // aliases is the whole list of emails and phones. When the profile has just one
                // alias, its row shows plain text and no remove button.
                if (aliases.size() == 1 || !alias.isRemovable()) {
                    textView.setTextColor(getContext().getResources().getColor(R.color.primary_text));
                } else {
                    showRemovableMarker(true, layout, aliasText);
                }

                textView.clearFocus();
                // count includes the primary email. For example, one primary plus two removable
                // emails gives 3 > 2, so the hint shows on the first removable row.
                int count = emailAliases.size();
                if (count > 2 && !limitHintShown) {
                    ViewUtils.show(layout.findViewById(R.id.email_limit_hint));
                    limitHintShown = true;
                }
            } else if (!emailAdded) {
                emailAdded = true;
                View layout = inflater.inflate(R.layout.primary_email_item, null);
                TextInputEditText textView = (TextInputEditText) layout.findViewById(R.id.alias_text);
                primaryEmailContainer.addView(layout);

                String aliasText = alias.getAlias();
                primaryEmailView.setText(alias.getAlias());
                textView.setText(aliasText);
            }
        }

        View newEmail = findViewById(R.id.add_email);
        // Adding an email is offered only while there are fewer than 3 email aliases. The click
        // opens AddEmailDialog through onAddEmailClick.
        if (emailAliases.size() < 3) {
            ViewUtils.show(newEmail);
            newEmail.setOnClickListener(v -> onAddEmailClick(v));
        } else {
            ViewUtils.hide(newEmail);
        }
    }

    private void showPhoneDialog() {
        ConnectDialog.clearEnteredData();
        openPhoneDialog();
    }

    /**
     * Rebuilds the phone section. Each phone becomes a field whose end-side remove icon is handled
     * by onPhoneTouch.
     */
    private void updatePhoneAliases(List<Alias> aliases) {

        List<Alias> phoneAliases = new ArrayList<>();
        for (Alias alias : aliases) {
            if (alias.getType().equals("phone")) {
                phoneAliases.add(alias);
            }
        }

        LinearLayout contents = (LinearLayout) findViewById(R.id.phone_aliases);
        contents.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        for (Alias alias : phoneAliases) {
            View layout = inflater.inflate(R.layout.phone_alias_item, null);
            TextInputEditText textView = (TextInputEditText) layout.findViewById(R.id.phone_text);

            TypedValue typedValue = new TypedValue();
            getContext().getTheme().resolveAttribute(R.attr.aliasRemoveIcon, typedValue, true);
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(getContext(), typedValue.resourceId), null);

            contents.addView(layout);

            // The left-to-right mark keeps the number in left-to-right order in right-to-left
            // layouts. The same marked string is used in the removal prompt and the removal
            // request.
            String aliasText = "\u200E" + alias.getAlias();
            textView.setText(aliasText);

            // Touch handling for removal is attached only when the profile has more than one
            // alias. Otherwise the row shows plain text.
            if (aliases.size() == 1 || !alias.isRemovable()) {
                textView.setTextColor(getContext().getResources().getColor(R.color.primary_text));
            } else {
                textView.setOnTouchListener((v, event) -> onPhoneTouch(textView, aliasText, v, event));
            }
            textView.clearFocus();
        }

        // Adding a phone needs fewer than two phones and phone login turned on. When adding is not
        // offered and there are no phones, the whole phone list is hidden.
        TextView newPhone = (TextView) findViewById(R.id.add_phone);
        if (phoneAliases.size() < 2 && accountHost.getCallbacks().isPhoneLoginEnabled()) {
            ViewUtils.show(newPhone);
            newPhone.setOnClickListener(v -> onAddPhoneClick(v));
        } else {
            ViewUtils.hide(newPhone);
            if (phoneAliases.isEmpty()) {
                ViewUtils.hide(contents);
            }
        }
    }

    /**
     * The name request runs behind a progress dialog. currentName changes only after the returned
     * profile has been stored, so a failed request leaves the cancel value at the old name.
     */
    private void changeName(String name) {
        ApiCall updateNameCall = getClient().getCurrentUser().updateName(name);
        ApiCall call = ProgressDialogWrapper.wrapWithProgress(getContext(),
                updateNameCall);
        call.execute(new ResultListener() {
            private void applyName(String name) {
                currentName = name;
                nameField.setText(name);
            }

            @Override
            public void onResult(ApiResult result) {
                // Success counts only when it comes with a profile value. A success with no value
                // goes to the failure branch.
                if (result.isSuccess() && result.getValue() != null) {
                    getClient().updateProfile((UserProfile) result.getValue(), () -> {
                        applyName(name);
                    });
                } else {
                    // A cached failure result is ignored without any message.
                    if (result.isCached()) {
                        return;
                    }
                    ApiErrorCode errorCode = result.getErrorCode();
                    if (errorCode == null) {
                        showErrorMessage(R.string.change_name_error);
                        return;
                    }
                    handleError(errorCode);
                }
            }

            // Always false, so the result is delivered even if the dialog has closed.
            @Override
            public boolean isCanceled() {
                return false;
            }
        });
    }

    private void requestAliasRemoval(boolean email, String identity) {
        getClient().removeAlias(email, identity, (e, wasDialogShown) -> onAliasRemoveResult(e, wasDialogShown), userEmail);
    }

    private void showRemovableMarker(boolean email, View layout, String identity) {
        ImageView remove = (ImageView) layout.findViewById(R.id.remove_alias);

        TypedValue typedValue = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.aliasRemoveIcon, typedValue, true);
        remove.setImageDrawable(AppCompatResources.getDrawable(getContext(), typedValue.resourceId));

        remove.setOnClickListener(v -> onRemoveAliasClick(email, identity, v));
        ViewUtils.show(remove);
    }

    private void verifyAlias(String alias, View view) {
        requestVerification(alias);
    }

    private void onAddEmailClick(View v) {
        showAddEmailDialog();
    }

    /**
     * Returns true for every event that lands on the end drawable, so those touches never reach
     * the field. Removal is confirmed only on ACTION_UP.
     */
    private boolean onPhoneTouch(TextInputEditText textView, String aliasText, View v, MotionEvent event) {
        if (textView.getCompoundDrawables()[2] != null) {
            // The icon occupies the rightmost area, just inside the right padding. For example,
            // with width 600, paddingRight 20 and icon width 48, any x above 532 counts as a hit.
            if (event.getX() > textView.getWidth() - textView.getPaddingRight() - textView.getCompoundDrawables()[2].getIntrinsicWidth()) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    confirmRemove(false, aliasText);
                }
                return true;
            }
        }
        return false;
    }

    private void onAddPhoneClick(View v) {
        showPhoneDialog();
    }

    private void onRemoveAliasClick(boolean email, String identity, View v) {
        confirmRemove(email, identity);
    }

    private void removeAlias(boolean email, String identity) {
        requestAliasRemoval(email, identity);
    }

    private void onVerifyError(ApiException ex, boolean wasDialogShown) {
        showResult(ApiResult.toErrorCode(ex), wasDialogShown);
    }

    /**
     * An unchanged name sends no request, and the request runs only when a connection is
     * available.
     */
    private void changeNameRemote(String name) {
        if (currentName.equals(name)) {
            return;
        }
        NetworkActionRunner.executeWithConnection(getActivity(), new NetworkActionRunner.NetworkAction() {
            @Override
            public void execute() {
                changeName(name);
            }
        });
    }

    private void showChangePasswordDialog() {
        activeDialog = new ChangePasswordDialog(getClient());
        DialogUtils.showDialog(activeDialog);
    }

    private void showPhotoDialog() {
        getClient().getConnectService().showPhotoDialog();
    }

    /**
     * done enables the button again and tells the host that the account may have changed.
     */
    private void openMyAccountPage() {
        BaseApplication.getComponent().initialize(BaseApplication.getInstance().requireCurrentActivity(), LoginService.AccountPage.MYACCOUNT, new Source() {
            @Override
            public void done() {
                myAccountButton.setEnabled(true);
                accountHost.getCallbacks().notifyChanged();
            }
        });
    }

    /**
     * A successful removal redraws from the cached profile through onResumed. Errors are handled
     * only when no dialog has already shown them.
     */
    private void onAliasRemoveResult(ApiException ex, boolean wasDialogShown) {
        ApiErrorCode errorCode = ApiResult.toErrorCode(ex);
        if (errorCode == null) {
            onResumed();
        } else if (!wasDialogShown) {
            handleError(errorCode);
        }
    }

    /**
     * Success shows a toast. identityAlreadyValidated always gets its own message. Other errors
     * are handled only if no dialog has shown them yet.
     */
    private void showResult(ApiErrorCode errorCode, boolean wasDialogShown) {
        if (errorCode == null) {
            Toast.makeText(getContext(), R.string.verification_sent, Toast.LENGTH_LONG).show();
            return;
        }
        if (errorCode == ApiErrorCode.identityAlreadyValidated) {
            showErrorMessage(R.string.identity_already_validated);
        } else if (!wasDialogShown) {
            handleError(errorCode);
        }
    }

    /**
     * The dialog closes only when showLogout runs the callback.
     */
    private void dismissAfterUpdate() {
        getClient().showLogout(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
    }

    private void showAddEmailDialog() {
        AddEmailDialog dlg = new AddEmailDialog(getClient(), UserSettingsDialog.this, userEmail);
        activeDialog = dlg;
        DialogUtils.showDialog(dlg);
    }

    private AddPhoneNumberDialog openPhoneDialog() {
        AddPhoneNumberDialog dlg = new AddPhoneNumberDialog(getClient(), UserSettingsDialog.this, userEmail);
        activeDialog = dlg;
        DialogUtils.showDialog(dlg);
        return dlg;
    }

    /**
     * Both email and phone removal go through this prompt, and the request is sent only on Remove.
     */
    private void confirmRemove(boolean email, String identity) {
        String message = getContext().getString(R.string.remove_alias_confirm, identity);
        ToolbarDialog.createDialogWithMessage(getContext(), 0, message, R.string.remove, () -> removeAlias(email, identity), R.string.cancel);
    }

    /**
     * A result with an error is dropped, and the current view stays as it is. On success the
     * profile is stored first, and the redraw happens after that.
     */
    private void reloadProfile() {
        AccountManager2 accountManager = getClient();
        accountManager.requestProfile(new ResultListener() {
            @Override
            public void onResult(ApiResult result) {
                if (result.getError() != null) {
                    return;
                }
                accountManager.updateProfile((UserProfile) result.getValue(), () -> {
                    onResumed();
                });
            }

            @Override
            public boolean isCanceled() {
                return false;
            }
        });
    }

    /**
     * The constructor calls this before the account listener is added, and later calls come from
     * events and removals. It must not run before the views it uses have been assigned.
     */
    protected void refreshProfile() {
        UserProfile profile = getClient().getCurrentUser().getProfile();
        this.currentName = profile.getName();
        nameField.setText(currentName);
        List<Alias> aliases = profile.getAliases();

        limitHintShown = false;
        updateEmailAliases(aliases);
        updatePhoneAliases(aliases);

        avatarView.setImageDrawable(getClient().getConnectService().getAvatarDrawable(R.attr.avatarDrawable));

        // A plain colour background is swapped for a CircleDrawable of the same colour. On later
        // refreshes the background is already a Drawable of another kind, so the else branch keeps
        // it as the default.
        Drawable background = avatarView.getBackground();
        if (background instanceof ColorDrawable) {
            defaultBackground = new CircleDrawable(((ColorDrawable) background).getColor());
            avatarView.setBackgroundDrawable(defaultBackground);
        } else {
            defaultBackground = background;
        }

        // Only custom profiles can change the name, password and photo. Other profiles get those
        // controls disabled, and change password is hidden.
        UserProfile userProfile = getClient().getCurrentUser().getProfile();
        boolean canEditDetails = userProfile.isCustomProfile();
        if (!canEditDetails) {
            changePasswordButton.setVisibility(View.GONE);
            changePasswordButton.setEnabled(false);
            nameField.setEnabled(false);
            avatarView.setOnClickListener(null);
            avatarView.setFocusable(false);
        } else {
            changePasswordButton.setEnabled(true);
            nameField.setEnabled(true);
            int color = getContext().getResources().getColor(R.color.primary_text);
            nameField.setTextColor(color);
            // On TV the avatar stays unfocusable even though its click listener is set.
            if (DeviceUtils.isTv()) {
                avatarView.setFocusable(false);
            } else {
                avatarView.setFocusable(true);
            }
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPhotoDialog();
                }
            });
            changePasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showChangePasswordDialog();
                }
            });

            // The focus background is built on the first focus change and reused after that.
            // Losing focus restores the default background chosen in this refresh.
            avatarView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (focusBackground == null) {
                        int color = ThemeUtils.resolveColor(getContext(), R.attr.avatarFocusColor);
                        focusBackground = new CircleDrawable(color);
                    }
                    if (hasFocus) {
                        avatarView.setBackgroundDrawable(focusBackground);
                    } else {
                        avatarView.setBackgroundDrawable(defaultBackground);
                    }
                }
            });
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.user_settings_dialog;
    }

    /**
     * The reload is posted to the main handler, so it runs after the current onReady call returns.
     */
    @Override
    public void onReady() {
        super.onReady();
        if (firstResume && isShowing()) {
            BaseApplication.mainHandler.post(() -> reloadProfile());
        }

        firstResume = true;
    }

    /**
     * Back navigation is ignored while the name is empty, so the user cannot leave with a blank
     * name.
     */
    @Override
    protected void onNavigationBack() {
        String name = nameField.getText().toString();
        if (TextUtils.isEmpty(name)) {
            return;
        } else {
            super.onNavigationBack();
        }
    }

    @Override
    public void onResumed() {
        refreshProfile();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // A still-valid saved code of type 3 takes priority. It reopens the add-phone dialog and
        // resumes SMS verification, and the invite check below is skipped.
        boolean codeNotExpired = ConnectDialog.isCodeNotExpired();
        if (codeNotExpired) {
            int verificationType = ConnectDialog.getSavedVerificationType();
            if (verificationType == 3) {
                AddPhoneNumberDialog dialog = openPhoneDialog();
                dialog.scheduleSmsVerification();
                return;
            }
        }

        // With a pending friend invite, a saved phone leads to the phone dialog. Otherwise the
        // add-email dialog opens.
        if (TextUtils.isEmpty(ConnectDialog.getFriendInviteId())) {
            return;//no action
        }
        if (!TextUtils.isEmpty(ConnectDialog.getEnteredPhone())) {
            openPhoneDialog();
        } else {
            showAddEmailDialog();
        }
    }

    /**
     * Closes any child dialog that is still showing and removes the listener added in the
     * constructor. After this, events no longer trigger refreshProfile.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
            activeDialog = null;
        }
        getClient().removeListener(this);
    }

    /**
     * Only profileChanged is handled. The redraw goes through BaseApplication.mainHandler, and
     * other event types are ignored.
     */
    @Override
    public void onEvent(AccountEvent event) {
        if (event.getType() == AccountEvent.EventType.profileChanged) {
            BaseApplication.mainHandler.post(this::refreshProfile);
        }
    }

    /**
     * A filled circle in one colour, used as the avatar background. setAlpha and setColorFilter
     * have no effect, and getOpacity reports UNKNOWN.
     */
    private class CircleDrawable extends Drawable {
        private int color;
        public CircleDrawable(int color) {
            this.color = color;
        }

        @Override
        public void setAlpha(int alpha) {
            
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {

        }

        @Override
        public int getOpacity() {
            return PixelFormat.UNKNOWN;
        }

        /**
         * Reports a 2dp inset on every side, so the view places its content inside the circle's
         * edge. It returns true even when padding is null.
         */
        @Override
        public boolean getPadding(Rect padding) {
            int dp2 = DisplayUtils.dpToPixels(2.0F);
            if (padding != null) {
                padding.set(dp2, dp2, dp2, dp2);
            }
            return true;
        }

        /**
         * Draws an oval that fills the current bounds, which is a circle when the view is square.
         * A new anti-aliased Paint is created on every draw.
         */
        @Override
        public void draw(Canvas canvas) {
            Paint paint = new Paint();
            paint.setColor(color);
            paint.setAntiAlias(true);

            canvas.drawOval(new RectF(getBounds()), paint);
        }
    }
}
