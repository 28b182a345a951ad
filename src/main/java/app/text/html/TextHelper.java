/*
 * Decodes UTF-16 code points to search for listed characters, and shows HTML in a TextView. It can
 * shrink subscript and superscript text with small tags.
 */
package app.text.html;

import android.text.Html;
import android.text.TextUtils;
import android.widget.TextView;

import app.logs.Debug2;

import java.util.Arrays;

public abstract class TextHelper {

	/**
	 * Char helpers
	 */

	public static int codePointAt(CharSequence text, int index) {
		// A unit in 0xD800–0xDFFF is combined with the next one: D83D DE00 gives ((0x3D << 10) |
		// 0x200) + 0x10000 = 0x1F600.
		int code = text.charAt(index);
		if (code < 0xd800 || code > 0xdfff)
			return code;
		Debug2.assertTrue(index < text.length() - 1);
		code = (0x03ff & code) << 10;
		int c2 = text.charAt(index + 1);
		Debug2.assertTrue(c2 >= 0xdc00 && c2 <= 0xdfff);
		code = 0x010000 + ((0x03ff & c2) | code);
		return code;
	}

	/**
	 * Returns 2 for any surrogate unit and 1 for other units; applyTypeface uses it to size a
	 * span.
	 */
	public static int codePointWidth(CharSequence text, int index) {
		char c = text.charAt(index);
		if (c >= 0xD800 && c <= 0xDFFF) {
			return 2;
		} else {
			return 1;
		}
	}


	/**
	 * Returns the index of the first code point within [sourceOffset, sourceOffset + sourceCount)
	 * that is in codePoints, or -1. When skipCombiningMarks is set, values 0x0300–0x036F never
	 * match.
	 */
	public static int indexOfAny(CharSequence source, int sourceOffset,
			int sourceCount, int[] codePoints, boolean skipCombiningMarks) {
		int end = sourceOffset + sourceCount;
		int i = sourceOffset;
		while (i < end) {
			int codePoint = codePointAt(source, i);
			// codePoints must be sorted ascending for binarySearch.
			if (Arrays.binarySearch(codePoints, codePoint) >= 0) {
				if (!skipCombiningMarks || codePoint < 0x0300
						|| codePoint > 0x036F)
					return i;
			}
			if (codePoint > 0xffff) {
				i += 2;
			} else {
				i++;
			}
		}
		return -1;
	}

	/**
	 * Helper methods
	 */

	public enum TextSize {
		Small,
		Smaller,
		Unchanged
	};

	/**
	 * A null textView is ignored; a null textSizeChange throws NullPointerException at the switch.
	 */
	public static void setHtmlText(TextView textView, String text,
			TextSize textSizeChange) {
		if (textView == null)
			return;

		switch (textSizeChange) {
		case Small:
			text = applySmallSubSup(text);
			break;
		case Smaller:
			text = applySmallerSubSup(text);
			break;
		case Unchanged:
			// No changes.
			break;
		default:
			break;
		}

		textView.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
	}

	/**
	 * Example: "H<sub>2</sub>O" becomes "H<sub><small>2</small></sub>O". Matching is
	 * case-sensitive. A kind already holding "<sub><small>" or "<sup><small>" is left alone, so
	 * repeated calls do not stack.
	 */
	public static String applySmallSubSup(String text) {
		if (!TextUtils.isEmpty(text)) {
			String html = text;
			if (text.indexOf("<sub>") >= 0 && text.indexOf("<sub><small>") < 0) {
				html = html.replace("<sub>", "<sub><small>").replace("</sub>",
						"</small></sub>");
			}
			if (text.indexOf("<sup>") >= 0 && text.indexOf("<sup><small>") < 0) {
				html = html.replace("<sup>", "<sup><small>").replace("</sup>",
						"</small></sup>");
			}
			return html;
		} else {
			return text;
		}
	}

	/**
	 * The same guard means text already wrapped by either method is not wrapped again.
	 */
	public static String applySmallerSubSup(String text) {
		if (!TextUtils.isEmpty(text)) {
			String html = text;
			if (text.indexOf("<sub>") >= 0 && text.indexOf("<sub><small>") < 0) {
				html = html.replace("<sub>", "<sub><small><small>").replace(
						"</sub>", "</small></small></sub>");
			}
			if (text.indexOf("<sup>") >= 0 && text.indexOf("<sup><small>") < 0) {
				html = html.replace("<sup>", "<sup><small><small>").replace(
						"</sup>", "</small></small></sup>");
			}
			return html;
		} else {
			return text;
		}
	}

}
