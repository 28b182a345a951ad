/*
 * Builds the sample dictionaries' HEADER, REC_0 and REC_1 from the word tables above. Records such
 * as styles, sound, intro, outro and topics are appended to the decoded data first. writeWords
 * then appends one article per word in collation order. It cuts the headwords into pages for
 * REC_0, compresses the data in fixed-size blocks for REC_1, and writes HEADER with the
 * properties, collation tables, page table and block table. Since data and properties only grow,
 * every property and record must exist before writeWords, and each dictionary needs its own
 * instance.
 */
package app.lookup;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Deflater;

/**
 * Writes the sample dictionary the app ships (src/main/assets/dictionaries/en): HEADER, REC_0 and
 * REC_1 in the layout app.codec.DictionaryReader describes, and beside it the second dictionary
 * (dictionaries/es, for premium users only). Not a test; run it after compiling the tests, from the
 * project root:
 * java -cp target/test-classes app.lookup.SampleDictionary src/main/assets/dictionaries/en
 */
public class SampleDictionary {

	/**
	 * Bytes of decoded data per compressed block. An article at offset 9000 is found in block
	 * 9000/4096 = 2, at 9000%4096 = 808 inside it.
	 */
	static final int BLOCK_SIZE = 4096;

	/**
	 * Headwords per REC_0 page: the 40 English words give 5 full pages, and the 7 Spanish words
	 * give one page of 7.
	 */
	static final int PAGE_ENTRIES = 8;

	/** Headword, pronunciation, part of speech, definition, example (or null). */
	static final String[][] WORDS = {
			{ "apple", "ˈæpəl", "noun", "the round fruit of a tree, with red, yellow or green skin", "She ate an apple." },
			{ "bank", "bæŋk", "noun", "a business that keeps money for people; also the land along a river", null },
			{ "bicycle", "ˈbaɪsɪkəl", "noun", "a vehicle with two wheels that you ride by pushing pedals", "He goes to work by bicycle." },
			{ "book", "bʊk", "noun", "a written work printed on pages fastened together", "a book about birds" },
			{ "bread", "brɛd", "noun", "a food made of flour, water and yeast, baked in an oven", null },
			{ "cake", "keɪk", "noun", "a sweet food baked from flour, eggs, sugar and butter", "a birthday cake" },
			{ "cat", "kæt", "noun", "a small animal with soft fur, often kept as a pet", "The cat sat on the mat." },
			{ "city", "ˈsɪti", "noun", "a large town", null },
			{ "cloud", "klaʊd", "noun", "a grey or white mass of small drops of water in the sky", null },
			{ "dictionary", "ˈdɪkʃənəri", "noun", "a book or program that lists words and explains what they mean", "Look the word up in a dictionary." },
			{ "dog", "dɒɡ", "noun", "an animal that barks, often kept as a pet or to guard a house", null },
			{ "English", "ˈɪŋɡlɪʃ", "noun", "the language of England, the United States and many other countries", null },
			{ "family", "ˈfæməli", "noun", "a group of people who are related, such as parents and their children", null },
			{ "garden", "ˈɡɑːdən", "noun", "a piece of land next to a house where flowers or vegetables grow", null },
			{ "go", "ɡəʊ", "verb", "to move or travel from one place to another; past tense went, past participle gone", "We go to school by bus." },
			{ "house", "haʊs", "noun", "a building where people live", null },
			{ "ice cream", "ˌaɪs ˈkriːm", "noun", "a sweet frozen food made from milk or cream", null },
			{ "kitten", "ˈkɪtən", "noun", "a young cat", null },
			{ "lake", "leɪk", "noun", "a large area of water with land all around it", null },
			{ "language", "ˈlæŋɡwɪdʒ", "noun", "the words and rules that people of a country use to speak and write", null },
			{ "moon", "muːn", "noun", "the round object that moves around the earth and shines at night", null },
			{ "music", "ˈmjuːzɪk", "noun", "sounds arranged in a way that is pleasant to hear", null },
			{ "night", "naɪt", "noun", "the time when it is dark, between evening and morning", null },
			{ "ocean", "ˈəʊʃən", "noun", "one of the very large areas of salt water on the earth", null },
			{ "pen", "pɛn", "noun", "a tool for writing or drawing with ink", null },
			{ "rain", "reɪn", "noun", "water that falls from clouds in drops", null },
			{ "river", "ˈrɪvə", "noun", "a large natural stream of water flowing to the sea or a lake", null },
			{ "school", "skuːl", "noun", "a place where children go to learn", null },
			{ "sea", "siː", "noun", "the salt water that covers much of the earth", null },
			{ "snow", "snəʊ", "noun", "soft white pieces of frozen water that fall from the sky", null },
			{ "star", "stɑː", "noun", "a point of light in the night sky", null },
			{ "sun", "sʌn", "noun", "the star that gives the earth light and heat", null },
			{ "table", "ˈteɪbəl", "noun", "a piece of furniture with a flat top on legs", null },
			{ "tea", "tiː", "noun", "a hot drink made by pouring water on dried leaves", null },
			{ "the", "ðə", "article", "used before a noun when it is clear which one is meant", "the book on the table" },
			{ "tree", "triː", "noun", "a tall plant with a wooden trunk and branches", null },
			{ "water", "ˈwɔːtə", "noun", "the clear liquid that falls as rain and fills rivers and seas", null },
			{ "window", "ˈwɪndəʊ", "noun", "an opening in a wall, with glass in it, to let in light", null },
			{ "word", "wɜːd", "noun", "a unit of language that has a meaning", null },
			{ "write", "raɪt", "verb", "to make letters or words on a surface, with a pen or a keyboard; past tense wrote", null },
	};

	/** The special topics: name, title, text. */
	static final String[][] TOPICS = {
			{ "irregular-verbs", "Irregular verbs", "Some verbs change their form in the past: go, went, gone; write, wrote, written." },
			{ "plurals", "Plurals", "Most nouns add -s: cat, cats. Some change: child, children." },
			{ "articles", "Articles", "Use a or an before a noun that is not yet known, and the when it is." },
			{ "abbreviations", "Abbreviations", "n. noun, v. verb, art. article." },
	};

	/** The second dictionary: Spanish words explained in English. */
	static final String[][] SPANISH = {
			{ "agua", "ˈaɣwa", "noun", "water", null },
			{ "gato", "ˈɡato", "noun", "cat", "El gato duerme." },
			{ "libro", "ˈliβɾo", "noun", "book", null },
			{ "luna", "ˈluna", "noun", "moon", null },
			{ "mesa", "ˈmesa", "noun", "table", null },
			{ "perro", "ˈpero", "noun", "dog", null },
			{ "sol", "sol", "noun", "sun", null },
	};

	/** Words of one entry that link to another entry, and to a topic. */
	static final String[][] SEE_ALSO = { { "kitten", "cat" }, { "sea", "ocean" }, { "ocean", "sea" } };

	/**
	 * Each pair adds a "More:" note linking to the topic by name, with the name's hyphens shown as
	 * spaces.
	 */
	static final String[][] SEE_TOPIC = { { "go", "irregular-verbs" }, { "write", "irregular-verbs" }, { "the", "articles" } };

	/** The decoded data of REC_1: records one after another. */
	final ByteArrayOutputStream data = new ByteArrayOutputStream();

	/**
	 * Insertion-ordered, so HEADER lists the properties in the order they were put.
	 */
	final Map<String, String> properties = new LinkedHashMap<>();

	/**
	 * args[0] is the English folder; the Spanish one goes into its sibling "es". Each dictionary
	 * gets a new instance, because both data and properties accumulate.
	 */
	public static void main(String[] args) throws IOException {
		new SampleDictionary().write(new File(args[0]));
		new SampleDictionary().writeSpanish(new File(new File(args[0]).getParentFile(), "es"));
	}

	/** Only premium users may open it (DictionaryInfo.isPremiumOnly). */
	void writeSpanish(File folder) throws IOException {
		properties.put("key", "es");
		properties.put("label", "Sample Spanish-English Dictionary");
		properties.put("language", "es");
		properties.put("premium", "1");
		properties.put("source", app.offer.TestPurchase.PUBLIC_KEY);
		properties.put("download", "/dictionaries/es");
		properties.put("timestamp", "/dictionaries/es?timestamp");
		// Written first, so the styles record starts at decoded offset 0 here as in write.
		properties.put("styles", record(styles()));
		Map<String, String> topics = new LinkedHashMap<>();
		topics.put("gender", record(group(0, group(2, value(77, "hw"), text("Gender")),
				group(12, group(2, text("A noun is masculine or feminine: el gato, la mesa."))))));
		properties.put("special", record(group(0, group(8, group(9, link(topics.get("gender"), "gender", "Gender"))))));
		// No sound, so no Spanish article gets an audio link.
		writeWords(folder, SPANISH, null, topics);
	}

	void write(File folder) throws IOException {
		properties.put("key", "en");
		properties.put("label", "Sample English Dictionary");
		properties.put("language", "en");
		properties.put("product", "1");
		properties.put("edition", "1");
		properties.put("days", "7");
		properties.put("hint", "Search the sample dictionary");
		properties.put("logo", "Sample");
		// the key that signs its purchases (app.offer.PurchaseType.getSourceName)
		properties.put("source", app.offer.TestPurchase.PUBLIC_KEY);
		// word of the day notifications (DictionaryService.isAutoSelectEnabled)
		properties.put("autoselect", "1");
		// the ad units of its banner (WordLookup.getBannerAdUnitId, getNativeAdUnitId): the ads SDK's test units
		properties.put("ad.banner", "ca-app-pub-3940256099942544/6300978111");
		properties.put("ad.native", "ca-app-pub-3940256099942544/2247696110");
		// paths on the dictionary server (DictionaryInfo.getDownloadUrl, getTimestampUrl)
		properties.put("download", "/dictionaries/en");
		properties.put("timestamp", "/dictionaries/en?timestamp");
		properties.put("styles", record(styles()));
		// Recorded once, and only the "cat" article links to it.
		String sound = record(wav());
		properties.put("intro", record(group(12,
				group(2, text("A small English dictionary of a few dozen everyday words, to try the app with.")))));
		properties.put("outro", record(group(12,
				group(2, text("Written for this app's tests; free to copy.")))));
		Map<String, String> topics = new LinkedHashMap<>();
		for (String[] topic : TOPICS) {
			topics.put(topic[0], record(group(0, group(2, value(77, "hw"), text(topic[1])),
					group(12, group(2, text(topic[2]))))));
		}
		// Three top-level entries: a link, a "Grammar" group nesting two more links, and a link.
		// This is the tree the tests walk with RecordCursor.
		properties.put("special", record(group(0, group(8,
				group(9, link(topics.get("irregular-verbs"), "irregular-verbs", TOPICS[0][1])),
				group(9, group(1, text("Grammar")), group(8,
						group(9, link(topics.get("plurals"), "plurals", TOPICS[1][1])),
						group(9, link(topics.get("articles"), "articles", TOPICS[2][1])))),
				group(9, link(topics.get("abbreviations"), "abbreviations", TOPICS[3][1]))))));
		writeWords(folder, WORDS, sound, topics);
	}

	/** The word index and articles of words, after the records added so far, and the header. */
	void writeWords(File folder, String[][] words, String sound, Map<String, String> topics) throws IOException {
		// Collation order: letter case aside first, then the character codes.
		TreeMap<String, String[]> sorted = new TreeMap<>((a, b) -> {
			// Lowercase comparison first, exact characters only to break ties. "English" lands
			// between "dog" and "family", and words differing only in case stay separate. A
			// repeated headword replaces the earlier entry.
			int c = a.toLowerCase().compareTo(b.toLowerCase());
			return c != 0 ? c : a.compareTo(b);
		});
		for (String[] word : words)
			sorted.put(word[0], word);
		List<String> headwords = new ArrayList<>();
		List<Integer> articles = new ArrayList<>();
		for (String[] word : sorted.values()) {
			headwords.add(word[0]);
			// The offset is taken before the element is written, so it points at the element's
			// 0x82 tag in the decoded data.
			articles.add(data.size());
			data.write(element(article(word, word[0].equals("cat") ? sound : null, topics)));
		}

		folder.mkdirs();
		List<byte[]> pages = new ArrayList<>();
		// first runs 0, 8, 16, …; the last page takes whatever is left.
		for (int first = 0; first < headwords.size(); first += PAGE_ENTRIES)
			pages.add(page(headwords.subList(first, Math.min(first + PAGE_ENTRIES, headwords.size())),
					articles.subList(first, Math.min(first + PAGE_ENTRIES, headwords.size()))));
		ByteArrayOutputStream rec0 = new ByteArrayOutputStream();
		for (byte[] page : pages)
			rec0.write(page);
		List<byte[]> blocks = new ArrayList<>();
		byte[] decoded = data.toByteArray();
		// Each block is deflated on its own, so a reader can decode one block without the others;
		// the last block holds the remainder.
		for (int start = 0; start < decoded.length; start += BLOCK_SIZE)
			blocks.add(deflate(decoded, start, Math.min(BLOCK_SIZE, decoded.length - start)));
		ByteArrayOutputStream rec1 = new ByteArrayOutputStream();
		for (byte[] block : blocks)
			rec1.write(block);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream header = new DataOutputStream(bytes);
		header.writeBytes("MSDH");
		header.writeShort(1);
		// writeUTF stores a 2-byte length before modified UTF-8 text, as readUTF expects.
		header.writeShort(properties.size());
		for (Map.Entry<String, String> property : properties.entrySet()) {
			header.writeUTF(property.getKey());
			header.writeUTF(property.getValue());
		}
		byte[] collation = collation();
		header.writeShort(collation.length);
		header.write(collation);
		// For each page: its last headword, its entry count, its offset in REC_0 and its length.
		header.writeShort(pages.size());
		int offset = 0;
		for (int i = 0; i < pages.size(); i++) {
			// For 40 words, page 4 has last = min(40, 40) - 1 = 39 and count 39 - 32 + 1 = 8. For
			// the 7 Spanish words, page 0 has last = 6 and count 7.
			int last = Math.min((i + 1) * PAGE_ENTRIES, headwords.size()) - 1;
			byte[] key = headwords.get(last).getBytes(StandardCharsets.UTF_8);
			header.writeShort(key.length);
			header.write(key);
			header.writeShort(last - i * PAGE_ENTRIES + 1);
			header.writeInt(offset);
			header.writeShort(pages.get(i).length);
			offset += pages.get(i).length;
		}
		// Block size, decoded length and block count, then each block's start in REC_1.
		header.writeShort(BLOCK_SIZE);
		header.writeInt(decoded.length);
		header.writeShort(blocks.size());
		offset = 0;
		for (byte[] block : blocks) {
			header.writeInt(offset);
			offset += block.length;
		}
		// The closing offset equals the length of REC_1, so block i always spans offsets i to i+1,
		// the last one included.
		header.writeInt(offset);

		save(new File(folder, "HEADER"), bytes.toByteArray());
		save(new File(folder, "REC_0"), rec0.toByteArray());
		save(new File(folder, "REC_1"), rec1.toByteArray());
	}

	static void save(File file, byte[] bytes) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
	}

	/** Adds a record to the data; its name, rec://offset/length. */
	String record(byte[] bytes) throws IOException {
		String name = "rec://" + data.size() + "/" + bytes.length;
		data.write(element(bytes));
		return name;
	}

	/** A data element of rtf.Buffer. */
	static byte[] element(byte[] bytes) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new DataOutputStream(out).writeInt(bytes.length);
		byte[] length = out.toByteArray();
		// One tag byte, then the length as 4 bytes, high byte first, then the bytes.
		return concat(new byte[] { (byte) 0x82 }, length, bytes);
	}

	static byte[] deflate(byte[] bytes, int start, int length) {
		// The second argument selects raw deflate, without zlib header or checksum. end releases
		// the deflater's native memory.
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
		deflater.setInput(bytes, start, length);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		while (!deflater.finished())
			out.write(buffer, 0, deflater.deflate(buffer));
		deflater.end();
		return out.toByteArray();
	}

	/**
	 * A page of PageIndex: the entry count, a table of (block, offset in block, offset of the
	 * headword), then the headwords.
	 */
	static byte[] page(List<String> headwords, List<Integer> articles) throws IOException {
		ByteArrayOutputStream texts = new ByteArrayOutputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Layout: 2-byte count, 6 bytes per entry, then the headwords joined with no separator.
		// Headword i ends where i+1 begins, or at the page end. An 8-entry page's texts start at
		// byte 2 + 48 = 50.
		out.writeShort(headwords.size());
		for (int i = 0; i < headwords.size(); i++) {
			// The offset is split into block number and position in the block, using the same
			// BLOCK_SIZE the header records.
			out.writeShort(articles.get(i) / BLOCK_SIZE);
			out.writeShort(articles.get(i) % BLOCK_SIZE);
			out.writeShort(texts.size());
			texts.write(headwords.get(i).getBytes(StandardCharsets.UTF_8));
		}
		out.write(texts.toByteArray());
		return bytes.toByteArray();
	}

	/**
	 * RuleCollator's binary tables: two tables of weights for characters 0 to 254, UTF-8 text, the
	 * first level only when not strict. Level 1 weighs capitals as small letters, level 2 every
	 * character as its code.
	 */
	static byte[] collation() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("SORTRSCS");
		out.writeShort(1); // level limit
		out.writeShort(2); // tables
		out.writeShort(0x20); // flags: UTF-8
		out.writeShort(8); // descriptors
		out.writeShort(16); // table 1: mappings, weights
		out.writeShort(18);
		out.writeShort(16); // table 2
		out.writeShort(18 + 510);
		out.writeShort(0); // no mappings
		for (int c = 0; c < 255; c++)
			out.writeShort(c >= 'A' && c <= 'Z' ? c + 32 : c);
		for (int c = 0; c < 255; c++)
			out.writeShort(c);
		return bytes.toByteArray();
	}

	/**
	 * The named styles: headword (bold, size class 3), pronunciation (grey), part of speech
	 * (italic), example (italic, dark blue), note (size class 0, space above). As the layout reads
	 * them (rtf.StorageLocations): 82 style flags (2 bold, 4 italic), 72 size class, 75 text colour;
	 * 76 would paint a background.
	 */
	static byte[] styles() throws IOException {
		// Each group 65 names a style with value 77 and gives its settings as value codes.
		return group(64,
				group(65, value(77, "hw"), value(82, 2), value(72, 3)),
				group(65, value(77, "pron"), value(75, 0x66, 0x66, 0x66)),
				group(65, value(77, "pos"), value(82, 4)),
				group(65, value(77, "ex"), value(82, 4), value(75, 0x33, 0x33, 0x88)),
				group(65, value(77, "note"), value(72, 0), value(88, 6)));
	}

	static byte[] article(String[] word, String sound, Map<String, String> topics) throws IOException {
		List<byte[]> head = new ArrayList<>();
		// The headword span carries the "hw" style, then a space, then the pronunciation between
		// slashes.
		head.add(group(3, value(77, "hw"), text(word[0])));
		head.add(text(" "));
		head.add(group(3, value(77, "pron"), text("/" + word[1] + "/")));
		if (sound != null) {
			head.add(text(" "));
			head.add(group(7, value(17, "?data&" + sound.replace("rec://", "rec=")), group(13, value(20, "Play"))));
		}
		List<byte[]> body = new ArrayList<>();
		// The first body paragraph holds the part-of-speech span followed by the definition. The
		// example paragraph and the notes follow only when the tables give them.
		body.add(group(2, group(3, value(77, "pos"), text(word[2])), text(" " + word[3])));
		if (word[4] != null)
			body.add(group(2, value(77, "ex"), text(word[4])));
		for (String[] see : SEE_ALSO) {
			if (see[0].equals(word[0]))
				body.add(group(2, value(77, "note"), text("See also "),
						group(7, value(17, "?txt=" + see[1]), text(see[1])), text(".")));
		}
		if (word[0].equals("dictionary"))
			body.add(group(2, value(77, "note"), text("On the web: "),
					group(7, value(17, "https://example.org/dictionary"), text("example.org")), text(".")));
		for (String[] see : SEE_TOPIC) {
			if (see[0].equals(word[0]))
				body.add(group(2, value(77, "note"), text("More: "),
						group(7, value(17, "?article&open&name=" + see[1]), text(see[1].replace('-', ' '))), text(".")));
		}
		// The article is a group 0 holding a head paragraph of kind 2 and a body of kind 12.
		return group(0, group(2, head.toArray(new byte[0][])), group(12, body.toArray(new byte[0][])));
	}

	/** A link 7 to a record, with its name (attribute 2) and its text. */
	static byte[] link(String record, String name, String title) throws IOException {
		// The test reads the name back with RecordCursor.nameAt and the title text with valueAt.
		return group(7, value(17, record), value(18, name), text(title));
	}

	static byte[] group(int code, byte[]... children) {
		// The code byte, the children in order, then 0x80. Each group ends with its own 0x80, so
		// nesting needs no lengths.
		return concat(new byte[] { (byte) code }, concat(children), new byte[] { (byte) 0x80 });
	}

	static byte[] value(int code, String value) {
		return value(code, value.getBytes(StandardCharsets.UTF_8));
	}

	static byte[] value(int code, int... bytes) {
		// Each int keeps only its low byte, so a colour is written as its three bytes, such as
		// 0x66, 0x66, 0x66.
		byte[] value = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			value[i] = (byte) bytes[i];
		return value(code, value);
	}

	static byte[] value(int code, byte[] value) {
		// The code, the length in two bytes with the high byte first, then the value. value(82, 2)
		// gives 82, 0, 1, 2.
		return concat(new byte[] { (byte) code, (byte) (value.length >> 8), (byte) value.length }, value);
	}

	static byte[] text(String text) {
		// The length counts UTF-8 bytes, not characters, so "/ˈæpəl/" takes more bytes than its 7
		// characters.
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		return concat(new byte[] { (byte) 0x81, (byte) (bytes.length >> 8), (byte) bytes.length }, bytes);
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	/** The sound of "cat": a tenth of a second of 440 Hz, 16 kHz mono 16-bit PCM. */
	static byte[] wav() throws IOException {
		int samples = 1600;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("RIFF");
		// DataOutputStream writes big-endian, so each WAV field is byte-reversed to little-endian.
		// The RIFF size is 36 + 3200 = 3236, the file length 3244 minus 8.
		out.writeInt(Integer.reverseBytes(36 + samples * 2));
		out.writeBytes("WAVEfmt ");
		out.writeInt(Integer.reverseBytes(16));
		out.writeShort(Short.reverseBytes((short) 1)); // PCM
		out.writeShort(Short.reverseBytes((short) 1)); // mono
		out.writeInt(Integer.reverseBytes(16000));
		// Byte rate is 16000 samples × 2 bytes; the block align of 2 is one 16-bit mono sample.
		out.writeInt(Integer.reverseBytes(32000));
		out.writeShort(Short.reverseBytes((short) 2));
		out.writeShort(Short.reverseBytes((short) 16));
		out.writeBytes("data");
		out.writeInt(Integer.reverseBytes(samples * 2));
		for (int i = 0; i < samples; i++)
			out.writeShort(Short.reverseBytes((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000))));
		return bytes.toByteArray();
	}
}
