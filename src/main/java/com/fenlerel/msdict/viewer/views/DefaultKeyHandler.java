/*
 * Default D-pad mapping for an article view. Up and down scroll by pages, left and right scroll
 * sideways, and Center or Enter follows a link at the selection start. Subclasses reuse the
 * protected scroll helpers.
 */
package com.fenlerel.msdict.viewer.views;

import android.view.KeyEvent;

import rtf.ProfileManager;

public class DefaultKeyHandler implements KeyHandler {
	
	/**
	 * Sideways units per key press, scaled by the repeat count. For example, repeat 2 gives
	 * (2+1)*20 = 60.
	 */
	protected final int scrollStep = 20;

	@Override
	public boolean handleKey(int keyCode, KeyEvent event, ArticleView view) {
		ProfileManager articleView = view.getDocView();
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			return pageUp(event.getRepeatCount(), articleView);

		case KeyEvent.KEYCODE_DPAD_DOWN:
			return pageDown(event.getRepeatCount(), articleView);

		case KeyEvent.KEYCODE_DPAD_LEFT:
			return scrollLeft(event.getRepeatCount(), articleView);

		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return scrollRight(event.getRepeatCount(), articleView);

		case KeyEvent.KEYCODE_DPAD_CENTER:
			if (articleView.getSelectionLength() > 0) {
				ProfileManager.Match match =
						articleView.getLinkAt(articleView.getSelectionStart());
				// Any link found at the selection start is followed, with no exact-span check. The
				// key is reported as handled even when nothing is selected.
				if (match != null && match.link != null) {
					String defLinkStr =
							articleView.getLinkText(match.start, 3);
					view.followLink(match.link, defLinkStr);
				}
			}
			return true;

		case KeyEvent.KEYCODE_ENTER:
			if (articleView.getSelectionLength() > 0) {

				ProfileManager.Match match =
						articleView.getLinkAt(articleView.getSelectionStart());
				if (match != null && match.link != null) {
					String defLinkStr =
							articleView.getLinkText(match.start, 3);
					view.followLink(match.link, defLinkStr);
				}
			}

			return true;
		default:
			return false;
		}

	}	

	protected boolean pageDown(int repeatCount, ProfileManager profileManager) {
		boolean ok = false;
		// Scrolls up to repeatCount+1 pages. With repeatCount 1, two successful scrolls return
		// true. It returns false only when the first scroll fails.
		while (profileManager.scrollPageDown(true, false)) {
			if (repeatCount <= 0)
				return true;
			repeatCount--;
			ok = true;
		}
		return ok;
	}

	protected boolean scrollLeft(int repeat, ProfileManager profileManager) {
		// Left passes a positive offset and right a negative one. The key counts as handled only
		// if some distance was actually scrolled.
		return profileManager.scrollHorizontally((repeat + 1) * scrollStep) != 0;
	}

	protected boolean scrollRight(int repeat, ProfileManager profileManager) {
		return profileManager.scrollHorizontally((repeat + 1) * -scrollStep) != 0;
	}

	protected boolean pageUp(int repeatCount, ProfileManager profileManager) {
		boolean ok = false;
		while (profileManager.scrollPageUp(true, false)) {
			if (repeatCount <= 0)
				return true;
			repeatCount--;
			ok = true;
		}
		return ok;
	}
}
