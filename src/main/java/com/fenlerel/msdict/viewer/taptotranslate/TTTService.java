/*
 * Runs as a foreground service that watches the system clipboard while the app is not visible. For
 * each accepted text it either opens TTTCircleActivity or looks the text up at once, depending on
 * the tap-to-translate mode preference. Intents carrying the start, stop, show and hide actions
 * drive it. Start posts the ongoing notification with stop and clipboard actions, stop turns the
 * feature off and ends the service, and show and hide add or remove a draggable overlay popup. The
 * clipboard listener is registered in onCreate and removed in onDestroy. Fields shared across
 * these paths hold the window manager, the current popup view, its layout params and the last
 * clipboard text.
 */
package com.fenlerel.msdict.viewer.taptotranslate;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.core.app.NotificationCompat;

import app.lookup.WordLookup;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.TTTCircleActivity;
import com.fenlerel.msdict.viewer.TTTSettingsFragment;

import app.util.PendingIntentFlags;
import app.util.DisplayUtils;
import app.util.ClipboardUtils;

import app.dictionary.TttPreferences;
import promo.PromoAnalytics;

public class TTTService extends Service implements View.OnTouchListener, View.OnClickListener,
        ClipboardManager.OnPrimaryClipChangedListener {

    /**
     * Fetched lazily in showPopup; removePopup and dragging use it only once a popup has been
     * shown.
     */
    private WindowManager windowManager;

    private View popupView;
    /**
     * Wall-clock milliseconds of the last accepted clipboard change, or -1 until the first one.
     */
    private long lastClipTime;
    /**
     * Latest clipboard text; showTranslation and the circle activity intent read it instead of
     * taking a parameter.
     */
    private String clipboardText;

    /**
     * Created on the first showPopup and reused, so a dragged y position carries over to later
     * popups.
     */
    private WindowManager.LayoutParams popupLayoutParams;
    /**
     * On Android Q and later this is the initial y, the minimum y while dragging and the bottom
     * margin while dragging.
     */
    private float popupOffset = DisplayUtils.dpToPx(42);

    private Handler handler;
    private Runnable hideRunnable;

    private GestureDetector gestureDetector;

    /**
     * Popup y and finger raw y captured at ACTION_DOWN; each move offsets the popup by the
     * finger's travel since then.
     */
    private int initialY;
    private float touchStartRawY;

    /**
     * Builds a wrap-content overlay anchored top-left that never takes focus, may extend past the
     * screen and receives outside-touch events. On Q and later it is shifted 15dp left and
     * popupOffset down; on tablets it gets a fixed width of 400dp.
     */
    private WindowManager.LayoutParams createLayoutParams(int type) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);

        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            layoutParams.x = (int) DisplayUtils.dpToPx(-15);
            layoutParams.y = (int) popupOffset;
        } else {
            layoutParams.x = 0;
            layoutParams.y = 0;
        }
        if (DisplayUtils.isTablet(this)) {
            layoutParams.width = (int) DisplayUtils.dpToPx(400);
        }
        return layoutParams;
    }

    /**
     * Registers the channel that Notificator describes for the TTT kind; calling this again with
     * an existing id does not add a second channel.
     */
    private static void createNotificationChannel(Context context) {
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            Notificator.NotificationKind kind = Notificator.NotificationKind.TTT;
            String channelId = Notificator.channelId(kind);
            String channelName = Notificator.channelName(kind);
            int channelImportance = Notificator.channelImportance(kind);
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName,
                    channelImportance);
            manager.createNotificationChannel(notificationChannel);
        }
    }

    private View inflatePopupView() {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so its size comes from the window layout params when it is
        // added.
        return layoutInflater.inflate(R.layout.ttt_popup, null);
    }

    private NotificationCompat.Action createStopAction() {
        // The service PendingIntent sends TTT_STOP back to onStartCommand, and FLAG_CANCEL_CURRENT
        // replaces any earlier intent with the same request code.
        Intent intent = new Intent(this, TTTService.class);
        intent.setAction(TTTService.TTT_STOP);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent,
                PendingIntentFlags.build(PendingIntent.FLAG_CANCEL_CURRENT, true));

        return new NotificationCompat.Action.Builder(0, getString(R.string.ttt_stop), pendingIntent).build();
    }

    private NotificationCompat.Action createClipboardAction() {
        // Opens MainActivity with the clipboard action, the same action the popup click uses on Q
        // and later.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("com.fenlerel.msdict.intent.action.ACTION_TTT_CLIPBOARD");
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntentFlags.build(PendingIntent.FLAG_UPDATE_CURRENT, true));
        return new NotificationCompat.Action.Builder(0, getString(R.string.ttt_clipboard),
                pendingIntent).build();
    }

    /**
     * Detaches the popup only while it is shown, so repeated calls do nothing extra. Window
     * manager errors are printed rather than thrown, and any pending hide callback is cancelled.
     */
    private void removePopup() {
        if (popupView != null) {
            if (popupView.isShown()) {
                try {
                    windowManager.removeView(popupView);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        if (handler != null && hideRunnable != null) {
            try {
                handler.removeCallbacks(hideRunnable);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Counts only a foreground instance of this class, so a started service that is not in the
     * foreground reports false.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (TTTService.class.getName().equals(service.service.getClassName())) {
                if (service.foreground) {
                    return true;
                }
            }
        }
        return false;
    }

    private void showTranslation() {
        // Looks up the current clipboardText field, not a value passed in.
        WordLookup.getInstance(this).lookupWord(this, clipboardText);
    }

    @Override
    public void onClick(View v) {
        if (v == popupView) {
            PromoAnalytics.logEvent(this, "TTT_Popup_Click");
            // On Q and later the click starts MainActivity as a new task, which a start from a
            // service needs, and leaves the popup in place. Earlier versions look the text up
            // directly and remove the popup.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.setAction("com.fenlerel.msdict.intent.action.ACTION_TTT_CLIPBOARD");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                showTranslation();
                removePopup();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // -1 marks that no clipboard change has been accepted yet.
        lastClipTime = -1;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.addPrimaryClipChangedListener(this);
        // Detects single taps so onTouch can tell taps apart from drags.
        gestureDetector = new GestureDetector(this, new TapListener());
    }

    @Override
    public void onDestroy() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.removePrimaryClipChangedListener(this);
        try {
            if (handler != null && hideRunnable != null) {
                handler.removeCallbacks(hideRunnable);
            }
        } catch (Exception ex) {
            // Ignored
        }
        removePopup();

        super.onDestroy();
    }

    @Override
    public void onPrimaryClipChanged() {
        // Changes made while the app is visible are dropped without touching lastClipTime.
        if (MSDictApp.isAppVisible()) {
            return;
        }

        long currTime;
        // filter duplicates
        if (lastClipTime != -1) {
            // For example, changes at 5000 and 5600 give a diff of 600, so the second is dropped
            // and lastClipTime stays 5000; a change at 6200 then passes.
            currTime = System.currentTimeMillis();
            long diff = currTime - lastClipTime;
            // ignore changes in one second
            if (diff < 1000) {
                return;
            }
            lastClipTime = currTime;
        } else {
            lastClipTime = System.currentTimeMillis();
        }
        // Checked after the timestamp is updated; if the feature is off, the service stops itself
        // instead of handling the text.
        if (!TttPreferences.isEnabled(this)) {
            stopSelf();
            return;
        }

        PromoAnalytics.logEvent(this, "TTT_Clipboard_Changed");
        clipboardText = ClipboardUtils.getText(this);
        // Null or empty clipboard text is ignored.
        if (!TextUtils.isEmpty(clipboardText)) {
            handleClipboardText(clipboardText);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service with a null intent, which this check
        // skips.
        if (intent != null) {
            if (TextUtils.equals(TTT_START, intent.getAction())) {
                startForegroundNotification();
            } else if (TextUtils.equals(TTT_STOP, intent.getAction())) {
                // The preference is cleared first, then the foreground notification and the
                // service are stopped, and the popup is removed.
                TTTSettingsFragment.setTttEnabled(this, false);
                stopForegroundService();
                removePopup();
            } else if (TextUtils.equals(TTT_SHOW, intent.getAction())) {
                // The old popup is removed before a new one is shown, so only one overlay stays
                // attached.
                removePopup();
                showPopup();
            } else if (TextUtils.equals(TTT_HIDE, intent.getAction())) {
                removePopup();
            }
        }
        return START_STICKY;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // On Q and later a recognized tap becomes a click and any other event drags the popup.
        // Earlier versions remove the popup on any touch and detach this listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (gestureDetector.onTouchEvent(event)) {
                onClick(view);
                return true;
            }
            return onDragTouch(view, event);
        } else {
            removePopup();
            popupView.setOnTouchListener(null);
            return false;
        }
    }

    // Moves the popup vertically, keeping it inside the screen
    private boolean onDragTouch(View view, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            initialY = popupLayoutParams.y;
            touchStartRawY = event.getRawY();
            return true;
        // The release is consumed without changing the position.
        case MotionEvent.ACTION_UP:

            return true;

        case MotionEvent.ACTION_MOVE:
            // For example, with popupOffset at 84px, a start y of 200 and a finger moving up 150,
            // y becomes 50 and is clamped to 84. The lower bound is the screen height minus the
            // offset minus the popup height.
            popupLayoutParams.y = initialY + (int) (event.getRawY() - touchStartRawY);
            if (popupLayoutParams.y < (int) popupOffset) {
                popupLayoutParams.y = (int) popupOffset;
            }

            DisplayMetrics displaymetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displaymetrics);
            float maxY = displaymetrics.heightPixels - (int) popupOffset - view.getHeight();
            if (popupLayoutParams.y > maxY) {
                popupLayoutParams.y = (int) maxY;
            }

            windowManager.updateViewLayout(popupView, popupLayoutParams);

            return true;
        }
        return false;
    }

    /**
     * Inflates a fresh view on each call; popupView is replaced only if adding it succeeds.
     */
    private void showPopup() {
        if (windowManager == null) {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        }

        if (popupLayoutParams == null) {
            // TYPE_APPLICATION_OVERLAY is the overlay window type on Android O and later.
            popupLayoutParams = createLayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }

        View inflatedPopupView = inflatePopupView();
        inflatedPopupView.setOnTouchListener(this);

        addPopupView(inflatedPopupView, popupLayoutParams, "", false);

    }

    /**
     * Starts the background animation, then adds the view to the window. Only after a successful
     * add do popupView and its click listener change. On failure it opens TTTCircleActivity only
     * when asked to, and showPopup passes false, so failures there are silent.
     */
    private void addPopupView(View inflatedPopupView, WindowManager.LayoutParams layoutParams, final String text,
            boolean openCircleActivityOnException) {
        try {
            RelativeLayout layout = (RelativeLayout) inflatedPopupView.findViewById(R.id.ttt_popup_background);
            AnimationDrawable background = (AnimationDrawable) layout.getBackground();
            background.start();

            windowManager.addView(inflatedPopupView, layoutParams);

            popupView = inflatedPopupView;
            popupView.setOnClickListener(this);
        } catch (Exception ex) {
            if (openCircleActivityOnException) {
                Intent intent = new Intent(this, TTTCircleActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("ttt-text", clipboardText);
                startActivity(intent);
            }
        }

    }

    /**
     * Starts TTTCircleActivity in a new task with clipboardText under the "ttt-text" extra.
     */
    private void openCircleActivity(String text) {
        Intent intent = new Intent(this, TTTCircleActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ttt-text", clipboardText);
        startActivity(intent);
    }

    /**
     * Compares the stored mode with the two mode strings. Popup mode opens the circle activity,
     * immediate mode looks the text up at once, and any other value does nothing.
     */
    private void handleClipboardText(String text) {
        String popupMode = getString(R.string.ttt_mode_popup);
        String immediateMode = getString(R.string.ttt_mode_immediate);
        String currentMode = TttPreferences.getMode(this);
        if (currentMode.equals(popupMode)) {
            PromoAnalytics.logEvent(this, "TTT_Show_Popup_Icon");
            openCircleActivity(text);
        } else if (currentMode.equals(immediateMode)) {
            PromoAnalytics.logEvent(this, "TTT_Show_Immediate");
            showTranslation();
        }
    }

    private void startForegroundNotification() {
        // The channel is created before the builder so that the channel id it uses exists.
        createNotificationChannel(this);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction("com.fenlerel.msdict.intent.action.TTT");
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntentFlags.build(PendingIntent.FLAG_UPDATE_CURRENT, true));

        String channelId = Notificator.channelIdForType(6);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setContentTitle(getString(R.string.ttt_notification_title)).setSmallIcon(R.drawable.ttt_notification_icon)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.app_icon))
                .setContentIntent(pendingIntent).addAction(createStopAction())
                .addAction(createClipboardAction()).setPriority(NotificationCompat.PRIORITY_LOW);

        // Notification id 6 matches the type passed to channelIdForType above.
        startForeground(6, builder.build());
    }

    private void stopForegroundService() {
        // Passing true also removes the ongoing notification before the service stops itself.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public boolean stopService(Intent name) {
        stopForegroundService();
        return super.stopService(name);
    }

    /**
     * Returning true from onSingleTapUp makes the detector report a tap, which onTouch turns into
     * onClick.
     */
    private class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }
    }

    /**
     * Actions matched in onStartCommand; TTT_STOP is also the action of the notification's stop
     * button.
     */
    public static final String TTT_START = "com.fenlerel.msdict.intent.action.TTT_START";
    public static final String TTT_STOP = "com.fenlerel.msdict.intent.action.TTT_STOP";
    public static final String TTT_HIDE = "com.fenlerel.msdict.intent.action.TTT_HIDE";
    public static final String TTT_SHOW = "com.fenlerel.msdict.intent.action.TTT_SHOW";

}
