package app.url;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Reads a query as QueryBuilder writes it, and the words links add to it: "special" (the
 * special-topics index), "data" (a sound or other data record) and rec=offset/length (where that
 * record is). Unknown words are skipped.
 */
public class QueryParser {

	protected int type;

	protected int kind = -1;

	protected int method = -1;

	protected int index = -1;

	protected String name;

	protected String text;

	protected boolean special;

	protected boolean data;

	protected long recordOffset = -1;

	protected long recordLength = -1;

	/**
	 * False when a number or an escape in it is malformed.
	 */
	public boolean parse(String query) {
		if (query == null)
			return false;
		try {
			for (String token : query.split("&")) {
				int eq = token.indexOf('=');
				if (eq < 0) {
					readWord(token);
					continue;
				}
				String key = token.substring(0, eq);
				String value = token.substring(eq + 1);
				if (key.equals("idx")) {
					index = Integer.parseInt(value);
				} else if (key.equals("txt")) {
					text = decode(value);
				} else if (key.equals("name")) {
					name = decode(value);
				} else if (key.equals("rec")) {
					int slash = value.indexOf('/');
					recordOffset = Long.parseLong(value.substring(0, slash));
					recordLength = Long.parseLong(value.substring(slash + 1));
				}
			}
		} catch (UnsupportedEncodingException | IllegalArgumentException | IndexOutOfBoundsException ex) {
			return false;
		}
		return true;
	}

	private void readWord(String word) {
		int found;
		if ((found = indexOf(QueryBuilder.TYPES, word)) >= 0) {
			type = found;
		} else if ((found = indexOf(QueryBuilder.KINDS, word)) >= 0) {
			kind = found;
		} else if ((found = indexOf(QueryBuilder.MODES, word)) >= 0) {
			method = found;
		} else if (word.equals("special")) {
			special = true;
		} else if (word.equals("data")) {
			data = true;
		}
	}

	private static int indexOf(String[] words, String word) {
		for (int i = 0; i < words.length; i++) {
			if (word.equals(words[i]))
				return i;
		}
		return -1;
	}

	/**
	 * Undoes the escapes of a query value: "ice%20cream" gives "ice cream".
	 */
	public static String decode(String value) throws UnsupportedEncodingException {
		return URLDecoder.decode(value, "UTF-8");
	}

	/** 1 article, 2 word, 3 list; 0 when the query names none. */
	public int getType() {
		return type;
	}

	/** 0 locate, 1 open; -1 when the query names none. */
	public int getKind() {
		return kind;
	}

	/** 0 suggest, 2 search, 4 cache, 5 size; -1 when the query names none. */
	public int getMethod() {
		return method;
	}

	/** The entry index, -1 when the query has none. */
	public int getIndex() {
		return index;
	}

	/** The name of a special topic. */
	public String getName() {
		return name;
	}

	/** The word to find. */
	public String getText() {
		return text;
	}

	public boolean isSpecial() {
		return special;
	}

	public boolean isData() {
		return data;
	}

	/** Where the data record starts in the dictionary's data, -1 when the query has none. */
	public long getRecordOffset() {
		return recordOffset;
	}

	public long getRecordLength() {
		return recordLength;
	}
}
