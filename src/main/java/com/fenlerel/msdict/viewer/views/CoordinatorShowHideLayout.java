package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

/**
 * A CoordinatorLayout whose app bar is collapsed and expanded by a hider button: checked shows
 * more of the scrolling content (the bar collapses), unchecked shows the bar again. Scrolling the
 * content moves the bar as usual, and the button follows it.
 */
public class CoordinatorShowHideLayout extends CoordinatorLayout {

    private CompoundButton hiderButton;

    public CoordinatorShowHideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHiderButton(CompoundButton button) {
        hiderButton = button;
        final AppBarLayout appBar = findAppBar();
        if (appBar == null) {
            return;
        }
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                appBar.setExpanded(!isChecked, true);
            }
        });
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout bar, int verticalOffset) {
                // Fully expanded means nothing is hidden; fully collapsed means the content shows
                // all it can.
                if (verticalOffset == 0) {
                    hiderButton.setChecked(false);
                } else if (-verticalOffset >= bar.getTotalScrollRange()) {
                    hiderButton.setChecked(true);
                }
            }
        });
    }

    private AppBarLayout findAppBar() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof AppBarLayout) {
                return (AppBarLayout) child;
            }
        }
        return null;
    }
}
