package app.codec;

import app.ads2.TimestampHolder;
import app.lookup.DictionaryException;
import rtf.Buffer;
import rtf.Document;
import rtf.DocumentBuilder;
import rtf.PropertyTable;
import rtf.RtfException;
import rtf.RtfHandler;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads one dictionary folder: its files HEADER, REC_0 and REC_1. It is the page and block
 * Source of PageIndex and StreamDecoder, and reads pages and blocks when they are asked for.
 *
 * <pre>
 * Numbers are unsigned big-endian; "utf" is a string as DataOutput.writeUTF writes it.
 *
 * HEADER  "MSDH", u16 version 1
 *         u16 n, then n times utf name, utf value: the dictionary's properties (key, label,
 *             language, product and edition codes, ...; see DictionaryService), among them the
 *             records "styles", "special", "intro" and "outro" as rec://offset/length
 *         u16 length, then the collation: the binary tables of RuleCollator ("SORTRSCS" ...)
 *         u16 pages, then per page: u16 length and the UTF-8 bytes of its last (highest) entry,
 *             u16 entries, u32 offset in REC_0, u16 length
 *         u16 block size, u32 data length, u16 blocks, then blocks + 1 times u32: where each
 *             block starts in REC_1, and the end of the last
 * REC_0   the word index: the pages of PageIndex one after another, entries in collation order.
 *         An entry's index field is the block, its length_in_pg field the offset in that block,
 *         where the record of its article starts; its bytes are the headword in UTF-8.
 * REC_1   the data: blocks of raw deflate (InflaterDecoder, bitWidth 0). Each decodes to the
 *         block size, the last to what is left of the data length. Decoded and joined they
 *         hold the records one after another, each a data element of rtf.Buffer (0x82, u32
 *         length, its bytes). A record is named rec://offset/length: where its element starts
 *         in the decoded data, and how many bytes it holds.
 *
 * Records: articles, the intro and the outro are documents in the grammar of rtf.Buffer; the
 * styles record is one style table (group 64), whose named styles the articles use; the special
 * record is the special-topics index, a document as RecordCursor reads it (root 0 holding list 8
 * of entries 9, each a link 7 to the topic's record, or a text 1 followed by a list 8 of its
 * sub-topics). A sound is a WAV file (16 kHz mono 16-bit PCM, as app.media.WavPlayer plays it);
 * an article links to it as "?data&amp;rec=offset/length".
 * </pre>
 *
 * A downloaded database is one file holding HEADER, REC_0 and REC_1 one after another; REC_0 is
 * as long as its pages, REC_1 follows it.
 * <p>
 * Damaged files give FormatException, with the file as its message; missing files
 * MissingException.
 */
public class DictionaryReader implements Source {

	/**
	 * A file of the dictionary is not on the device.
	 */
	public static class MissingException extends DictionaryException {
		public MissingException(String file) {
			super(1, file);
		}
	}

	private final Map<String, String> properties;

	private final RuleCollator collator;

	private final PageDirectory.Entry[] pages;

	private final long[] pageOffsets;

	private final int[] pageLengths;

	private final int blockSize;

	private final int dataLength;

	private final long[] blockOffsets;

	private final PageIndex index = new PageIndex();

	private final PropertyTable styles = new PropertyTable();

	private final RandomAccessFile rec0;

	private final RandomAccessFile rec1;

	/** Where REC_0 and REC_1 start in their files: 0, or in a downloaded database after what comes before. */
	private final long start0, start1;

	/** The page in pageData, -1 for none. */
	private int page = -1;

	private byte[] pageData;

	/** The decoded block in blockData, -1 for none. */
	private int block = -1;

	private byte[] blockData;

	/** folder is a dictionary folder, or a downloaded database. */
	public DictionaryReader(File folder) throws IOException, CodecException, DictionaryException {
		boolean database = folder.isFile();
		File header = database ? folder : existing(folder, "HEADER");
		File data0 = database ? folder : existing(folder, "REC_0");
		File data1 = database ? folder : existing(folder, "REC_1");
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(header)));
		try {
			properties = readProperties(in);
			collator = new RuleCollator(readBytes(in, in.readUnsignedShort()));
			pages = new PageDirectory.Entry[in.readUnsignedShort()];
			pageOffsets = new long[pages.length];
			pageLengths = new int[pages.length];
			for (int i = 0; i < pages.length; i++) {
				byte[] key = readBytes(in, in.readUnsignedShort());
				pages[i] = new PageDirectory.Entry(key, in.readUnsignedShort(), i);
				pageOffsets[i] = in.readInt() & 0xFFFFFFFFL;
				pageLengths[i] = in.readUnsignedShort();
			}
			blockSize = in.readUnsignedShort();
			dataLength = in.readInt();
			blockOffsets = new long[in.readUnsignedShort() + 1];
			for (int i = 0; i < blockOffsets.length; i++)
				blockOffsets[i] = in.readInt() & 0xFFFFFFFFL;
			// the HEADER ends where reading stopped: the file's length less what is still unread
			start0 = database ? header.length() - in.available() : 0;
		} catch (EOFException | CodecException ex) {
			throw damaged("HEADER", ex);
		} finally {
			in.close();
		}
		long end0 = 0;
		for (int i = 0; i < pages.length; i++) {
			end0 = Math.max(end0, start0 + pageOffsets[i] + pageLengths[i]);
			if (start0 + pageOffsets[i] + pageLengths[i] > data0.length())
				throw new FormatException("REC_0");
		}
		start1 = database ? end0 : 0;
		if (start1 + blockOffsets[blockOffsets.length - 1] > data1.length())
			throw new FormatException("REC_1");
		RandomAccessFile file0 = new RandomAccessFile(data0, "r");
		RandomAccessFile file1 = null;
		boolean opened = false;
		try {
			file1 = new RandomAccessFile(data1, "r");
			rec0 = file0;
			rec1 = file1;
			index.setSource(this);
			index.initialize(collator, pages);
			String styleRecord = properties.get("styles");
			if (styleRecord != null) {
				Buffer buffer = new Buffer();
				buffer.setListener(new RtfHandler(styles));
				if (parse(buffer, readRecord(styleRecord)))
					throw new FormatException("REC_1");
			}
			opened = true;
		} finally {
			if (!opened) {
				try {
					file0.close();
					if (file1 != null)
						file1.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	private static File existing(File folder, String name) throws MissingException {
		File file = new File(folder, name);
		if (!file.isFile())
			throw new MissingException(file.getPath());
		return file;
	}

	/**
	 * The properties at the start of a HEADER, e.g. of one still in the assets.
	 */
	public static Map<String, String> readProperties(InputStream header) throws IOException, FormatException {
		DataInputStream in = new DataInputStream(header);
		byte[] magic = readBytes(in, 4);
		if (!new String(magic, StandardCharsets.US_ASCII).equals("MSDH") || in.readUnsignedShort() != 1)
			throw new FormatException("HEADER");
		Map<String, String> properties = new LinkedHashMap<>();
		for (int n = in.readUnsignedShort(); n > 0; n--)
			properties.put(in.readUTF(), in.readUTF());
		return properties;
	}

	private static byte[] readBytes(DataInputStream in, int length) throws IOException {
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return bytes;
	}

	private static FormatException damaged(String file, Throwable cause) {
		FormatException ex = new FormatException(file);
		ex.initCause(cause);
		return ex;
	}

	public void close() {
		try {
			rec0.close();
			rec1.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/** A property of the HEADER, or null. */
	public String getProperty(String name) {
		return properties.get(name);
	}

	public RuleCollator getCollator() {
		return collator;
	}

	/** Number of entries in the word index. */
	public int getCount() {
		return PageIndex.getTotalSpan(pages);
	}

	/** The headword of entry i. */
	public synchronized String getHeadword(int i) throws FormatException {
		try {
			return index.getString(i, "UTF-8");
		} catch (DecodeException | CorruptDataException | IOException | AssertionError ex) {
			throw damaged("REC_0", ex);
		}
	}

	/** The sort key of entry i: the headword, unless the entry keeps another one. */
	public synchronized String getKey(int i) throws FormatException {
		try {
			return index.getCompareable(i, "UTF-8");
		} catch (DecodeException | CorruptDataException | IOException | AssertionError ex) {
			throw damaged("REC_0", ex);
		}
	}

	/**
	 * The first entry equal to word as the collator's first level compares (letter case aside),
	 * or, when none is, the first entry after it. found is set to the number of equal entries.
	 */
	public synchronized int find(String word, TimestampHolder found) throws FormatException {
		TimestampHolder at = new TimestampHolder();
		try {
			index.readFrom(word.getBytes(StandardCharsets.UTF_8), false, at, found);
		} catch (DecodeException | CorruptDataException | IOException | AssertionError ex) {
			throw damaged("REC_0", ex);
		}
		return (int) at.value;
	}

	/** The article of entry i. */
	public synchronized Document readArticle(int i) throws FormatException {
		TimestampHolder blockNumber = new TimestampHolder();
		TimestampHolder offset = new TimestampHolder();
		try {
			index.resolve(i, blockNumber, offset, null, null);
		} catch (DecodeException | CorruptDataException | IOException | AssertionError ex) {
			throw damaged("REC_0", ex);
		}
		return toDocument(readRecord(blockNumber.value * blockSize + offset.value, -1));
	}

	/** The document of a record named rec://offset/length, or by a property holding that name. */
	public Document readDocument(String record) throws FormatException {
		return toDocument(readRecord(record));
	}

	/** The document of the record at offset in the decoded data, holding length bytes. */
	public Document readDocument(long offset, long length) throws FormatException {
		return toDocument(readRecord(offset, length));
	}

	/** The bytes of a record named rec://offset/length, or by a property holding that name. */
	public byte[] readRecord(String record) throws FormatException {
		if (!record.startsWith("rec://"))
			record = properties.get(record);
		if (record == null)
			return null;
		int slash = record.indexOf('/', 6);
		return readRecord(Long.parseLong(record.substring(6, slash)), Long.parseLong(record.substring(slash + 1)));
	}

	/**
	 * The bytes of the record whose element starts at offset in the decoded data; length, unless
	 * it is -1, must be what the element holds.
	 */
	public synchronized byte[] readRecord(long offset, long length) throws FormatException {
		StreamDecoder in = new StreamDecoder(this, (int) (offset / blockSize), (int) (offset % blockSize));
		try {
			int size = in.getLength();
			if (size < 0 || size > dataLength || length >= 0 && size != length)
				throw new FormatException("REC_1");
			byte[] record = new byte[size];
			byte[] chunk = new byte[4096];
			int done = 0;
			while (done < size) {
				int got = in.read(chunk, Math.min(chunk.length, size - done));
				if (got <= 0)
					throw new FormatException("REC_1");
				System.arraycopy(chunk, 0, record, done, got);
				done += got;
			}
			return record;
		} catch (DecodeException | CorruptDataException | IOException | RtfException | AssertionError ex) {
			throw damaged("REC_1", ex);
		} finally {
			in.close();
		}
	}

	private Document toDocument(byte[] record) throws FormatException {
		if (record == null)
			return null;
		DocumentBuilder builder = new DocumentBuilder(styles);
		Buffer buffer = new Buffer();
		buffer.setListener(builder);
		if (parse(buffer, record))
			throw new FormatException("REC_1");
		return builder.getDocument();
	}

	/** True when the bytes are faulty. */
	private static boolean parse(Buffer buffer, byte[] bytes) {
		try {
			return buffer.parse(bytes);
		} catch (AssertionError ex) {
			return true;
		}
	}

	// Source: pages of REC_0

	@Override
	public boolean isAvailable(int page) {
		return page == this.page;
	}

	@Override
	public boolean isBusy() {
		return false;
	}

	/** A page that cannot be read stays unavailable, which PageIndex reports as damage. */
	@Override
	public void requestPage(int page) {
		this.page = -1;
		if (page < 0 || page >= pages.length)
			return;
		try {
			byte[] data = new byte[pageLengths[page]];
			rec0.seek(start0 + pageOffsets[page]);
			rec0.readFully(data);
			pageData = data;
			this.page = page;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public int read(int page, int offset, byte[] buffer) {
		int length = Math.min(buffer.length, pageData.length - offset);
		System.arraycopy(pageData, offset, buffer, 0, length);
		return length;
	}

	@Override
	public void schedule(int page, Runnable done) {
		requestPage(page);
		done.run();
	}

	// Source: blocks of REC_1

	@Override
	public boolean hasBlock(int block) {
		return block == this.block;
	}

	@Override
	public boolean isLoading() {
		return false;
	}

	/** A block that cannot be decoded stays unavailable, which StreamDecoder reports as damage. */
	@Override
	public void load(int block) throws IOException {
		this.block = -1;
		if (block < 0 || block >= blockOffsets.length - 1)
			return;
		byte[] stored = new byte[(int) (blockOffsets[block + 1] - blockOffsets[block])];
		if (stored.length < 2)
			return;
		rec1.seek(start1 + blockOffsets[block]);
		rec1.readFully(stored);
		byte[] decoded = new byte[blockLength(block)];
		InflaterDecoder decoder = new InflaterDecoder();
		// The first count bytes are input at once, the last one comes from data as the inflater
		// asks for more.
		decoder.decodeBlock(stored, 0, stored.length - 1, (byte) 0, stored, stored.length - 1);
		try {
			if (decoder.inflate(decoded) != decoded.length)
				return;
		} catch (DecodeException ex) {
			return;
		}
		blockData = decoded;
		this.block = block;
	}

	@Override
	public int blockLength(int block) {
		return block < blockOffsets.length - 2 ? blockSize : dataLength - blockSize * block;
	}

	@Override
	public int readBlock(int block, int offset, byte[] buffer) {
		if (block != this.block)
			return -1;
		int length = Math.min(buffer.length, blockData.length - offset);
		System.arraycopy(blockData, offset, buffer, 0, length);
		return length;
	}
}
