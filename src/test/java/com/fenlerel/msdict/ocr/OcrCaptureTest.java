/*
 * Drives the camera lookup screen under Robolectric. Setup accepts the EULA, registers a back
 * camera, grants the camera permission and launches with the CAM action. It expects EulaActivity
 * to start OcrCaptureActivity, then fires the preview surface's callbacks by hand. frame hands the
 * recognizer the given blocks and triggers one preview callback. It then polls the camera source's
 * private frameBusy flag by reflection before idling the main looper. listed reads the words from
 * the list's adapter. Words are listed only after R.id.X is clicked.
 */
package com.fenlerel.msdict.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import com.fenlerel.msdict.ocr.ui.camera.CameraSource;
import com.fenlerel.msdict.ocr.ui.camera.CameraSourcePreview;
import com.fenlerel.msdict.ocr.ui.camera.GraphicOverlay;
import com.fenlerel.msdict.viewer.EulaActivity;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Camera lookup: words recognised in the camera's frames are listed, and a tapped one is searched. */
@RunWith(RobolectricTestRunner.class)
public class OcrCaptureTest {
    private Application app;
    private OcrCaptureActivity screen;

    @Before
    public void openTheCameraScreen() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Marks the EULA as accepted in the preference file named after EulaActivity, so the
        // launch goes straight on.
        app.getSharedPreferences(EulaActivity.class.getCanonicalName(), 0).edit().putInt("eula", 1).commit();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera 0 as facing back.
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        // The launcher intent with action CAM; the activity EulaActivity starts next must be
        // OcrCaptureActivity.
        Intent cam = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).setAction("CAM");
        Robolectric.buildActivity(EulaActivity.class, cam).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(OcrCaptureActivity.class.getName(), next.getComponent().getClassName());
        // Built from the forwarded intent, so the screen receives the same action.
        screen = Robolectric.buildActivity(OcrCaptureActivity.class, next).setup().get();
        idle();
        // The preview's surface appears.
        SurfaceView surface = (SurfaceView) ((CameraSourcePreview) screen.findViewById(R.id.o2)).getChildAt(0);
        SurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // surfaceCreated is called by hand on every callback the preview registered on the fake
        // holder, so the preview can start on that surface.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared by the object's own class, not inherited
        // ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static TextBlock block(String text, Rect box) {
        // A block with one component that has the same text and box.
        return new TextBlock(text, box, Collections.singletonList(new TextBlock(text, box, Collections.emptyList())));
    }

    /** The camera delivers a frame recognised as these blocks; waits until it is recognised. */
    private void frame(TextBlock... blocks) throws Exception {
        TextRecognizer.setRecognisedBlocks(blocks);
        CameraSource source = (CameraSource) field(screen, "cameraSource");
        // Delivers a 16-byte frame through the camera's preview callback. The recognised text
        // comes from setRecognisedBlocks.
        shadowOf((Camera) field(source, "camera")).invokePreviewCallback(new byte[16]);
        // Polls at most 200 times at 10 ms, about two seconds, while frameBusy is true. If it is
        // still busy after that, the checks run anyway.
        for (int i = 0; i < 200 && (Boolean) field(source, "frameBusy"); i++) {
            Thread.sleep(10);
        }
        // Runs the UI updates that recognition posted to the main thread.
        idle();
    }

    private List<String> listed() {
        ListView list = screen.findViewById(R.id.H1);
        List<String> words = new ArrayList<>();
        // Reads the adapter's items, so the words the list holds are counted, whether or not they
        // are drawn.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            words.add((String) list.getAdapter().getItem(i));
        }
        return words;
    }

    @Test
    public void aRecognisedWordIsTappedAndSearched() throws Exception {
        // R.id.X starts collecting; before it, recognised words are not listed.
        screen.findViewById(R.id.X).performClick();
        frame(block("black cat", new Rect(10, 10, 80, 30)));
        assertEquals(Arrays.asList("black", "cat"), listed());

        ListView list = screen.findViewById(R.id.H1);
        // Item 1 is "cat". Clicking it finishes the screen and starts MainActivity with
        // ACTION_SEARCH and "cat" as the query.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertTrue(screen.isFinishing());
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals("cat", search.getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void onlyWholeWordsInsideTheViewAreListedOnceWhileCollecting() throws Exception {
        // Collecting has not started yet, so the recognised block adds nothing.
        frame(block("ignored", new Rect(10, 10, 80, 30)));
        assertEquals(Collections.emptyList(), listed());

        screen.findViewById(R.id.X).performClick();
        frame(block("I saw 2 cats2 go", new Rect(10, 10, 80, 30)), block("outside", new Rect(10, 10, 100000, 30)));
        // "Go" and "GO" match the listed "go" whatever their case, so only "home" is added.
        frame(block("Go GO home", new Rect(10, 40, 80, 60)));
        assertEquals(Arrays.asList("saw", "go", "home"), listed());

        // R.id.v empties the list.
        screen.findViewById(R.id.v).performClick();
        assertEquals(Collections.emptyList(), listed());
    }

    @Test
    public void aFrameWithNoTextClearsTheBoxesAndKeepsTheList() throws Exception {
        screen.findViewById(R.id.X).performClick();
        GraphicOverlay overlay = screen.findViewById(R.id.D0);
        frame(block("cat", new Rect(10, 10, 80, 30)));
        // The single block gives one graphic in the overlay's private graphics list.
        assertEquals(1, ((List<?>) field(overlay, "graphics")).size());

        // A frame with no blocks empties the overlay, while the listed word stays.
        frame();
        assertEquals(0, ((List<?>) field(overlay, "graphics")).size());
        assertEquals(Collections.singletonList("cat"), listed());
    }
}
