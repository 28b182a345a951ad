/*
 * Moves a selection between links and search matches in an article with the D-pad, and falls back
 * to the inherited page scrolling when up or down finds nothing to select. handleKey puts the
 * current view in the shared field, and every select method reads the document through that field,
 * so the select methods work only while handleKey is running. Center or Enter follows the link
 * exactly covered by the selection. Otherwise it opens an article titled by the selected text.
 */
package com.fenlerel.msdict.viewer.views;

import android.view.KeyEvent;

import app.ads2.TimestampHolder;
import rtf.ProfileManager;

public class ArticleKeyNavigator extends DefaultKeyHandler {
	/**
	 * Set at the start of handleKey and cleared at its end, so it is null between key events.
	 */
	ArticleView view;

	@Override
	public boolean handleKey(int keyCode, KeyEvent event, ArticleView articleView) {
		view = articleView;
		boolean res = false;
		ProfileManager profileManager = articleView.getDocView();
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			// Selection moves first. Only when no target lies above does the key scroll pages,
			// using the event's repeat count.
			res = selectAbove();
			if (!res)
				res = pageUp(event.getRepeatCount(), profileManager);
			break;

		case KeyEvent.KEYCODE_DPAD_DOWN:
			res = selectBelow();
			if (!res)
				res = pageDown(event.getRepeatCount(), profileManager);
			break;

		case KeyEvent.KEYCODE_DPAD_LEFT:
			res = selectPrevious();
			break;

		case KeyEvent.KEYCODE_DPAD_RIGHT:
			res = selectNext();
			break;

		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			// With nothing selected, res stays false and the key is reported as unhandled.
			if (profileManager.getSelectionLength() > 0) {
				ProfileManager.Match match =
						profileManager.getLinkAt(profileManager.getSelectionStart());
				// The selection must cover the link exactly. A search match or partial selection
				// is instead treated as an article title.
				if (match != null && match.start == profileManager.getSelectionStart()
						&& match.length == profileManager.getSelectionLength()
						&& match.link != null) {
					String defLinkStr =
							profileManager.getLinkText(match.start, 3);
					view.followLink(match.link, defLinkStr);
				} else {
					String articleTitle =
							profileManager.getTextRange(
									profileManager.getSelectionStart(),
											profileManager.getSelectionLength(), false);
					TimestampHolder articleDate = new TimestampHolder();
					String articleURL =
							profileManager
									.getLocation(profileManager.getSelectionStart(), articleDate)
									.toUrl(3);
					view.openArticle(articleTitle, articleURL);
				}
				res = true;
			}
		default:
			break;
		}
		// Cleared so the view is not held between key events.
		view = null;
		return res;
	}

	// Selects the link or match found at the given position
	boolean selectMatch(int index) {
		ProfileManager profileManager = view.getDocView();
		ProfileManager.Match match = profileManager.getLinkAt(index);
		if (match == null) {
			match = profileManager.getMatchAt(index);
			if (match == null)
				return false;
		}
		profileManager.setCaret(match.start, false);
		// This makes the selection start and length equal the match, which is what the exact-span
		// check in handleKey expects.
		profileManager.setCaret(match.start + match.length, true);
		return true;
	}

	boolean selectFirst() {
		ProfileManager profileManager = view.getDocView();
		// nextWord runs before the first check, so a target starting exactly at the visible start
		// is skipped. The result is false if the scan reaches the end with no link or match.
		profileManager.setCaret(profileManager.getVisibleStart(), false);
		boolean res = false;
		do {
			res = profileManager.nextWord(1, false);
			if (!res)
				break;
			res = selectMatch(profileManager.getCaretPosition());
		} while (!res);

		return res;
	}

	boolean selectLast() {
		ProfileManager profileManager = view.getDocView();
		// Mirrors selectFirst, scanning backwards from the visible end.
		profileManager.setCaret(profileManager.getVisibleEnd(), false);
		boolean res = false;
		do {
			res = profileManager.previousWord(1, false);
			if (!res)
				break;
			res = selectMatch(profileManager.getCaretPosition());
		} while (!res);

		return res;
	}

	boolean selectPrevious() {
		ProfileManager profileManager = view.getDocView();
		boolean res = false;
		final int currentSelectionStart = profileManager.getSelectionStart();
		// With no selection, left jumps to the last visible target.
		if (profileManager.getSelectionLength() == 0)
			return selectLast();
		profileManager.setCaret(profileManager.getSelectionStart(), false);
		do {
			res = profileManager.previousWord(1, false);
			if (!res)
				break;
			res = selectMatch(profileManager.getCaretPosition());
		} while (!res);
		// The scan moved the caret and so cleared the selection. Reselecting the old start
		// restores it when nothing earlier is found.
		if (!res) {
			selectMatch(currentSelectionStart);
		}
		return res;
	}

	boolean selectBelow() {
		ProfileManager profileManager = view.getDocView();
		boolean res = false;
		if (profileManager.getSelectionLength() == 0)
			return selectFirst();
		final int currentSelectionStart = profileManager.getSelectionStart();
		profileManager.setCaret(profileManager.getSelectionStart(), false);
		// Moves down one line from the selection start, then scans forward word by word. A hit
		// with the same start as before is skipped, as can happen when the line below still lies
		// inside the same target.
		res = profileManager.nextLine(1, false);
		if (res) {
			do {
				res = selectMatch(profileManager.getCaretPosition());
				if (res && profileManager.getSelectionStart() != currentSelectionStart)
					break;
				res = profileManager.nextWord(1, false);
			} while (res);
		}

		if (!res) {
			selectMatch(currentSelectionStart);
		}
		return res;
	}

	boolean selectAbove() {
		ProfileManager profileManager = view.getDocView();
		boolean res = false;
		if (profileManager.getSelectionLength() == 0)
			return selectLast();
		final int currentSelectionStart = profileManager.getSelectionStart();
		profileManager.setCaret(profileManager.getSelectionStart(), false);
		// Same as selectBelow, but one line up and then scanning backwards.
		res = profileManager.previousLine(1, false);
		if (res) {
			do {
				res = selectMatch(profileManager.getCaretPosition());
				if (res && profileManager.getSelectionStart() != currentSelectionStart)
					break;
				res = profileManager.previousWord(1, false);
			} while (res);
		}

		if (!res) {
			selectMatch(currentSelectionStart);
		}
		return res;
	}

	boolean selectNext() {
		ProfileManager profileManager = view.getDocView();
		boolean res = false;
		final int currentSelectionStart = profileManager.getSelectionStart();
		if (profileManager.getSelectionLength() == 0)
			return selectFirst();
		// Starts from the selection end so the current target is not found again.
		profileManager.setCaret(profileManager.getSelectionStart()
				+ profileManager.getSelectionLength(), false);
		do {
			res = profileManager.nextWord(1, false);
			if (!res)
				break;
			res = selectMatch(profileManager.getCaretPosition());
		} while (!res);

		if (!res) {
			selectMatch(currentSelectionStart);
		}
		return res;
	}
}
