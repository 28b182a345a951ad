/*
 * Turns text with simple bold, italic, subscript and superscript tags into an Android Spannable
 * that styles the tag-free text. toSpannable builds the displayed string once with removeTags. It
 * then walks a second copy of the source with findNextTag, which cuts away the plain text before
 * each tag; the length cut gives the next segment's offsets, and nesting counters decide its
 * styles. applyTypeface can then add a typeface span over each listed character.
 */
package app.text.html;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;

import com.fenlerel.msdict.viewer.text.MSDictFontStyle;

public abstract class HtmlSpanner {

	/**
	 * Matching ignores case and allows no attributes or spaces inside a tag.
	 */
	enum TagType {
		TAG_NOT_FOUND,

		TAG_BOLD_OPEN,
		TAG_BOLD_CLOSE,
		TAG_ITALIC_OPEN,
		TAG_ITALIC_CLOSE,
		TAG_SUBSCRIPT_OPEN,
		TAG_SUBSCRIPT_CLOSE,
		TAG_SUPERSCRIPT_OPEN,
		TAG_SUPERSCRIPT_CLOSE
	}

	/**
	 * Deletes everything before the first '<' that starts a recognized tag, so the tag sits at
	 * index 0, and returns its type; a '<' that starts no tag is skipped. With no match, the
	 * buffer is left unchanged and TAG_NOT_FOUND is returned.
	 */
	static TagType findNextTag(StringBuffer text) {
		int startIndex = text.indexOf("<");
		TagType tag = TagType.TAG_NOT_FOUND;
		while (startIndex != -1) {
			// The length guards keep substring inside the buffer, so a tag running past the end
			// does not match.
			if (text.length() >= startIndex + 3) {
				if (text.substring(startIndex, startIndex + 3).equalsIgnoreCase(
						"<b>"))
					tag = TagType.TAG_BOLD_OPEN;
				else if (text.substring(startIndex, startIndex + 3)
						.equalsIgnoreCase("<i>"))
					tag = TagType.TAG_ITALIC_OPEN;
			}
			if (text.length() >= startIndex + 5) {
				if (text.substring(startIndex, startIndex + 5).equalsIgnoreCase(
						"<sub>"))
					tag = TagType.TAG_SUBSCRIPT_OPEN;
				else if (text.substring(startIndex, startIndex + 5)
						.equalsIgnoreCase("<sup>"))
					tag = TagType.TAG_SUPERSCRIPT_OPEN;
			}
			if (text.length() >= startIndex + 4) {
				if (text.substring(startIndex, startIndex + 4).equalsIgnoreCase(
						"</b>"))
					tag = TagType.TAG_BOLD_CLOSE;
				else if (text.substring(startIndex, startIndex + 4)
						.equalsIgnoreCase("</i>"))
					tag = TagType.TAG_ITALIC_CLOSE;
			}
			if (text.length() >= startIndex + 6) {
				if (text.substring(startIndex, startIndex + 6).equalsIgnoreCase(
						"</sub>"))
					tag = TagType.TAG_SUBSCRIPT_CLOSE;
				else if (text.substring(startIndex, startIndex + 6)
						.equalsIgnoreCase("</sup>"))
					tag = TagType.TAG_SUPERSCRIPT_CLOSE;
			}

			if (tag != TagType.TAG_NOT_FOUND) {
				text.delete(0, startIndex);
				return tag;
			} else
				startIndex = text.indexOf("<", startIndex + 1);
		}

		return tag;
	}

	/**
	 * Only a source containing "</" is parsed; otherwise the text, open tags included, is used as
	 * it stands.
	 */
	public static Spannable toSpannable(String source,
			Typeface typeface) {
		Spannable spannable = null;
		StringBuffer text = new StringBuffer(source);
		if (shouldNormalize(text))
			source = text.toString();
		if (source.contains("</")) {
			// Span offsets are counted in cleaned, so removeTags and findNextTag must recognize
			// exactly the same tags.
			String cleaned = removeTags(source);
			spannable = new SpannableString(cleaned);
			int startIndex = 0;
			int endIndex = 0;
			// Holds the buffer length before each findNextTag call; the amount that call shrinks
			// it equals the plain characters in front of the tag.
			int textLen = text.length();
			TagType tag = findNextTag(text);
			// An unmatched close tag can push a depth below zero; the > 0 checks then keep that
			// style off until enough open tags restore it.
			int bold = 0;
			int italic = 0;
			int sub = 0;
			int superScript = 0;

			while (tag != TagType.TAG_NOT_FOUND) {
				// Example "a<b>bc</b>d": the first call cuts "a", giving segment 0..1 with no
				// style; after "<b>" is deleted the next call cuts "bc", giving 1..3 with bold =
				// 1, so "bc" of "abcd" turns bold. Text after the last tag gets no span.
				startIndex = 0 + endIndex;
				endIndex += textLen - text.length();

				if (endIndex > startIndex) {
					if (bold > 0)
						spannable.setSpan(new StyleSpan(Typeface.BOLD),
								startIndex, endIndex, 0);
					if (italic > 0)
						spannable.setSpan(new StyleSpan(Typeface.ITALIC),
								startIndex, endIndex, 0);
					// One span per open level, so nested subscript or superscript tags stack the
					// shift; bold and italic get one span at any depth.
					for (int i = 0; i < sub; i++) {
						spannable.setSpan(new SubscriptSpan(), startIndex,
								endIndex, 0);
					}
					for (int i = 0; i < superScript; i++) {
						spannable.setSpan(new SuperscriptSpan(), startIndex,
								endIndex, 0);
					}
				}
				// Deleting the tag before re-measuring keeps its characters out of the next
				// segment's length.
				switch (tag) {
				case TAG_BOLD_OPEN:
					bold++;
					text.delete(0, 3);
					break;
				case TAG_ITALIC_OPEN:
					italic++;
					text.delete(0, 3);
					break;
				case TAG_SUBSCRIPT_OPEN:
					sub++;
					text.delete(0, 5);
					break;
				case TAG_SUPERSCRIPT_OPEN:
					superScript++;
					text.delete(0, 5);
					break;
				case TAG_BOLD_CLOSE:
					bold--;
					text.delete(0, 4);
					break;
				case TAG_ITALIC_CLOSE:
					italic--;
					text.delete(0, 4);
					break;
				case TAG_SUBSCRIPT_CLOSE:
					sub--;
					text.delete(0, 6);
					break;
				case TAG_SUPERSCRIPT_CLOSE:
					superScript--;
					text.delete(0, 6);
					break;
				default:
					break;
				}
				textLen = text.length();
				tag = findNextTag(text);
			}
		} else {
			spannable = new SpannableString(source);
		}
		// Both branches above build a SpannableString, so the cast holds.
		if (typeface != null) {
			return applyTypeface((SpannableString) spannable,
					typeface);
		} else
		return spannable;
	}

	static boolean shouldNormalize(StringBuffer text) {
		return false;
	}

	/**
	 * Must stay in ascending order, since indexOfAny looks values up with Arrays.binarySearch.
	 */
	public static final int fontCodePoints[] = { 0x007c, 0x0180, 0x0183, 0x0186,
			0x018d, 0x018e, 0x019b, 0x01bf, 0x01c1, 0x01e3, 0x01e7, 0x01eb, 0x01f5,
			0x01f7, 0x021d, 0x0225, 0x0233, 0x0250, 0x0251, 0x0252, 0x0253, 0x0254,
			0x0259, 0x025b, 0x0261, 0x0263, 0x0268, 0x026a, 0x026b, 0x0272, 0x0283,
			0x028a, 0x028c, 0x028e, 0x0292, 0x0294, 0x02bb, 0x02be, 0x02bf, 0x02c7,
			0x02c8, 0x02cc, 0x02d7, 0x0300, 0x0301, 0x0302, 0x0303, 0x0304, 0x0305,
			0x0306, 0x0307, 0x0308, 0x0309, 0x030a, 0x030b, 0x030c, 0x030d, 0x030e,
			0x030f, 0x0310, 0x0311, 0x0312, 0x0313, 0x0314, 0x0323, 0x0327, 0x0328,
			0x0329, 0x032c, 0x032d, 0x032e, 0x032f, 0x0330, 0x0331, 0x0332, 0x0335,
			0x0337, 0x0338, 0x0358, 0x035d, 0x035e, 0x03dc, 0x03dd, 0x03de, 0x0463,
			0x04a9, 0x05b0, 0x05c2, 0x05d0, 0x05d1, 0x05d2, 0x05d3, 0x05d4, 0x05d5,
			0x05d6, 0x05d7, 0x05d8, 0x05d9, 0x05da, 0x05db, 0x05dc, 0x05dd, 0x05de,
			0x05df, 0x05e0, 0x05e1, 0x05e2, 0x05e3, 0x05e4, 0x05e5, 0x05e6, 0x05e7,
			0x05e8, 0x05e9, 0x05ea, 0x16ab, 0x16b9, 0x1e0f, 0x1e17, 0x1e25, 0x1e2b,
			0x1e33, 0x1e37, 0x1e47, 0x1e63, 0x1e6d, 0x1e6f, 0x1ffe, 0x2010, 0x2023,
			0x2038, 0x2041, 0x2042, 0x204b, 0x2070, 0x2075, 0x2076, 0x207b, 0x2085,
			0x2086, 0x2087, 0x2088, 0x2089, 0x20a0, 0x210f, 0x211e, 0x2135, 0x2183,
			0x2200, 0x2219, 0x2243, 0x22a2, 0x22a8, 0x22a9, 0x22c2, 0x22c3, 0x22c4,
			0x22ce, 0x22ee, 0x23d1, 0x23d2, 0x23d3, 0x23d4, 0x23d5, 0x24c8, 0x25aa,
			0x25b8, 0x25ba, 0x25bb, 0x25e0, 0x25e1, 0x2609, 0x2612, 0x261b, 0x2648,
			0x2649, 0x264a, 0x264b, 0x264c, 0x264d, 0x264e, 0x264f, 0x2650, 0x2651,
			0x2652, 0x2653, 0x2666, 0x266e, 0x2713, 0x2720, 0x2729, 0x2752, 0x27aa,
			0x27b2, 0x2c1f, 0x2c20, 0x2c21, 0x1d10b, 0x1d110, 0x1d111, 0x1d11e,
			0x1d121, 0x1d122, 0x1d12a, 0x1d12b, 0x1d135, 0x1d192, 0x1d1a3, 0x1d1a4, };

	/**
	 * Each listed code point gets its own span built from typeface, and the search resumes just
	 * past it until nothing matches. A surrogate pair gets a two-char span. Example "x|y": the
	 * match at 1 gets span 1..2, and the search over "y" returns -1.
	 */
	static Spannable applyTypeface(SpannableString text, Typeface typeface) {
		if (typeface == null)
			return text;

		int offset = 0;
		int codePointIndex = -1;
		int textLength = text.length();
		do {
			codePointIndex = TextHelper.indexOfAny(text, offset, textLength - offset,
					fontCodePoints, true);
			if (codePointIndex != -1) {
				int codePointCharCount = TextHelper.codePointWidth(text, codePointIndex);
				MSDictFontStyle span = new MSDictFontStyle(typeface);
				text.setSpan(span, codePointIndex,
						codePointIndex + codePointCharCount, 0);
				offset = codePointIndex + codePointCharCount;
			}
		} while (offset < text.length() && codePointIndex >= 0);

		return text;
	}

	/**
	 * Null gives an empty string. Text without "</" comes back unchanged even if it has open tags,
	 * which matches toSpannable's branch. Any '<' that starts no tag is kept.
	 */
	public static String removeTags(String text) {
		if (text != null && text.contains("</")) {
			StringBuilder sb = new StringBuilder(text);
			int startIndex = sb.indexOf("<");
			while (startIndex != -1) {
				int tagWidth = -1;
				if (sb.length() >= startIndex + 3
						&& (sb.substring(startIndex, startIndex + 3)
								.equalsIgnoreCase("<b>") || sb.substring(
								startIndex, startIndex + 3).equalsIgnoreCase("<i>")))
					tagWidth = 3;
				else if (sb.length() >= startIndex + 4
						&& (sb.substring(startIndex, startIndex + 4)
								.equalsIgnoreCase("</b>") || sb.substring(
								startIndex, startIndex + 4).equalsIgnoreCase("</i>")))
					tagWidth = 4;
				else if (sb.length() >= startIndex + 5
						&& (sb.substring(startIndex, startIndex + 5)
								.equalsIgnoreCase("<sub>") || sb.substring(
								startIndex, startIndex + 5).equalsIgnoreCase("<sup>")))
					tagWidth = 5;
				else if (sb.length() >= startIndex + 6
						&& (sb.substring(startIndex, startIndex + 6)
								.equalsIgnoreCase("</sub>") || sb.substring(
								startIndex, startIndex + 6).equalsIgnoreCase("</sup>")))
					tagWidth = 6;

				// After a deletion the index stays, so a tag right behind the removed one is
				// caught; otherwise it moves past this '<' so it is not found again.
				if (tagWidth != -1)
					sb.delete(startIndex, startIndex + tagWidth);
				else
					startIndex++;
				startIndex = sb.indexOf("<", startIndex);
			}
			return sb.toString();
		} else
			return text != null ? text : new String("");
	}

}
