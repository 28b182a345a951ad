package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The README's start command, not a test (surefire's run leaves it out): starts the app in Robolectric
 * from its launcher, or from the activity, action, data and extras given in -Dstart="...", runs the
 * given steps, prints the text the screen shows and writes a PNG screenshot (-Dstart.png).
 * Words of -Dstart: activity=CLASS action=ACTION data=URI extra=KEY=VALUE, then steps
 * click=ID (a view's id name), type=ID:TEXT (types into the EditText that is or is in that view),
 * enter=ID (its IME action), back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    private Activity current;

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
            } else if (kv[0].equals("click")) {
                find(root, kv[1]).performClick();
            } else if (kv[0].equals("type")) {
                String[] idText = kv[1].split(":", 2);
                editText(find(root, idText[0])).setText(idText[1]);
            } else if (kv[0].equals("enter")) {
                editText(find(root, kv[1])).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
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
    }

    private void open(Intent intent) throws Exception {
        current = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup().get();
        settle();
    }

    /** Runs the main looper and follows the activities the app starts. */
    private void settle() throws Exception {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                return;
            }
            open(next);
        }
    }

    /** The latest showing dialog's window, else the activity's. */
    private View screen() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : current.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        return root;
    }

    private View find(View root, String idName) {
        int id = root.getResources().getIdentifier(idName, "id", root.getContext().getPackageName());
        View view = id == 0 ? null : root.findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("no view with id " + idName + " on the screen");
        }
        return view;
    }

    /** The view itself when it is an EditText, else the first EditText inside it. */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText inner = editText(((ViewGroup) view).getChildAt(i));
            if (inner != null) {
                return inner;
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
