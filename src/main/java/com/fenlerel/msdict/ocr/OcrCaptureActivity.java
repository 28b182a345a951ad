/*
 * Shows a live back-camera preview that runs text recognition and collects the recognized words
 * into a list; tapping a word opens MainActivity with a search for it and closes this screen. The
 * camera source is built only once the camera permission is confirmed, either in onResume or in
 * the permission result. The preview starts in onResume and stops in onPause. Words travel from
 * the recognizer through TextDetectionProcessor to WordListAdapter, which adds them on the UI
 * thread. Toggles control word collection, continuous focus and the torch, and a pinch gesture
 * zooms the camera.
 */
package com.fenlerel.msdict.ocr;

import android.Manifest;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenlerel.msdict.ocr.ui.camera.CameraSourcePreview;
import com.fenlerel.msdict.ocr.ui.camera.GraphicOverlay;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;

import com.fenlerel.msdict.ocr.OcrEngine;
import com.fenlerel.msdict.ocr.ui.camera.CameraSource;
import app.util.DisplayUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final public class OcrCaptureActivity extends AppCompatActivity
{
    private static final String TAG = "OcrCaptureActivity";

    private ListView wordList;
    private WordListAdapter wordAdapter;

    private CameraSource cameraSource;
    private CameraSourcePreview cameraPreview;
    private GraphicOverlay graphicOverlay;

    private CompoundButton collectToggle;
    private CompoundButton autoFocusToggle;
    private CompoundButton flashToggle;
    private Button clearButton;

    private AlertDialog permissionDialog;
    /**
     * Set only by wasPermissionRecentlyDenied; while true, a permission check shows the settings
     * dialog instead of asking again.
     */
    private boolean permissionDeniedRecently;
    /**
     * Wall-clock time of the last permission request; 0 means there is no request to time.
     */
    private long permissionRequestTime;

    private GestureDetector tapDetector;
    private ScaleGestureDetector scaleDetector;

    /**
     * Set in onCreate and used as the requested preview width.
     */
    private static int screenWidth;
    /**
     * Created in startCamera, so it stays null until the camera permission has been granted.
     */
    private OcrEngine textRecognizer;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        DisplayUtils.setupWindow(getWindow());
        DisplayUtils.setupActivity(this);

        setContentView(R.layout.d0);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        cameraPreview = findViewById(R.id.o2);
        graphicOverlay = findViewById(R.id.D0);

        collectToggle = (CompoundButton)findViewById(R.id.X);
        autoFocusToggle = (CompoundButton)findViewById(R.id.Z);
        flashToggle = (CompoundButton)findViewById(R.id.Y);
        clearButton = findViewById(R.id.v);

        wordList = findViewById(R.id.H1);
        wordAdapter = this.new WordListAdapter();
        wordList.setAdapter(wordAdapter);
        // The row's text view holds the word, which is sent to MainActivity as a search query
        // before this activity finishes.
        wordList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                LinearLayout pv = (LinearLayout)view;
                TextView tv = pv.findViewById(R.id.p5);

                String word = tv.getText().toString();
                Intent intent = new Intent(OcrCaptureActivity.this, MainActivity.class);
                intent.setAction(Intent.ACTION_SEARCH);
                intent.putExtra(SearchManager.QUERY, word);
                startActivity(intent);
                finish();
            }
        });

        collectToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                wordAdapter.clearWords();
            }
        });

        // Checked selects continuous-picture focus and unchecked selects plain auto focus; changes
        // made before a camera source exists are ignored.
        autoFocusToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (cameraSource != null)
                    cameraSource.setFocusMode(isChecked ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : Camera.Parameters.FOCUS_MODE_AUTO);
            }
        });

        flashToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // The torch stays on while the toggle is checked; toggling before a camera source
                // exists has no effect.
                if (cameraSource == null)
                    return;

                cameraSource.setFlashMode(flashToggle.isChecked() ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            }
        });

        // Only the width is kept; it sizes the preview request in startCamera.
        Point screenSize = DisplayUtils.getScreenSize(this);
        screenWidth = screenSize.x;

        // Both detectors get their events from onTouchEvent.
        tapDetector = new GestureDetector(this, new TapListener());
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
    }

    /**
     * Holds the collected words and serves as the word listener; onWordFound moves each word to
     * the UI thread before the list is read or changed.
     */
    private class WordListAdapter extends BaseAdapter implements
        WordDetectorBase.WordListener
    {
        private List words = new ArrayList();

        @Override
        public void onWordFound(final String word)
        {
            // While the collect toggle is off, words are dropped, not queued.
            if (!collectToggle.isChecked())
                return;

            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Duplicates are compared ignoring case, so "Word" is skipped when "word" is
                    // already listed, and the first spelling seen is the one kept.
                    boolean matchFound = false;
                    for (String w : (List<String>) words)
                    {
                        if (w.toLowerCase().equals(word.toLowerCase()))
                        {
                            matchFound = true;
                            break;
                        }
                    }

                    if (!matchFound)
                    {
                        words.add(word);
                        notifyDataSetChanged();
                        // Scrolls to the row that was just appended.
                        wordList.smoothScrollToPosition(words.size() - 1);
                    }
                }
            });

        }

        /**
         * Called from the clear button's click handler, so the list is changed on the UI thread,
         * as it is in onWordFound.
         */
        public void clearWords()
        {
            words.clear();
            notifyDataSetChanged();
        }

        public int getCount()
        {
            return words.size();
        }

        public Object getItem(int position)
        {
            return words.get(position);
        }

        public long getItemId(int position)
        {
            return position;
        }

        /**
         * A recycled row is reused when one is given, and only its text is replaced.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.e0, parent, false);

            LinearLayout pv = (LinearLayout)convertView;
            TextView tv = pv.findViewById(R.id.p5);
            tv.setText((CharSequence)words.get(position));

            return convertView;
        }
    }

    /**
     * Wires the pipeline: the processor draws on graphicOverlay and reports words to wordAdapter,
     * and the recognizer takes frames from the camera source. The requested preview is screenWidth
     * wide and 100 dp high at 2 frames per second; a null flash or focus mode means that setting
     * is not requested.
     */
    private void startCamera(boolean autoFocus, boolean useFlash)
    {
        textRecognizer = new GmsTextRecognizer(getApplicationContext());
        WordDetectorBase textProcessor = new TextDetectionProcessor(graphicOverlay, wordAdapter);
        textRecognizer.setProcessor(textProcessor);

        // May show a low-storage toast when the recognizer is not operational; the camera source
        // is built either way.
        textRecognizer.checkOperational(this);

        // Creates the camera source.
        cameraSource = new CameraSource.CameraSourceBuilder(getApplicationContext(), textRecognizer)
            .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
            .setRequestedPreviewSize(screenWidth, GraphicOverlay.toPixels(this, 100))
            .setRequestedFps(2.0f)
            .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
            .setFocusMode(autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null)
            .build();
    }

    /**
     * Starts the camera preview.
     */
    private void resumeCameraPreview()
    {
        // Shows a Play services error dialog when the services are unavailable; nothing is checked
        // until a recognizer exists.
        if (textRecognizer != null)
            textRecognizer.checkPlayServices(this);

        // cameraSource is still null while the permission is missing, and then no preview starts.
        if (cameraSource != null)
        {
            try
            {
                cameraPreview.start(cameraSource, graphicOverlay);
            }
            catch (IOException e)
            {
                Log.e(TAG, "Unable to start camera source.", e);
                // Releasing and clearing the source on failure lets the next onResume build a new
                // one through checkCameraPermission.
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    /**
     * Stops the camera.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        // Stops the preview but keeps cameraSource, so onResume can restart it without rebuilding.
        if (cameraPreview != null)
            cameraPreview.stop();
    }

    /**
     * Releases the camera preview.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (cameraPreview != null)
            cameraPreview.release();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The permission check may build a new camera source, so it must run before the preview is
        // resumed. A recognizer and camera source are built only when none exists yet.
        checkCameraPermission();
        resumeCameraPreview();
    }

    private void checkCameraPermission()
    {
        // When the permission is granted, an existing camera source is reused, and a first start
        // uses continuous focus with no torch. When it is missing, a denial flagged as recent
        // shows the settings dialog; otherwise the permission is requested again.
        int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED)
        {
            if (cameraSource == null)
                startCamera(true, false);
        }
        else
        {
            if (permissionDeniedRecently)
            {
                showPermissionDialog();
            }
            else
            {
                requestCameraPermission();
            }
        }
    }

    private boolean wasPermissionRecentlyDenied()
    {
        // Resets the flag and recomputes it from the last request time, so that a denial less than
        // 600 ms after the request counts as recent. For example, a request at t=1000 with a
        // result at t=1400 gives 400, which is true; a result at t=2000 gives 1000, which is
        // false. A stored time of 0 never counts.
        permissionDeniedRecently = false;
        long currentTime = System.currentTimeMillis();
        if (permissionRequestTime != 0 && currentTime - permissionRequestTime < 600)
        {
            permissionDeniedRecently = true;
        }

        return permissionDeniedRecently;
    }

    private void requestCameraPermission()
    {
        // onRequestPermissionsResult checks for this same value, 2.
        final int REQUEST_CAMERA_PERMISSION = 2;

        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        // The timestamp is taken right after the request call, so the gap measured later is the
        // time until the result arrives.
        permissionRequestTime = System.currentTimeMillis();
    }

    private void showPermissionDialog()
    {
        // The dialog is built once and reused, and show is skipped while it is already visible.
        if (permissionDialog == null)
            buildPermissionDialog();

        if (!permissionDialog.isShowing())
            permissionDialog.show();
    }

    private void buildPermissionDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.x1));
        builder.setPositiveButton(R.string.x, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Opens this app's page in system settings, where the permission can be granted by
                // hand; the activity stays open and checks again on its next onResume.
                Uri packageUri = Uri.fromParts("package", getPackageName(), null);
                Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(settingsIntent);
            }
        });
        builder.setNegativeButton(R.string.w, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Declining closes the screen, and because the dialog is not cancelable this is
                // the only way to dismiss it other than going to settings.
                finish();
            }
        });
        builder.setCancelable(false);
        permissionDialog = builder.create();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Results for other request codes go to the superclass.
        if (requestCode != 2)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array, as when the request is interrupted, is handled as a denial.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            permissionRequestTime = 0;
            // After a fresh grant, focus and torch come from the launching intent's AutoFocus and
            // UseFlash extras, both false when absent, which differs from the defaults in
            // checkCameraPermission.
            boolean autoFocus = getIntent().getBooleanExtra("AutoFocus", false);
            boolean useFlash = getIntent().getBooleanExtra("UseFlash", false);
            startCamera(autoFocus, useFlash);
            return;
        }

        // A quick denial keeps the screen open with the settings dialog; a slower one closes the
        // activity.
        if (wasPermissionRecentlyDenied())
        {
            showPermissionDialog();
        }
        else
        {
            finish();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        // Both detectors run before their results are combined, so each one sees every event even
        // when the other handles it.
        boolean scaleHandled = scaleDetector.onTouchEvent(e);

        boolean tapHandled = tapDetector.onTouchEvent(e);

        if (scaleHandled || tapHandled)
            return true;

        return super.onTouchEvent(e);
    }

    // Taps are always treated as handled.
    private boolean handleTap(float rawX, float rawY)
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        // The default back handling runs first; DisplayUtils may then add its own.
        super.onBackPressed();

        if (DisplayUtils.shouldHandleBack(this))
            DisplayUtils.handleBack(this);
    }

    private class TapListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            // The superclass callback runs only when handleTap returns false.
            return handleTap(e.getRawX(), e.getRawY()) || super.onSingleTapConfirmed(e);
        }
    }

    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener
    {
        /**
         * Responds to scaling events for a gesture in progress.
         * Reported by pointer motion.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         * @return Whether or not the detector should consider this event
         * as handled. If an event was not handled, the detector
         * will continue to accumulate movement until an event is
         * handled. This can be useful if an application, for example,
         * only wants to update scaling factors if the change is
         * greater than 0.01.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            return false;
        }

        /**
         * Responds to the beginning of a scaling gesture. Reported by
         * new pointers going down.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         * @return Whether or not the detector should continue recognizing
         * this gesture. For example, if a gesture is beginning
         * with a focal point outside of a region where it makes
         * sense, onScaleBegin() may return false to ignore the
         * rest of the gesture.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            return true;
        }

        /**
         * Responds to the end of a scale gesture. Reported by existing
         * pointers going up.
         * <p/>
         * Once a scale has ended, {@link ScaleGestureDetector#getFocusX()}
         * and {@link ScaleGestureDetector#getFocusY()} will return focal point
         * of the pointers remaining on the screen.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector)
        {
            // Zoom is applied once, when the pinch ends, with the factor reported at that point; a
            // pinch made before a camera source exists does nothing.
            if (cameraSource != null)
                cameraSource.zoom(detector.getScaleFactor());
        }
    }
}
