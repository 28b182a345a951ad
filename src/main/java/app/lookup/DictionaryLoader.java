package app.lookup;

import rtf.Document;

/**
 * Reads names out of dictionary documents.
 */
public abstract class DictionaryLoader {

	/**
	 * The text of a text node, e.g. a topic of the special-topics index; null when it has none.
	 */
	public static String resolve(Document node) {
		char[] text = node.getText();
		return text == null ? null : new String(text);
	}
}
