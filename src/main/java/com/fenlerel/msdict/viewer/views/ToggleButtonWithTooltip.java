/*
 * A toggle button whose label is also kept as tooltip text and content description. When its
 * measured width exceeds the minimum width, the label can be broken onto two lines at a whitespace
 * near the middle. A foreground drawable covers the whole button; once text is set, it is instead
 * painted as four edge strips plus the top or bottom half, under a divider line. While focused, Up
 * and Down move that highlight between the halves. On/off labels are suppressed so the shown text
 * is only what setText sets.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.TransformationMethod;
import android.text.style.CharacterStyle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenlerel.msdict.viewer.R;

import java.lang.reflect.Array;
import java.util.Locale;

public class ToggleButtonWithTooltip extends ToggleButton {

	private float density;

	/**
	 * Top, bottom, right and left border strips, in that order, rebuilt in onLayout relative to
	 * the view origin.
	 */
	private Rect[] edgeRects;

	private Paint linePaint;

	protected Drawable foreground;

	/**
	 * The two halves meet at splitY. Only the selected half is painted with the foreground.
	 */
	private Rect bottomRect;

	/**
	 * Read from android:minWidth. A measured width above it triggers the two-line split.
	 */
	private int minimumWidth;

	private Rect topRect;

	private int splitY;

	/**
	 * Divider x start. The line ends at x = lineLength, which equals width minus this inset.
	 */
	private int leftInset;

	private int lineLength;

	private ColorStateList textColors;

	protected Context context;

	protected int foregroundResId = -1;

	private boolean splitEnabled = false;

	/**
	 * The split is tried once per external text change; setText resets this flag.
	 */
	private boolean splitDone = false;

	/**
	 * Marks the setText made by onMeasure, so it neither overwrites tooltipText nor resets
	 * splitDone.
	 */
	private boolean internalTextUpdate = false;

	protected CharSequence tooltipText;

	private int alpha = 255;

	/**
	 * Indicates whether the widget handles the alpha property.
	 */
	boolean alphaEnabled = false;

	private boolean topSelected = true;

	/**
	 * Becomes true with the first non-empty text and is not reset in the code shown.
	 */
	private boolean hasTooltip = false;

	/**
	 * Reused by onDraw to avoid allocating rectangles on every frame.
	 */
	private Rect drawingRect = new Rect();

	private Rect scratchRect = new Rect();

	/**
	 * Builder that hides text watchers from span queries while hiding is
	 * enabled.
	 */
	public class HidingSpannableBuilder extends SpannableStringBuilder {

		/**
		 * While true, getSpans reports no TextWatcher spans during the appends in onMeasure. It is
		 * set false just before the builder is passed to setText.
		 */
		private boolean hidingEnabled = true;

		public void setHidingEnabled(boolean hidingEnabled) {
			this.hidingEnabled = hidingEnabled;
		}

		@Override
		public Object[] getSpans(int start, int end, Class type) {
			// Array.newInstance builds an empty array of the requested component type, so callers'
			// casts still hold.
			if (hidingEnabled && TextWatcher.class.isAssignableFrom(type))
				return (Object[]) Array.newInstance(type, 0);
			return super.getSpans(start, end, type);
		}

	}

	public static class AllCapsTransformation implements TransformationMethod {
		private final Locale mLocale;

		public AllCapsTransformation(Context context) {
			// The locale is captured once at construction and used for every uppercase conversion.
			mLocale = context.getResources().getConfiguration().locale;
		}

		@Override
		public CharSequence getTransformation(CharSequence source, View view) {
			if (source instanceof Spannable) {
				Spannable spannable = (Spannable) source;
				int length = spannable.length();
				// Styles are recorded per character, then reapplied one character each at the same
				// indices of the uppercased copy.
				CharacterStyle[][] styles = new CharacterStyle[length][];
				for (int i = 0; i < spannable.length(); i++) {
					styles[i] =
							spannable.getSpans(i, i + 1, CharacterStyle.class);
				}
				SpannableStringBuilder stringBuilder =
						new SpannableStringBuilder(source.toString()
								.toUpperCase(mLocale));
				for (int i = 0; i < length; i++) {
					for (CharacterStyle characterStyle : styles[i]) {
						if (characterStyle != null)
							stringBuilder.setSpan(characterStyle, i, i + 1,
									Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					}
				}
				return stringBuilder;
			} else if (source != null)
				return source.toString().toUpperCase(mLocale);
			// A null source yields null.
			return null;
		}

		@Override
		public void onFocusChanged(View view, CharSequence sourceText,
				boolean focused, int direction, Rect previouslyFocusedRect) {
		}
	}

	public ToggleButtonWithTooltip(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ToggleButtonWithTooltip(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void applyTextAlpha() {
		if (textColors != null && alphaEnabled)
			super.setTextColor(textColors.withAlpha(alpha));
	}

	private void init(Context context, AttributeSet attrs) {
		this.context = context;

		DisplayMetrics display = new DisplayMetrics();
		WindowManager windowManager =
				(WindowManager) context
						.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(display);

		TypedArray arr;

		arr =
				context.obtainStyledAttributes(attrs,
						R.styleable.ToggleButtonWithTooltip);
		foregroundResId =
				arr.getResourceId(
						R.styleable.ToggleButtonWithTooltip_splitColor, -1);
		// Splitting is enabled regardless of the attributes read.
		splitEnabled = true;
		Drawable splitDrawable =
				arr.getDrawable(R.styleable.ToggleButtonWithTooltip_foreground);
		arr.recycle();
		// The foreground is set only when the attribute supplies a drawable; otherwise nothing is
		// drawn over the button.
		if (null != splitDrawable)
			setForeground(splitDrawable);

		arr = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.minWidth });
		minimumWidth = arr.getDimensionPixelSize(0, 0);
		arr.recycle();

		arr = context.obtainStyledAttributes(attrs, R.styleable.AllCapsText);
		boolean allCaps = arr.getBoolean(R.styleable.AllCapsText_textAllCaps, false);
		arr.recycle();
		if (allCaps)
			setTransformationMethod(new AllCapsTransformation(getContext()));

		density = display.density;

		alphaEnabled = true;

		topRect = new Rect();
		bottomRect = new Rect();

		linePaint = new Paint();
		linePaint.setDither(true);
		linePaint.setStrokeWidth(1);
		linePaint.setColor(getResources().getColor(R.color.split_line));

		edgeRects = new Rect[4];
		for (int i = 0; i < edgeRects.length; i++) {
			edgeRects[i] = new Rect();
		}

		// The divider's left inset comes from a dimension resource, in pixels.
		leftInset = getResources().getDimensionPixelSize(R.dimen.split_line_inset);
	}

	@Override
	protected void drawableStateChanged() {
		if (foreground != null) {
			foreground.setState(getDrawableState());
		}
		super.drawableStateChanged();
		invalidate();
	}

	@Override
	public int getMinWidth() {
		return minimumWidth;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		getDrawingRect(drawingRect);

		if (foreground != null) {
			// getDrawingRect includes scroll offsets, so each stored rectangle is shifted by its
			// origin before drawing.
			if (hasTooltip) {
				canvas.drawLine(drawingRect.left + leftInset, drawingRect.top
						+ splitY, drawingRect.left + lineLength, drawingRect.top
						+ splitY, linePaint);

				scratchRect.set(edgeRects[0]);
				scratchRect.offset(drawingRect.left, drawingRect.top);
				foreground.setBounds(scratchRect);
				foreground.draw(canvas);
				scratchRect.set(edgeRects[1]);
				scratchRect.offset(drawingRect.left, drawingRect.top);
				foreground.setBounds(scratchRect);
				foreground.draw(canvas);
				scratchRect.set(edgeRects[2]);
				scratchRect.offset(drawingRect.left, drawingRect.top);
				foreground.setBounds(scratchRect);
				foreground.draw(canvas);
				scratchRect.set(edgeRects[3]);
				scratchRect.offset(drawingRect.left, drawingRect.top);
				foreground.setBounds(scratchRect);
				foreground.draw(canvas);

				scratchRect.set(topSelected ? topRect : bottomRect);
				scratchRect.offset(drawingRect.left, drawingRect.top);
				foreground.setBounds(scratchRect);
				foreground.draw(canvas);
			} else {
				foreground.setBounds(drawingRect);
				foreground.draw(canvas);
			}
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Only when focused and showing text does the button take up and down for itself.
		if (!isFocused() || !hasTooltip)
			return super.onKeyDown(keyCode, event);
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			// A second press in the same direction falls through to super, so focus can leave the
			// button.
			if (!topSelected) {
				topSelected = true;
				invalidate();
				return true;
			} else
				return super.onKeyDown(keyCode, event);
		case KeyEvent.KEYCODE_DPAD_DOWN:
			if (topSelected) {
				topSelected = false;
				invalidate();
				return true;
			} else
				return super.onKeyDown(keyCode, event);

		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		float height = bottom - top;
		float width = right - left;
		lineLength = (int) (width - leftInset);
		// For example, height 100 gives splitY 54: top 0–54, bottom 54–100.
		splitY = (int) (height * 0.54f);
		topRect.set(0, 0, (int) width, splitY);
		bottomRect.set(0, splitY, (int) width, (int) height);

		edgeRects[0].set(0, 0, getWidth(), 1);
		edgeRects[1].set(0, (int) height - 1, (int) width, (int) height);
		// With width 200 and right padding 10, the right strip spans x 191–200. The left strip
		// likewise ends one pixel inside the left padding.
		edgeRects[2].set((int) width - getPaddingRight() + 1, 0, (int) width,
				(int) height);
		edgeRects[3].set(0, 0, getPaddingLeft() - 1, (int) height);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (getMinWidth() > 0) {
			if (getMeasuredWidth() > getMinWidth() && !splitDone
					&& splitEnabled) {
				// Set before the empty-text returns, so empty text is not retried on later passes
				// and skips remeasuring.
				splitDone = true;
				CharSequence text = getText();
				if (text == null)
					return;
				int length = text.length();
				if (length == 0)
					return;
				// Search outwards from the middle for a whitespace to break the text into two lines
				int forward = (length / 2) + 0, backward = (length - 1) / 2;
				HidingSpannableBuilder ssb = new HidingSpannableBuilder();
				// Checks alternate around the middle. For 10 characters, indexes 5 and 4, then 6
				// and 3, and stop once forward reaches 7. The whitespace found is replaced by the line
				// separator.
				while (backward > 0 && forward < length - 3) {
					if (Character.isWhitespace(text.charAt(forward))) {
						ssb.append(text.subSequence(0, forward));
						// The break uses the platform's line separator property.
						ssb.append(System.getProperty("line.separator"));
						ssb.append(text.subSequence(forward + 1, length));
						ssb.setHidingEnabled(false);
						internalTextUpdate = true;
						super.setText(ssb);
						break;
					}
					if (Character.isWhitespace(text.charAt(backward))) {
						ssb.append(text.subSequence(0, backward));
						ssb.append(System.getProperty("line.separator"));
						ssb.append(text.subSequence(backward + 1, length));
						ssb.setHidingEnabled(false);
						internalTextUpdate = true;
						super.setText(ssb);
						break;
					}
					forward++;
					backward--;
				}

				// Remeasures because the text may now span two lines.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// Only a Bundle from onSaveInstanceState is unpacked; any other state goes straight to
		// super. Exceptions during unpacking are ignored.
		if (state instanceof Bundle) {
			try {
				Bundle b = (Bundle) state;
				super.onRestoreInstanceState(b.getParcelable("instanceState"));
				// Restores the field only; the content description is not set here.
				tooltipText = b.getCharSequence("toottipText");
			} catch (Exception e) {
			}
		} else
			super.onRestoreInstanceState(state);
	}

	@Override
	public Parcelable onSaveInstanceState() {
		try {
			Bundle b = new Bundle();
			b.putParcelable("instanceState",
					super.onSaveInstanceState());
			b.putCharSequence("toottipText", tooltipText);
			return b;
		} catch (Exception e) {
			// Any exception while building the bundle makes the saved state null.
			return null;
		}
	}

	public void setTopSelected(boolean topSelected) {
		// Stores the flag without invalidating; the next draw uses it.
		this.topSelected = topSelected;
	}

	@Override
	public void setForeground(Drawable foreground) {
		this.foreground = foreground;
		postInvalidate();
	}

	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		if (text != null && text.length() != 0)
			hasTooltip = true;
		// Text set from outside becomes the tooltip and content description and re-arms the split.
		// The split text from onMeasure does neither.
		if (!internalTextUpdate) {
			setTooltipText(text);
			splitDone = false;
		}
		super.setText(text, type);
		// Clearing the on/off labels keeps the toggle state from replacing the label.
		super.setTextOff(null);
		super.setTextOn(null);
		internalTextUpdate = false;
	}

	@Override
	public void setTextColor(int color) {
		super.setTextColor(color);
		// Caches the colors so the alpha can be applied to them. applyTextAlpha calls
		// super.setTextColor, so this override is not re-entered.
		textColors = getTextColors();
		applyTextAlpha();
	}

	@Override
	public void setTextColor(ColorStateList colors) {
		super.setTextColor(colors);
		textColors = getTextColors();
		applyTextAlpha();
	}

	/**
	 * Ignored so on/off labels never replace the text set through setText.
	 */
	@Override
	public void setTextOff(CharSequence textOff) {
	}

	@Override
	public void setTextOn(CharSequence textOn) {
	}

	@Override
	public void setTooltipText(CharSequence tooltipText) {
		this.tooltipText = tooltipText;
		super.setContentDescription(tooltipText);
	}

	@Override
	public String toString() {
		return hashCode() + ": " + getText() + " (" + tooltipText + ")";
	}

}
