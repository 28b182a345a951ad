package com.fenlerel.msdict.viewer.text;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws and measures the text it covers in the given typeface (for characters the default font
 * lacks).
 */
public class MSDictFontStyle extends MetricAffectingSpan {

	private final Typeface typeface;

	public MSDictFontStyle(Typeface typeface) {
		this.typeface = typeface;
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		paint.setTypeface(typeface);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		paint.setTypeface(typeface);
	}
}
