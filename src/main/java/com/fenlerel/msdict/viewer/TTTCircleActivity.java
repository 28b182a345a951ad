/*
 * Shows a small animated circle window in the top-left corner. A tap on the circle looks up the
 * "ttt-text" extra and opens the translator. A delayed task closes the window after 5 seconds if
 * nothing else has closed it first.
 */
package com.fenlerel.msdict.viewer;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.lookup.WordLookup;

public class TTTCircleActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView circleView;
    private String text;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        // Position the window in the upper left corner
        final View decorView = window.getDecorView();
        final WindowManager.LayoutParams layoutParams =
                (WindowManager.LayoutParams) decorView.getLayoutParams();

        // Pins the window 10 pixels from the left at the top.
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = 10;
        layoutParams.y = 0;
        // The flags are replaced outright, clearing any others set on the window.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        getWindowManager().updateViewLayout(decorView, layoutParams);
    }

    /**
     * View.OnClickListener
     */
    @Override
    public void onClick(View v) {
        if (v == circleView) {
            // A missing or empty text ignores the tap, and the window stays until the timer closes
            // it.
            if (TextUtils.isEmpty(text))
                return;

            // The word is looked up before the translator opens, and then the circle closes.
            WordLookup.getInstance(this).lookupWord(this, text);
            MSDictApp.getDataComponent(this).openTranslator(this);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.u0);
        circleView = (ImageView) findViewById(R.id.Q0);
        // A layout without the circle simply leaves taps unhandled.
        if (circleView != null) {
            circleView.setOnClickListener(this);
        }

        if (getIntent().hasExtra("ttt-text")) {
            text = getIntent().getStringExtra("ttt-text");
        }

        RelativeLayout rl = (RelativeLayout) findViewById(R.id.E2);
        // The layout's background must be an AnimationDrawable, or this cast throws.
        AnimationDrawable frameAnimation = (AnimationDrawable) rl.getBackground();
        frameAnimation.start();
        setTitle(" ");

        // Make sure the activity always gets closed
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips finishing if a tap already closed the activity; any exception from finish
                // is ignored.
                if (!isFinishing()) {
                    try
                    {
                        finish();
                    }
                    catch (Exception ignore)
                    {
                    }
                }
            }
        }, 5000);
    }
}
