/*
 * Shows a small circle window pinned near the top left of the screen for a piece of text passed in
 * the "ttt-text" extra. Tapping the circle when the text is non-empty restores the cache, sends
 * the text to the dictionary search and closes the window. Without a tap, the window closes itself
 * five seconds after creation.
 */
package com.fenlerel.libs.msdict.ttt;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenlerel.libs.msdict.R;

import app.cache.CacheManager;
import app.dictionary.DictionaryLauncher;

@SuppressWarnings({"WeakerAccess"})
public class TTTCircleActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView button;
    private String text;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // place the window at the top left and watch touches outside of it
        Window window = getWindow();
        View view = window.getDecorView();
        WindowManager.LayoutParams para = (WindowManager.LayoutParams)view.getLayoutParams();
        para.gravity = Gravity.TOP | Gravity.LEFT;
        para.x = 10;
        para.y = 0;
        // Assigning rather than or-ing replaces every flag already on the window with the
        // outside-touch one alone; with TOP|LEFT gravity, x and y are offsets from the top left
        // corner.
        para.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        WindowManager windowManager = getWindowManager();
        windowManager.updateViewLayout(view, para);
    }

    @Override
    public void onClick(View v) {
        if (v == button) {
            // With a null or empty text the tap is ignored, and the window stays until the
            // five-second timer closes it.
            if (!TextUtils.isEmpty(text)) {
                CacheManager
                        .getInstance(this)
                        .restore(this, new CacheManager.Callback() {
                            @Override
                            public void onComplete() {
                                DictionaryLauncher.sendSearchText(TTTCircleActivity.this, text);
                            }
                        });
                // finish runs straight after the restore request, without waiting for onComplete,
                // so the search is sent from the callback after the window has begun closing.
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ttt_circle);
        button = (ImageView) findViewById(R.id.ttt_circle_image);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // Without the extra, text stays null and taps do nothing.
        if (getIntent().hasExtra("ttt-text")) {
            text = getIntent().getStringExtra("ttt-text");
        }
        setTitle(" ");
        // auto-destroy in 5 seconds
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the call when a tap has already closed the window.
                if (!isFinishing()) {
                    try {
                        finish();
                    } catch (Exception e) {
                        // don't care
                    }
                }
            }
        }, /* 5sec */   5000);
    }
}
