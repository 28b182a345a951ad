/*
 * Runs as a foreground service that watches the primary clipboard and, when the feature is enabled
 * in TtsPreferences, reacts to newly copied text by opening TTTCircleActivity or by sending the
 * text straight to the dictionary search. Start commands carry an action string. Start resolves
 * the activity class named in an extra and posts the notification whose actions open that class,
 * stop ends the service, and show and hide attach or remove a draggable floating view through
 * WindowManager. The overlay's touch handler separates single taps, which open the dictionary,
 * from vertical drags. The clipboard listener drops events less than a second after the last
 * handled one and stores the copied text in clipText, which the tap and search paths read.
 */
package com.fenlerel.libs.msdict.ttt;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import com.fenlerel.libs.msdict.R;

import app.cache.CacheManager;
import app.dictionary.DictionaryLauncher;
import app.dictionary.TtsPreferences;
import app.promo.ChannelUtils;
import app.promo.PromoType;
import app.util.ClipboardUtils;
import app.util.DisplayUtils;
import app.util.PendingIntentFlags;

@SuppressWarnings({"WeakerAccess", "unchecked", "JavaDoc", "unused"})
public class TTTService extends Service implements View.OnTouchListener, View.OnClickListener, ClipboardManager.OnPrimaryClipChangedListener {

    // Last text read from the clipboard; shared by the popup launch, the dictionary search and the
    // overlay tap below API 29.
    private String clipText;
    // Time in ms of the last handled clip event, or -1 until the first one arrives; used to drop
    // events less than 1000 ms apart.
    private long lastClipTime;
    // Top and bottom margin in pixels that the overlay can't be dragged past; also its starting y.
    private float minY = DisplayUtils.dp(42.0F);
    private WindowManager windowManager;
    private View overlayView;
    private WindowManager.LayoutParams overlayParams;
    // Overlay y and finger raw y captured on ACTION_DOWN; each move offsets from these rather than
    // from the previous move, so small errors don't add up.
    private int dragStartY;
    private float dragStartRawY;
    private Handler handler;
    private Runnable pendingTask;
    // Holds the one scheduled re-add, so a newer one can cancel it and removeOverlay can drop it.
    private Runnable reattachTask;
    private GestureDetector gestureDetector;
    // Activity class read from the start intent's extra; the notification actions and the API 29+
    // tap both build intents to it, so a start command must set it first.
    private Class actionClass;

    // Deferred re-add of a view that failed to attach; it passes false for postponing, so a view
    // is retried at most once.
    private class ReattachOverlayTask implements Runnable {
        private View view;
        private WindowManager.LayoutParams params;
        private String text;

        private ReattachOverlayTask(View view, WindowManager.LayoutParams params, String text) {
            this.view = view;
            this.params = params;
            this.text = text;
        }

        @Override
        public void run() {
            addOverlayView(view, params, text, false);
        }
    }

    // Returning true from onSingleTapUp makes the detector report a finished single tap, which
    // onTouch treats as a click; other gestures fall through to dragging.
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }
    }

    // FLAG_NOT_FOCUSABLE leaves key input with the app underneath, FLAG_WATCH_OUTSIDE_TOUCH
    // delivers the ACTION_OUTSIDE events that onTouch uses below API 29, and FLAG_LAYOUT_NO_LIMITS
    // lets the -15 dp x place part of the view past the left edge. Tablets get a fixed 400 dp
    // width instead of wrap content.
    private WindowManager.LayoutParams createLayoutParams(int type) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT
        );
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = (int) DisplayUtils.dp(-15.0F);
        params.y = (int) minY;
        if (DisplayUtils.isTablet(this)) {
            params.width = (int) DisplayUtils.dp(400.0F);
        }
        return params;
    }

    // Registers the channel with the id, name and importance ChannelUtils gives for PromoType.TTT;
    // nothing happens when the system returns no NotificationManager.
    private static void createNotificationChannel(Context context) {
        String channelId = null;
        String channelName = null;
        int channelImportance = 0;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            PromoType promoType = PromoType.TTT;
            channelId = ChannelUtils.channelIdFor(promoType);
            channelName = ChannelUtils.displayName(promoType);
            channelImportance = ChannelUtils.channelImportance(promoType);
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, channelName, channelImportance));
        }
    }

    // Inflated with no parent so the view can be handed directly to WindowManager.
    private View createOverlayView() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.ttt_circle, null);
    }

    // Both actions use request code 0 but different intent actions, so they resolve to separate
    // PendingIntents; this one cancels any earlier one, while the search action updates its extras
    // in place.
    private NotificationCompat.Action createOpenAction() {
        Intent intent = new Intent(this, actionClass);
        intent.setAction("com.fenlerel.msdict.intent.action.TTT");
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, intent,
                PendingIntentFlags.get(PendingIntent.FLAG_CANCEL_CURRENT, true));
        return new NotificationCompat.Action.Builder(0, getString(R.string.ttt_action_open), pendingIntent).build();
    }

    private NotificationCompat.Action createSearchAction() {
        Intent intent = new Intent(this, actionClass);
        intent.setAction(Intent.ACTION_SEARCH);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, intent,
                PendingIntentFlags.get(PendingIntent.FLAG_UPDATE_CURRENT, true));

        return new NotificationCompat.Action.Builder(0, getString(R.string.ttt_action_search), pendingIntent).build();
    }

    // Detaches the overlay only while it is shown, since removing a view that isn't attached
    // throws, then cancels any scheduled tasks.
    private void removeOverlay() {
        if (overlayView != null && overlayView.isShown()) {
            try {
                windowManager.removeView(overlayView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (handler != null) {
            if (pendingTask != null) {
                try {
                    handler.removeCallbacks(pendingTask);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (reattachTask != null) {
                try {
                    handler.removeCallbacks(reattachTask);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // clipText is read only when onComplete runs, so the search uses whatever clipText holds at
    // that moment.
    private void showDictionaryForClip() {
        CacheManager.getInstance(this).restore(this, new CacheManager.Callback() {
            @Override
            public void onComplete() {
                DictionaryLauncher.sendSearchText(TTTService.this, clipText);
            }
        });
    }

    // Moves the overlay vertically only. Example with minY at 84 px, start y 84 and finger raw y
    // 500: moving to raw y 300 gives 84 - 200 = -116, clamped to 84; on a 1920 px screen with a
    // 100 px view, y is capped at 1920 - 84 - 100 = 1736. Returns true for down, move and up, and
    // false for other actions such as cancel.
    private boolean handleDrag(View view, MotionEvent event) {
        boolean dragged = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //remember the initial positions
                dragStartY = overlayParams.y;
                //get the touch location
                dragStartRawY = event.getRawY();
                dragged = true;
                break;
            case MotionEvent.ACTION_UP:
                dragged = true;
                break;
            case MotionEvent.ACTION_MOVE:
                //Calculate the Y coordinate of the view.
                overlayParams.y = dragStartY + (int) (event.getRawY() - dragStartRawY);
                // Don't allow to get unreachable
                if (overlayParams.y < (int) minY) {
                    overlayParams.y = (int) minY;
                }
                DisplayMetrics displayMetrics = new DisplayMetrics ();
                windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                // screen height - margin - view height
                int heightLimit = (displayMetrics.heightPixels - (int) minY) - view.getHeight();
                if (overlayParams.y > heightLimit) {
                    overlayParams.y = heightLimit;
                }
                //Update the layout with the new Y coordinate
                windowManager.updateViewLayout(overlayView, overlayParams);
                dragged = true;
                break;
        }
        return dragged;
    }

    // Throws IllegalArgumentException when the extra is missing or names a class that can't be
    // loaded, so a bad start command fails before any notification is posted.
    private void resolveActionClass(Intent intent) {
        if (!intent.hasExtra("EXTRA_TTT_ACTION_CLASS")) {
            throw new IllegalArgumentException("No EXTRA_TTT_ACTION_ACTIVITY. Aborting ttt notification.");
        }
        String className = intent.getStringExtra("EXTRA_TTT_ACTION_CLASS");
        try {
            actionClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            throw new IllegalArgumentException("Wrong format for EXTRA_TTT_ACTION_ACTIVITY: " + className);
        }
    }

    // The window manager and layout params are kept across shows, so the y from the last drag is
    // reused, but a new view is inflated each time; callers remove the old one first.
    private void showOverlay() {
        if (windowManager == null) {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        }
        if (overlayParams == null) {
            overlayParams = createLayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        View view = createOverlayView();
        view.setOnTouchListener(this);
        addOverlayView(view, overlayParams, "", false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Only on success is the view recorded as overlayView and made clickable. On failure with
    // shouldPostpone true, any earlier re-add is cancelled and a new one is posted 100 ms later;
    // with false the failure is dropped.
    private void addOverlayView(View view, WindowManager.LayoutParams params, String text, boolean shouldPostpone) {
        try {
            windowManager.addView(view, params);
            overlayView = view;
            overlayView.setOnClickListener(this);
        } catch (Exception e) { // try again in 100ms
            if (shouldPostpone) {
                if (handler == null) {
                    handler = new Handler();
                }
                if (reattachTask != null) {
                    handler.removeCallbacks(reattachTask);
                }
                reattachTask = new ReattachOverlayTask(view, params, text);
                handler.postDelayed(reattachTask, 100);
            }
        }
    }

    // A service context can only start an activity as a new task; the extra carries clipText.
    private void launchCircleActivity(String text) {
        Intent intent = new Intent(this, TTTCircleActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ttt-text", clipText);
        startActivity(intent);
    }

    // Compares the stored prompt type with the two prompt strings exactly; a value matching
    // neither does nothing.
    private void handleClipText(String text) {
        String popupWindowStr = getString(R.string.ttt_prompt_popup);
        String searchStr = getString(R.string.ttt_prompt_search);
        String ttsPrompt = TtsPreferences.getPromptType(this);
        if (ttsPrompt.equals(popupWindowStr)) {
            launchCircleActivity(text);
        } else if (ttsPrompt.equals(searchStr)) {
            showDictionaryForClip();
        }
    }

    // The channel is created first because from API 26 a notification needs an existing channel;
    // id 6 is then posted and the service moves to the foreground.
    private void startForegroundNotification() {
        // Use compat notification API
        createNotificationChannel(this);
        String channelId = ChannelUtils.channelIdForCode(6);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder
                .setContentTitle(getString(R.string.ttt_notification_title))
                .setSmallIcon(R.drawable.ttt_notification_icon)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ttt_large_icon))
                .addAction(createOpenAction())
                .addAction(createSearchAction())
                .setPriority(NotificationCompat.PRIORITY_LOW);
        startForeground(6, builder.build());
    }

    // onDestroy then detaches the overlay and unregisters the clipboard listener.
    private void shutDownService() {
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onClick(View view) {
        if (view == overlayView) {
            // From API 29 only the focused app or the default input method can read the clipboard,
            // so the tap opens actionClass with the clipboard action instead of searching here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Intent intent = new Intent(this, actionClass);
                intent.setAction("com.fenlerel.msdict.intent.action.ACTION_TTT_CLIPBOARD");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                showDictionaryForClip();
                removeOverlay();
            }
        }
    }

    // The listener is live as soon as the service exists, before any start command arrives.
    @Override
    public void onCreate() {
        //register clipboard listener
        lastClipTime = -1;
        ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        clipboard.addPrimaryClipChangedListener(this);
        gestureDetector = new GestureDetector(this, new TapGestureListener());
    }

    @Override
    public void onDestroy() {
        // Errors are swallowed so super.onDestroy always runs, even when no overlay or handler was
        // ever set up.
        try {
            if (handler != null) {
                if (pendingTask != null) {
                    handler.removeCallbacks(pendingTask);
                }
            }
            removeOverlay();
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboard.removePrimaryClipChangedListener(this);
        } catch (Exception ex) {
            // don't care
        }
        super.onDestroy();
    }

    @Override
    public void onPrimaryClipChanged() {
        // At the first call the last clip time is -1, so the first event only sets the start time
        if (ClipboardUtils.isBlocked()) {
            return;
        }
        // Example: events at 0, 400 and 1200 ms. The first is handled and stores its time, the one
        // at 400 is dropped, and the one at 1200 is handled since 1200 - 0 >= 1000 and becomes the
        // new reference.
        boolean continueProcessing = false;
        if (lastClipTime != -1) {
            long currentClipTime = System.currentTimeMillis();
            // Events fired within less than 1000ms after the previous handled one are ignored
            // and do not change the last clip time
            if (currentClipTime - lastClipTime >= 1000) {
                continueProcessing = true;
                lastClipTime = currentClipTime;
            }
        } else {
            lastClipTime = System.currentTimeMillis();
            continueProcessing = true;
        }
        if (!continueProcessing) {
            return;
        }
        if (TtsPreferences.isEnabled(this)) {

            //get the text
            clipText = ClipboardUtils.getClipText(this);
            // Null or empty text is ignored, but clipText is still overwritten with it.
            if (!TextUtils.isEmpty(clipText)) {
                handleClipText(clipText);
            }
        } else {
            // A handled clip change while the feature is off ends the service.
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (TextUtils.equals("com.fenlerel.msdict.intent.action.TTT_START", intent.getAction())) {
                resolveActionClass(intent);
                startForegroundNotification();
            } else if (TextUtils.equals("com.fenlerel.msdict.intent.action.TTT_STOP", intent.getAction())) {
                shutDownService();
                removeOverlay();
            } else if (TextUtils.equals("com.fenlerel.msdict.intent.action.TTT_SHOW", intent.getAction())) {
                // Removing first keeps at most one overlay attached when show is sent repeatedly.
                removeOverlay();
                showOverlay();
            } else if (TextUtils.equals("com.fenlerel.msdict.intent.action.TTT_HIDE", intent.getAction())) {
                removeOverlay();
            }
        }
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        //Restart the service once it has been killed
        Intent intent = new Intent(getApplicationContext(), this.getClass());
        intent.setPackage(getPackageName());
        PendingIntent restartServicePendingIntent = PendingIntent.getService(
                getApplicationContext(), 1, intent,
                PendingIntentFlags.get(PendingIntent.FLAG_ONE_SHOT, true));
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 1000, // 1 sec delay
                restartServicePendingIntent);
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean processed = false;
        // From API 29 a tap goes to onClick and everything else to handleDrag, so one view both
        // drags and opens; returning true consumes the event.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (gestureDetector.onTouchEvent(event)) {
                onClick(view);
                processed = true;
            } else {
                processed = handleDrag(view, event);
            }
        } else {
            // Below API 29 a touch outside the overlay removes it. Returning false leaves the event
            // to the view itself.
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                removeOverlay();
            }
        }
        return processed;
    }
}
