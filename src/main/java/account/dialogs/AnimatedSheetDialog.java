/*
 * SignInDialog variant shown as a bottom sheet with an animated top view. The constructor starts
 * an enter animation on the top view and listens for the sheet being swiped to hidden, which
 * closes the dialog through onBackPressed. dismiss plays an exit animation and dismisses only when
 * it ends. If the sheet was already hidden, animateOnDismiss is false and it dismisses at once.
 */
package account.dialogs;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.fenlerel.connect.client.R;

import app.auth2.AccountManager2;
import app.login.AuthRequest;

public class AnimatedSheetDialog extends SignInDialog {

    private View topView;
    private View sheetView;
    /**
     * Cleared by the sheet callback on STATE_HIDDEN, so the exit animation is skipped when the
     * sheet is already gone.
     */
    private boolean animateOnDismiss = true;

    public AnimatedSheetDialog(AccountManager2 host, boolean forReset, int viewMode, boolean autoLogin, String reason, AuthRequest request) {
        super(host, forReset, viewMode, autoLogin, reason, request);

        topView = findViewById(R.id.G0);
        sheetView = findViewById(R.id.H0);
        ( findViewById(R.id.G)).setOnClickListener(this:: onCloseClicked);
        ( findViewById(R.id.y)).setOnClickListener(null);

        BottomSheetBehavior<View> from = BottomSheetBehavior.from(sheetView);
        from.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Only the hidden state acts. The flag must be cleared before onBackPressed so the
                // dismiss that follows skips the animation.
                if(newState==BottomSheetBehavior.STATE_HIDDEN){
                    animateOnDismiss = false;
                    onBackPressed();
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }
        });

        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.a);
        topView.startAnimation(animation);
    }

    /**
     * The listener is removed first so a second tap cannot start another close while the exit
     * animation runs.
     */
    private void onCloseClicked(View v) {
        v.setOnClickListener(null);
        onBackPressed();
    }

    @Override
    public boolean shouldHideDim() {
        return false;
    }

    @Override
    protected int getInflateLayoutId() {
        return R.layout.connect_o;
    }

    @Override
    public void dismiss() {
        // With the flag set, the real dismiss is deferred to the end of the exit animation on the
        // top view.
        if(animateOnDismiss){
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.b);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Calls the superclass dismiss directly, because calling this override again
                    // would restart the animation.
                    AnimatedSheetDialog.super.dismiss();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            topView.startAnimation(animation);
        }else
            super.dismiss();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.connect_v;
    }
}
