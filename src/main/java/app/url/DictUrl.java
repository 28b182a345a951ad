package app.url;

import com.fenlerel.msdict.viewer.DictionaryInfo;

import app.lookup.DictionaryService;

/**
 * A dictionary link's query as QueryParser reads it: what it points at (getType, getFlags = the
 * kind, getIndex, getName, ...) and which dictionary it belongs to.
 */
public class DictUrl {

	private final QueryParser query = new QueryParser();

	private String dictName;

	private boolean valid;

	private DictUrl(String url) {
		if (url != null) {
			int question = url.indexOf('?');
			if (question >= 0) {
				dictName = url.substring(0, question);
				url = url.substring(question + 1);
			}
		}
		valid = query.parse(url);
	}

	/**
	 * A link or a bare query: "en?article&idx=5" and "article&idx=5" give the same index. A query
	 * that does not parse leaves the values unset.
	 */
	public static DictUrl parse(String url) {
		return new DictUrl(url);
	}

	public static DictUrl of(String url) {
		return parse(url);
	}

	/**
	 * The query's entry, or null when it names no index or does not parse.
	 */
	public static DictUrl fromQuery(String query) {
		DictUrl dictUrl = new DictUrl(query);
		return dictUrl.valid && dictUrl.getIndex() >= 0 ? dictUrl : null;
	}

	/**
	 * The query an AudioRequest carries, or null when it has none or it does not parse.
	 */
	public static DictUrl fromPayload(String payload) {
		DictUrl dictUrl = new DictUrl(payload);
		return dictUrl.valid ? dictUrl : null;
	}

	/** A link that plays data (a sound): its query has the word "data". */
	public static boolean isAudio(String url) {
		return parse(AudioRequest.parse(url).getPath()).isData();
	}

	/** A link that only switches to a dictionary: it names one but has no query. */
	public static boolean isAction(String url) {
		AudioRequest req = AudioRequest.parse(url);
		return req.getPath() == null && req.getDictName().length() > 0;
	}

	/** 1 article, 2 word, 3 list; 0 when the query names none. */
	public int getType() {
		return query.getType();
	}

	/** The kind: 0 locate (a list), 1 open (an article), -1 none. */
	public int getFlags() {
		return query.getKind();
	}

	/** 0 suggest, 2 search, 4 cache, 5 size; -1 when the query names none. */
	public int getMethod() {
		return query.getMethod();
	}

	/** The entry index, -1 when the query has none. */
	public int getIndex() {
		return query.getIndex();
	}

	/** The entry the link points at, as getIndex. */
	public int getDictId() {
		return getIndex();
	}

	/** The name of a special topic. */
	public String getName() {
		return query.getName();
	}

	/** The word to find. */
	public String getText() {
		return query.getText();
	}

	public boolean isSpecial() {
		return query.isSpecial();
	}

	public boolean isData() {
		return query.isData();
	}

	public long getRecordOffset() {
		return query.getRecordOffset();
	}

	public long getRecordLength() {
		return query.getRecordLength();
	}

	/**
	 * The dictionary named in front of the query, or the main (first) dictionary when the link
	 * names none.
	 */
	public DictionaryInfo getDictionary() {
		return DictionaryService.findDictionary(dictName);
	}
}
