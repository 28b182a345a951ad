/*
 * Tints the thumb of the platform switch in a preference row with the accent colour ThemeDrawables
 * gives for the hosting activity, each time the row is bound.
 */
package com.fenlerel.msdict.viewer.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Switch;

import ui.theme.drawable.ThemeDrawables;

/**
 * A switch preference whose switch takes the theme's accent colour.
 */
public class MSSwitchPreference extends android.preference.SwitchPreference {

    public MSSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        View checkable = view.findViewById(android.R.id.switch_widget);
        // Nothing is tinted when the row holds no platform Switch or the context is not an
        // Activity, since the colour is read from an Activity.
        if (checkable instanceof Switch && getContext() instanceof Activity) {
            ((Switch) checkable).setThumbTintList(ColorStateList.valueOf(ThemeDrawables.getAccentColor((Activity) getContext())));
        }
    }
}
