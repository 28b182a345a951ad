package app.url;

import android.net.Uri;

/**
 * Builds the query of a lookup key, the part after "dictionary?". Its words are joined by "&" in
 * this order: the type (1 article, 2 word, 3 list), the kind (0 locate, 1 open), the mode (0
 * suggest, 2 search, 4 cache, 5 size), then name=, idx= and txt= with their values. For example
 * type 1, kind 1 and index 5 give "article&open&idx=5", mode 2 with the text "ice cream" gives
 * "search&txt=ice%20cream". QueryParser reads it back.
 */
public class QueryBuilder {

	static final String[] TYPES = { null, "article", "word", "list" };

	static final String[] KINDS = { "locate", "open" };

	static final String[] MODES = { "suggest", null, "search", null, "cache", "size" };

	private byte type = -1;

	private byte kind = -1;

	private byte mode = -1;

	private int index = -1;

	private String name;

	private String text;

	public void setType(byte type) {
		this.type = type;
	}

	public void setKind(byte kind) {
		this.kind = kind;
	}

	public void setMode(byte mode) {
		this.mode = mode;
	}

	public void setMethod(byte method) {
		setMode(method);
	}

	public void setSearchType(byte searchType) {
		setMode(searchType);
	}

	/** An index below 0 is left out. */
	public void setIndex(int index) {
		this.index = index;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setQuery(String query) {
		setText(query);
	}

	@Override
	public String toString() {
		StringBuilder query = new StringBuilder();
		append(query, type, TYPES);
		append(query, kind, KINDS);
		append(query, mode, MODES);
		if (name != null)
			append(query, "name=" + Uri.encode(name));
		if (index >= 0)
			append(query, "idx=" + index);
		if (text != null)
			append(query, "txt=" + Uri.encode(text));
		return query.toString();
	}

	private static void append(StringBuilder query, byte value, String[] words) {
		if (value >= 0 && value < words.length && words[value] != null)
			append(query, words[value]);
	}

	private static void append(StringBuilder query, String word) {
		if (query.length() > 0)
			query.append('&');
		query.append(word);
	}
}
