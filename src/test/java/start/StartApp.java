package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import com.fenlerel.connect.server.ConnectServer;
import com.fenlerel.msdict.server.DictionaryServer;
import app.lookup.WordLookup;

import com.fenlerel.msdict.viewer.UserSteps;

/**
 * The README's start command, not a test (surefire's run leaves it out): starts the app in Robolectric
 * from its launcher, or from the activity, action, data and extras given in -Dstart="...", runs the
 * given steps, prints the text the screen shows and writes a PNG screenshot (-Dstart.png).
 * Words of -Dstart: activity=CLASS action=ACTION data=URI extra=KEY=VALUE, then steps
 * click=ID (a view's id name, the app's or Android's: button1 is a dialog's OK), type=ID:TEXT (types into the EditText that is or is in that view),
 * enter=ID (its IME action), tap=TEXT (the view or list row showing that text, '_' for a space),
 * menu=ID (an options menu item, or one of the screen's toolbar), back, activity=CLASS (the user opens that screen, as the system does). Intents sent to other apps and the last toast are printed too.
 * Servers and downloads: the start words server (the stand-ins in stubs/ answer on this machine:
 * DictionaryServer serves the sample dictionary, and the device's storage is mounted; ConnectServer
 * is the account server), services (the services the app starts run, as
 * Android runs them) and grant=PERMISSION (the user allowed it), and the step wait=SECONDS (lets
 * background work go on). The notifications shown are printed at the end.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    private Activity current;
    private ActivityController<? extends Activity> controller;
    /** Runs the services the app starts (word "services"); one instance a service until it stops itself. */
    private boolean services;
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String[] words = System.getProperty("start", "").trim().split("\\s+");
        int step = 0;
        for (; step < words.length && !words[step].isEmpty(); step++) {
            String[] kv = words[step].split("=", 2);
            if (kv[0].equals("activity")) {
                intent.setComponent(new ComponentName(app, kv[1])).removeCategory(Intent.CATEGORY_LAUNCHER);
            } else if (kv[0].equals("action")) {
                intent.setAction(kv[1]).removeCategory(Intent.CATEGORY_LAUNCHER);
            } else if (kv[0].equals("data")) {
                intent.setData(Uri.parse(kv[1]));
            } else if (kv[0].equals("extra")) {
                String[] extra = kv[1].split("=", 2);
                intent.putExtra(extra[0], extra[1]);
            } else if (kv[0].equals("server")) {
                new DictionaryServer().start();
                ConnectServer.start();
                ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
                WordLookup.reset(app);
            } else if (kv[0].equals("services")) {
                services = true;
            } else if (kv[0].equals("grant")) {
                shadowOf(app).grantPermissions(kv[1]);
            } else {
                break;
            }
        }
        open(intent);
        for (; step < words.length && !words[step].isEmpty(); step++) {
            String[] kv = words[step].split("=", 2);
            View root = screen();
            if (kv[0].equals("back")) {
                current.onBackPressed();
            } else if (kv[0].equals("activity")) {
                open(new Intent().setComponent(new ComponentName(app, kv[1])));
            } else if (kv[0].equals("click")) {
                find(root, kv[1]).performClick();
            } else if (kv[0].equals("type")) {
                String[] idText = kv[1].split(":", 2);
                UserSteps.editText(find(root, idText[0])).setText(idText[1]);
            } else if (kv[0].equals("enter")) {
                UserSteps.editText(find(root, kv[1])).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            } else if (kv[0].equals("tap")) {
                UserSteps.tap(root, kv[1].replace('_', ' '));
            } else if (kv[0].equals("menu")) {
                int id = root.getResources().getIdentifier(kv[1], "id", app.getPackageName());
                Toolbar bar = toolbar(root);
                if (bar != null && bar.getMenu().findItem(id) != null) {
                    bar.getMenu().performIdentifierAction(id, 0);
                } else {
                    shadowOf(current).clickMenuItem(id);
                }
            } else if (kv[0].equals("wait")) {
                for (long end = System.currentTimeMillis() + (long) (Double.parseDouble(kv[1]) * 1000);
                        System.currentTimeMillis() < end; Thread.sleep(20)) {
                    settle();
                }
            } else {
                throw new IllegalArgumentException("unknown word: " + words[step]);
            }
            settle();
        }
        View root = screen();
        System.out.println("== screen of " + current.getClass().getName());
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("start.png", "target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png);
        for (Notification shown : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("== notification: " + shown.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (shown.contentView != null) {
                print(shown.contentView.apply(app, new FrameLayout(app)));
            }
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("== last toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** The intent with its extras, and the extras of the intent it carries (a chooser's). */
    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(intent.getAction());
        text.append(intent.getDataString() != null ? " " + intent.getDataString() : "");
        text.append(intent.getType() != null ? " " + intent.getType() : "");
        Bundle extras = intent.getExtras();
        for (String key : extras == null ? new java.util.TreeSet<String>() : extras.keySet()) {
            Object value = extras.get(key);
            text.append("\n   ").append(key).append('=').append(value instanceof Intent ? describe((Intent) value) : value);
        }
        return text.toString();
    }

    private void open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup();
        current = controller.get();
        settle();
    }

    /** Runs the main looper and follows the activities the app starts or recreates. */
    private void settle() throws Exception {
        for (int i = 0; i < 20; i++) {
            if (services) {
                runServices();
            }
            shadowOf(Looper.getMainLooper()).idle();
            current = controller.get();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                System.out.println("== sent " + describe(next));
            }
            if (next == null || next.getComponent() == null) {
                return;
            }
            open(next);
        }
    }

    /** The window of the latest dialog still showing, else the activity's. */
    private View screen() {
        View root = current.getWindow().getDecorView();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                root = dialog.getWindow().getDecorView();
            }
        }
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        return root;
    }

    private View find(View root, String idName) {
        int id = root.getResources().getIdentifier(idName, "id", root.getContext().getPackageName());
        id = id != 0 ? id : root.getResources().getIdentifier(idName, "id", "android");
        View view = id == 0 ? null : root.findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("no view with id " + idName + " on the screen");
        }
        return view;
    }
    /** Hands the commands the app sent its services to them, as Android does. */
    private void runServices() throws Exception {
        Intent command;
        while ((command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = command.getComponent().getClassName();
            ServiceController<? extends Service> service = running.get(name);
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), command).create();
                running.put(name, service);
            }
            System.out.println("== service " + name + " " + command.getAction());
            service.withIntent(command).startCommand(0, ++startId);
        }
    }
    /** The screen's toolbar with its own menu (a dialog's), if any. */
    private static Toolbar toolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Toolbar bar = toolbar(((ViewGroup) view).getChildAt(i));
            if (bar != null) {
                return bar;
            }
        }
        return null;
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getHint() != null) {
            System.out.println("[" + ((TextView) view).getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
