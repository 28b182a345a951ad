/*
 * Compares byte strings under collation rules, which come either from a binary blob that starts
 * with an eight-byte magic header or from text rules that an rtf.Buffer parser feeds into
 * RuleHandler. The rules fill a chain of tables: each holds byte substitutions (Entry), weight
 * runs for characters (RangeEntry) and skip spans (Mapping). Every add call writes to the newest
 * table, so a table must exist first. A comparison splits a number off each field, may reduce an
 * "x, y" field to one letter, then walks both fields table by table through Cursor2 and nextChar,
 * comparing looked-up weights. The shared flags and levelLimit, set while loading, steer each of
 * these steps.
 */
package app.codec;

import app.ads2.TimestampHolder;
import app.logs.Debug2;
import rtf.Buffer;
import rtf.Listener;

public class RuleCollator {
    /**
     * Starts with one empty table, no flags and a level limit of 1, so entries, mappings and
     * ranges can be added at once; the rules constructor at the end instead clears head and tail
     * before loading.
     */
    public RuleCollator() {
        flags = 0;
        levelLimit = 1;
        addTable();
    }

    /**
     * Byte substitution: wherever key occurs in the input, a cursor yields the bytes of value
     * instead. A table keeps its entries in descending key order.
     */
    static class Entry {
        public byte[] key = null;
        public byte[] value = null;
        public Entry next = null;
    }

    /**
     * Run of length characters from start, weighted value, value + 1 and so on; for start 'a',
     * value 1000 and length 3, 'c' weighs 1002. Runs are kept in ascending start order.
     */
    static class RangeEntry {
        public char start;
        public long value;
        public int length;

        public RangeEntry next = null;
    }

    /**
     * Skip span: once ch is read, characters are dropped up to and including value.
     */
    static class Mapping {
        public char ch;
        public char value;
        public Mapping next = null;
    }

    /**
     * One comparison level; tables are chained through next from head to tail, and new rules
     * always go into tail.
     */
    static class Table {
        public Entry entries = null;
        public RangeEntry ranges = null;
        public Mapping mappings = null;
        public Table next = null;
    }

    /**
     * Decodes the UTF-8 sequence of at most three bytes that starts at
     * @index in @source and stores the character in @target[0]. Returns the
     * number of bytes used, or 0 at the end of @source. An invalid sequence
     * yields its first byte as the character.
     */
    public static int decodeUtf8Char(byte[] source,        // the utf-8 string

                              int index,                   // position index

                                    char[] target ) {     // char result

        // Returning 0 only at the array end lets callers tell exhaustion apart from a consumed
        // byte.
        if (index == source.length) {
            return 0;
        }
        // The loop below counts the 1 bits after the leading one, so sequenceLength becomes the
        // number of continuation bytes: 1 for 110xxxxx, 2 for 1110xxxx, 0 for a stray 10xxxxxx,
        // and 3 or more for longer forms, which the check that follows rejects.
        int sequenceLength = 0;
        byte a = source[index];
        if ((a& 0x80) == 0) {
            target[0] = (char) a;
            return 1;
        }
            while((a & (0x40 >> sequenceLength))!= 0) { ++sequenceLength;
                a = source[index];
            }
        // Bad sequence.
        if (sequenceLength == 0 || sequenceLength > 2 ||
                index + 1 + sequenceLength> source.length) {
            // A stray continuation byte, a four-byte lead or a sequence that runs past the array
            // each come back as one raw byte.
            target[0] = (char) (a & 0xFF);
            return 1;
        }
        // Get the actual byte value.
        target[0] = (char)(a & (0x7F >> sequenceLength));
        // Each continuation byte adds six bits: for C3 A9 the lead masked with 0x3F gives 0x03,
        // then 0x03 << 6 | 0x29 = 0xE9, and 2 is returned.
        for(int i=1; i <= sequenceLength;++i) { a = source[index + i];
        // A byte that is not 10xxxxxx stops decoding and falls back to the raw lead byte,
        // consuming only that byte.
        if ((a & 0xc0) != 0x80) { target[0] = (char) (source[index] & 0xFF);
        return 1;
        }
            target[0] = (char) (target[0] <<6 | (a & 0x3f));
        }
        return sequenceLength + 1;
    }

    /**
     * Unsigned lexicographic order in which a proper prefix ranks first: {0x61} < {0x61,0x62}, and
     * {0x80} > {0x7F}.
     */
    static int compareBytes(byte[] b1, byte[] b2) {
        for (int i = 0; i < b1.length && i < b2.length; ++i) {
            int w1 = b1[i] & 0xFF;
            int w2 = b2[i] & 0xFF;
            int w = w1 - w2;
            if (w != 0) return w;
        }
        return b1.length - b2.length;
    }

    /**
     * Counts bytes up to the first zero or the array end, whichever comes first.
     */
    static int nullTerminatedLength(byte[] buffer, int offset) {
        int i = offset;
        for (; i < buffer.length && buffer[i] != 0;++i) { }
        return i - offset;
    }

    /**
     * Splits a trailing "(n)" off the field. For "abc(12)" with buffer_length 7, number
     * becomes 12 and buffer_length 3. "(-3)" gives -3. Without such a suffix, or when the field is
     * 3 bytes or shorter, number stays 1 and buffer_length stays the full length.
     */
    static void parseOffset(byte[] a, int offset, TimestampHolder buffer_length,
              TimestampHolder number) {
        number.value = 1;
        int l = (int) buffer_length.value + offset;
        buffer_length.value = 0;

        int i;
        // l stands for "no parenthesis found"; the scan keeps the last '(', so "a(1)(2)" gives
        // number 2 and length 4.
        int lastOpenParen = l;
        for(i = offset; i < l;++i) {
            if (a[i] == '(') lastOpenParen = i;
        }
        // The full field length is stored first, so every early return below leaves buffer_length
        // whole and number at 1.
        if ((buffer_length.value = i - offset) > 3 && lastOpenParen < l
                && a[i - 1] == ')') {
            int dv = 0;
            boolean neg = false;
            int k = lastOpenParen + 1;
            if (a[k] == '-') {
                ++k;
                neg = true;
            }
            // An empty "()" or "(-)" leaves the field unsplit.
            if (k == i - 1)
                return;
            do {
                // Any non-digit, as in "(1a)", also leaves the field unsplit.
                if (a[k] < '0' || a[k] > '9') return;
                int v = a[k] - '0';
                dv *= 10;
                dv += v;
                ++k;
            } while (k < i - 1);
            if (neg) dv = -dv;
            number.value = dv;
            buffer_length.value = lastOpenParen - offset;
        }
    }

    /**
     * Splits a leading "digits." prefix off the field. For "12.abc" at offset 0 with length 6,
     * offset becomes 3, length 3 and number 12. Without a dot, or on any non-digit, offset
     * and length are left unchanged and number stays 1.
     */
    static void parseNumber(byte[] a, TimestampHolder offset,
                     TimestampHolder buffer_length, TimestampHolder number) {
        // An empty field returns before number is even set.
        if (buffer_length.value < 1) {
            return;
        }
        int l = (int) (buffer_length.value + offset.value);
        int k = (int) (offset.value);
        number.value = 1;
        int dv;
        // A first byte that is not a digit leaves number at 1 and the field whole.
        if (a[k] < '0' || a[k] > '9') {
            return;
        }
        dv = a[k] - '0';
        // Reaching the end without a dot, as in "123", also leaves the field whole.
        for(++k; k < l;++k) { if (a[k] == '.') {
            ++k;
            offset.value = k;
            buffer_length.value = l - k;
            number.value = dv;
            return;
        }
            if (a[k] < '0' || a[k] > '9') {
                return;
            }
            int v = a[k] - '0';
            dv *= 10;
            dv += v;
        }
    }

    /**
     * Bounds-checked big-endian readers: a position outside info raises DecodeException instead of
     * an array index error.
     */
    private static int readUInt8(byte[] info, int pos) throws DecodeException {
        if (pos < 0 || pos >= info.length) throw new DecodeException();
        return info[pos] & 0xFF;
    }

    private static int readUInt16(byte[] info, int pos) throws DecodeException {
        if (pos < 0 || pos > info.length - 2) throw new DecodeException();
        return ((info[pos] & 0xFF) << 8) | (info[pos + 1] & 0xFF);
    }

    /**
     * Copies length bytes starting at offset into a new array; the range must lie within b.
     */
    static byte[] copyBytes(byte[] b, int offset, int length) {
        byte[] result = new byte[length];
        for (int i = 0; i < length; ++i)
            result[i] = b[offset + i];
        return result;
    }

    /**
     * Option bits as the code tests them: 1 skips parenthesised text, 2 enables the "x, y"
     * pattern, 4 keeps its second letter, 8 is rejected by parseTables, 0x10 reads a leading "n."
     * number instead of a trailing "(n)", 0x20 selects two-byte characters and UTF-8 decoding,
     * 0x40 selects grouped weight ranges.
     */
    int flags;
    /**
     * Number of tables that count in non-strict comparisons.
     */
    int levelLimit;
    /**
     * Table chain: comparisons read from head, and every add call writes to tail.
     */
    Table head;
    Table tail;

    /**
     * Input that does not begin with the eight magic bytes, including input shorter than eight
     * bytes, is read as text rules. Otherwise the rest is binary tables whose offsets count from
     * just after the magic.
     */
    public void loadCollation(byte[] info) throws CodecException {
        byte[] magic = { 'S', 'O', 'R', 'T', 'R', 'S', 'C', 'S' };
        if (info.length < 8) {
            parseRules(info);
            return;
        }
        for (int i = 0; i < 8; ++i) {
            if (magic[i] != info[i]) {
                parseRules(info);
                return;
            }
        }
        // Skip the magic number, and parse the binary data.
        info = copyBytes(info, 8, info.length - 8);
        parseTables(info);
    }

    /**
     * Header: bytes 0-1 hold levelLimit, 2-3 the table count, 4-5 flags, and 6-7 the offset of a
     * directory with four bytes per table (mapping list offset, weight array offset). All offsets
     * are big-endian and relative to info.
     */
    protected void parseTables(byte[] info) throws DecodeException {
        if (info.length < 8) throw new DecodeException();
        levelLimit = info[0];
        levelLimit <<= 8;
        levelLimit |= info[1];
        int numTables = info[2];
        numTables <<= 8;
        numTables |= info[3] & 0xFF;
        flags = info[4];
        flags <<= 8;
        flags |= (info[5]);
        // Data with flag 8 set is rejected.
        if ((flags & 8) != 0) throw new DecodeException();
        int termcharsTable = ((info[6] & 0xFF) << 8) | (info[7] & 0xFF);
        for (int i = 0; i < numTables; ++i) {
            // Each directory entry yields a new table appended after any tables already present.
            addTable();
            // With flag 1, text between parentheses is skipped.
            if ((flags & 1) != 0) {
                addMapping('(', ')');
            }
            int tableEntry = termcharsTable + i * 4;
            int p = readUInt16(info, tableEntry);
            // Mapping list: a 16-bit count, then for each item a character (one byte, or two with
            // flag 0x20) and a 16-bit offset of its null-terminated replacement.
            int mappingsLength = readUInt16(info, p);
            p += 2;
            for (int j = 0; j < mappingsLength; ++j) {
                char a = (char) readUInt8(info, p++);
                byte[] value = null;
                if ((flags & 0x20) != 0) {
                    a <<= 8;
                    a |= readUInt8(info, p++);
                    // The two-byte character is turned into its UTF-8 bytes to serve as the entry
                    // key; 0xE9 becomes C3 A9 and 0x3042 becomes E3 81 82.
                    if (a < 0x80) {
                        value = new byte[] { (byte) a };
                    } else if (a < 0x800) {
                        value = new byte[] { (byte) (0xC0 | (a >> 6)),
                                (byte) (0x80 | (a & 0x3F)) };
                    } else {
                        value = new byte[] {
                                (byte) (0xE0 | (a >> 12)),
                                (byte) (0x80 | ((a >> 6) & 0x3F)),
                                (byte) (0x80 | (a & 0x3F)) };
                    }
                } else {
                    value = new byte[] { (byte) a };
                }
                int stringOffset = readUInt16(info, p);
                p += 2;
                // With flag 1, '(' and ')' get no entry, because the skip mapping added above
                // already handles them.
                if ((flags & 1) == 0 || a != '(' && a != ')') {
                    // The replacement runs from stringOffset to the next zero byte or the end of
                    // info.
                    if (stringOffset > info.length) throw new DecodeException();
                    addEntry(value, copyBytes(info, stringOffset,
                            nullTerminatedLength(info, stringOffset)));
                }
            }
            // The second directory word points to this table's array of 16-bit weights.
            int rangeTable = readUInt16(info, tableEntry + 2);
            if ((flags & 0x40) != 0) {
                // With flag 0x40 the group list sits at the word just after the last directory
                // entry and is shared by every table: a count, then a start character and a length
                // per group. Weights are taken from the array in order across groups, so groups
                // ('A', 3) and ('a', 2) use array slots 0-2 and then 3-4.
                int p1 = numTables * 4 + termcharsTable;
                p1 = readUInt16(info, p1);
                int groupCount = readUInt16(info, p1);
                p1 += 2;
                int weight = 0;
                for (int k = 0; k < groupCount; ++k) {
                    char startChar = (char) 0;
                    startChar = (char) readUInt16(info, p1);
                    p1 += 2;
                    int rangeLength = readUInt16(info, p1);
                    p1 += 2;
                    for (int j = 0; j < rangeLength; ++j) {
                        int q = readUInt16(info, rangeTable + (weight + j) * 2);
                        // Characters are added one at a time; addRange merges neighbours whose
                        // weights continue, so consecutive weights collapse into one run.
                        addRange((char) (startChar + j), q, 1);
                    }
                    weight += rangeLength;
                }
            } else {
                // Without flag 0x40 the array holds weights for characters 0 through 254.
                for (char j = 0; j < 255; ++j) {
                    int q = readUInt16(info, rangeTable + j * 2);
                    addRange((char) j, q, 1);
                }
            }
        }
    }

    /**
     * Listener for text rules. Nodes: 0 root, 2 table, 3 mapping, 6 entry, 9 range. Value names: 1
     * flags, 13 levelLimit, 4/5 mapping, 7/8 entry key/value, 10/11/12 range start/weight/length.
     * CodecExceptions are wrapped so they can leave the callbacks, and parseRules rethrows them.
     */
    static class RuleHandler implements Listener {
        /**
         * entry, mapping and range are scratch records that onValue fills and onEnd hands to the
         * owner.
         */
        public RuleHandler(RuleCollator o) {
            this.owner = o;
            this.depth = 0;
            entry = new Entry();
            mapping = new Mapping();
            range = new RangeEntry();
        }

        /**
         * Big-endian integer of up to four bytes: {0x01, 0x02} gives 258.
         */
        int readInt(byte[] data, int pos, int len) {
            int n = 0;
            Debug2.assertTrue(len <= 4);
            for (int i = pos; i < pos + len;++i) { n = (n << 8) + (data[i] & 0xFF);
        }
            return n;
        }

        @Override
        public void onText(byte[] data, int pos, int len) {
            // Rules carry no free text, so any text triggers the assertion.
            Debug2.assertTrue(false);
        }

        @Override
        public void onBegin(int node) {
            // state is the node just begun, and onValue routes names by it; depth is checked
            // against the fixed nesting of root, then table, then item.
            ++depth;
            state = node;
            switch (node) {
            case 0:
                Debug2.assertTrue(depth == 1);
                break;
            case 2:
                Debug2.assertTrue(depth == 2);
                // Each table node appends a new table, which then receives the items nested in it.
                owner.addTable();
                break;
            case 3:
                Debug2.assertTrue(depth == 3);
                break;
            case 6:
                // Cleared so that onValue can assert each key and value is given only once.
                entry.key = null;
                entry.value = null;
                Debug2.assertTrue(depth == 3);
                break;
            case 9:
                // Length defaults to 1 when the rule omits it.
                range.length = 1;
                Debug2.assertTrue(depth == 3);
                break;
            default:
                Debug2.assertTrue(false);
            }
        }

        @Override
        public void onValue(int name, byte[] data, int pos, int len) {
            switch (state) {
            case 0:
                // Unknown names under any node raise a wrapped DecodeException.
                if (1 == name)
                    owner.flags = readInt(data, pos, len);
                else if (13 == name)
                    owner.levelLimit = readInt(data, pos, len);
                else
                    throw new WrappedException(new DecodeException());
                break;
            case 6:
                if (7 == name) {
                    Debug2.assertTrue(entry.key == null);
                    // The copy becomes the stored key, since addEntry keeps the array it is given.
                    entry.key = copyBytes(data, pos, len);
                } else if (8 == name) {
                    Debug2.assertTrue(entry.value == null);
                    entry.value = copyBytes(data, pos, len);
                } else
                    throw new WrappedException(new DecodeException());
                break;
            case 3:
                if (4 == name) {
                    mapping.ch = (char) readInt(data, pos, len);
                } else if (5 == name) {
                    mapping.value = (char) readInt(data, pos, len);
                } else
                    throw new WrappedException(new DecodeException());
                break;
            case 9:
                if (10 == name) {
                    range.start = (char) readInt(data, pos, len);
                } else if (11 == name) {
                    range.value = readInt(data, pos, len);
                } else if (12 == name) {
                    range.length = readInt(data, pos, len);
                } else
                    throw new WrappedException(new DecodeException());
                break;
            default:
                throw new WrappedException(new DecodeException());
            }
        }

        @Override
        public void onEnd(int node) {
            try {
                // Nodes 0 and 2 need nothing here; tables were already added in onBegin.
                --this.depth;
                switch (node) {
                case 3:
                    owner.addMapping(mapping.ch, mapping.value);
                    break;
                case 6:
                    // A duplicate key or mapped character makes addEntry or addMapping throw, and
                    // the error leaves wrapped.
                    owner.addEntry(entry.key, entry.value);
                    entry.key = null;
                    entry.value = null;
                    break;
                case 9:
                    owner.addRange(range.start, range.value, range.length);
                    break;
                }
            } catch (CodecException ex) {
                throw new WrappedException(ex);
            }
        }

        @Override
        public Buffer.Transition transition(int state) {
            // Node ids map to transitions whose second argument is 0, value names to ones with 1;
            // ids past 13 get null.
            Buffer.Transition y[] = { new Buffer.Transition(0, 0),
                    new Buffer.Transition(1, 1), new Buffer.Transition(2, 0),
                    new Buffer.Transition(3, 0), new Buffer.Transition(4, 1),
                    new Buffer.Transition(5, 1), new Buffer.Transition(6, 0),
                    new Buffer.Transition(7, 1), new Buffer.Transition(8, 1),
                    new Buffer.Transition(9, 0),
                    new Buffer.Transition(10, 1), new Buffer.Transition(11, 1),
                    new Buffer.Transition(12, 1), new Buffer.Transition(13, 1) };
            if (state >= y.length)
                return null;
            return y[state];
        }

        RuleCollator owner;
        Entry entry;
        Mapping mapping;
        RangeEntry range;
        int depth;
        int state;
    }

    /**
     * Buffer.parse reports failure by returning true; a CodecException raised inside the callbacks
     * arrives wrapped and is rethrown unwrapped.
     */
    void parseRules(byte[] s) throws CodecException {
        Buffer b = new Buffer();
        b.setListener(new RuleHandler(this));
        boolean fail = false;
        try {
            fail = b.parse(s);
        } catch (WrappedException ex) { // turn it back into a CodecException
            throw ex.cause;
        }
        if (fail)
            throw new DecodeException();
    }

    /**
     * Works on the newest table only; a second mapping for the same opening character is a
     * DecodeException. New mappings are prepended, so nextChar sees the latest one first.
     */
    void addMapping(char from, char to) throws DecodeException {
        Debug2.assertTrue(tail != null);
        Mapping p = tail.mappings;
        for (; p != null;p = p.next) { if (p.ch ==
                from)
            throw new DecodeException();
        }
        p = new Mapping();
        p.ch = from;
        p.value = to;
        p.next = tail.mappings;
        tail.mappings = p;
    }

    /**
     * Appends an empty table; head and tail are either both null or both set.
     */
    void addTable() {
        if (tail == null) {
            Debug2.assertTrue(head == null);
            tail = new Table();
            head = tail;
        } else {
            Table t = new Table();
            tail.next = t;
            tail = t;
        }
    }

    /**
     * Keeps the entry list in descending compareBytes order by inserting before the first smaller
     * key; inserting "a", "ab", "b" gives b, ab, a. Because a longer key outranks its own prefix,
     * Cursor2 tries "ab" before "a" and so takes the longest match. An equal key throws.
     */
    void addEntry(byte[] key, byte[] value) throws DecodeException {
        Debug2.assertTrue(tail != null);
        Entry p = tail.entries;
        Entry q = null;
        for (; p != null;q = p, p = p.next) { int w = compareBytes(key, p.key);
        if (w > 0)
            break;
        else if (w == 0)
            throw new DecodeException();
        }
        Entry t = new Entry();
        t.next = p;
        t.key = key;
        t.value = value;
        if (null == q) {
            tail.entries = t;
        } else {
            q.next = t;
        }
    }

    /**
     * Keeps ranges sorted by start. The walk stops at the first range that starts at or after
     * start + length, leaving q as the range before it. If q ends right at start and its weights
     * continue into value, q grows, and if it then meets p with continuing weights, p is absorbed.
     * Otherwise p may grow downward, or else a new node goes between q and p. Adding 'A'->100 and
     * then 'B'->101 gives one range: 'A', 100, length 2.
     */
    void addRange(char start, long value, int length) {
        Debug2.assertTrue(tail != null);
        RangeEntry p = tail.ranges;
        RangeEntry q = null;
        for (; p != null && start + length > p.start;) { q = p;
            p = p.next;
        }
        if (q != null && q.start + q.length == start
                && q.value + q.length == value) {
            q.length += length;
            if (p != null && q.start + q.length == p.start
                    && q.value + q.length == p.value) {
                q.length += p.length;
                q.next = p.next;
            }
        } else if (p != null && start + length == p.start
                && value + length == p.value) {
            p.length += length;
            p.start = start;
            p.value = value;
        } else {
            RangeEntry r = new RangeEntry();
            r.next = p;
            r.start = start;
            r.value = value;
            r.length = length;
            if (q == null) {
                tail.ranges = r;
            } else {
                q.next = r;
            }
        }
    }

    static class Cursor2 {
        /**
         * Reads characters from data[offset, offset + bufferLength) after entry substitution, so
         * input bytes that match an entry key are replaced by that entry's value.
         */
        public Cursor2(Entry entries, byte[] data, int offset,
                       int bufferLength, boolean utf8) {
            this.data = data;
            this.pos = offset;
            this.end = offset + bufferLength;
            this.decodeUtf8 = utf8;
            this.currentEntry = null;
            this.entries = entries;
        }

        /**
         * At a fresh position the entries are tried in list order and the first match is consumed.
         * Its value is then emitted one character at a time through entryPos before the input
         * resumes. Returns 0 once the input end is reached; with entry "ae" -> "x", input "aeb"
         * yields 'x', 'b', then 0.
         */
        public char read() {
            char[] charobj = new char[1];
            if (currentEntry == null) {
                if (pos == end)
                    return (char) 0;
                currentEntry = entries;
                for (; currentEntry != null;currentEntry = currentEntry.next)
            { int len;
                if ((len = matchEntry(currentEntry)) != 0) {
                    entryPos = 0;
                    pos += len;
                    break;
                }
            }
            }
                if (currentEntry == null) {
                    // No entry matched: one input byte is read, or one UTF-8 character when
                    // decodeUtf8 is set.
                    charobj[0] = (char) (data[pos] & 0xFF);
                    int len = 1;
                    if (decodeUtf8) {
                        len = RuleCollator.decodeUtf8Char(data, pos, charobj);
                        if (len < 0) {
                            Debug2.assertTrue(false);
                            charobj[0] = (char) (data[pos] & 0xFF);
                            len = 1;
                        }
                    }
                    pos += len;
                } else if (entryPos == currentEntry.value.length) {
                    // Value exhausted: drop the entry and read from the input again, which also
                    // covers an empty value.
                    currentEntry = null;
                    return read();
                } else {
                    charobj[0] = (char) (currentEntry.value[entryPos] & 0xFF);
                    int len = 1;
                    if (decodeUtf8) {
                        len = RuleCollator.decodeUtf8Char(currentEntry.value,
                                entryPos, charobj);
                        if (len < 0) {
                            Debug2.assertTrue(false);
                            charobj[0] = (char) (currentEntry.value[entryPos] & 0xFF);
                            len = 1;
                        }
                    }
                    entryPos += len;
                }
                return charobj[0];
            }

            /**
             * Returns the key length when the key appears at pos before end, else 0; a key that
             * runs past end does not match.
             */
            int matchEntry(Entry e) {
                Debug2.assertTrue(e.key != null && e.key.length > 0);
                Debug2.assertTrue(e.value != null);
                int i = pos;
                int j = 0;
                for (; i < end;++i) { if (e.key.length == j)
                    return j;
                    else if (e.key[j] != data[i])
                        break;
                    ++j;
                }
                if (j >= e.key.length)
                    return j;
                return 0;
            }

            int pos;
            int entryPos;
            /**
             * Non-null while a substituted value is being emitted.
             */
            Entry currentEntry;
            byte[] data;
            int end; // = pos + buffer_length
            boolean decodeUtf8;
            Entry entries;
        }

        /**
         * Decides whether two characters are case variants for the "x, y" pattern. U+0152 and
         * U+0153 match each other and themselves. A first character from U+0391 to U+03C9 matches
         * only a character 32 away, so U+0391 and U+03B1 match but two equal Greek letters do not.
         * Otherwise both must be cased letters with the same lowercase: 'A' matches 'a', 'a'
         * matches 'a', and '1' matches nothing.
         */
        protected boolean charsMatch(char a, char b) {
            if (a == 0x0152 || a == 0x0153) {
                return b == 0x0152 || b == 0x0153;
            }

            final int kGreekToLowerFirstChar = 0x0391;
            final int kGreekToLowerLastChar = 0x03C9;
            final int delta = (a - b) < 0 ? -(a - b) : (a - b);
            final int kGreekDifferenceBetweenCases = 32;
            if ((a >= kGreekToLowerFirstChar) && (a <= kGreekToLowerLastChar)) {
                return delta == kGreekDifferenceBetweenCases;
            }

            if (!Character.isLowerCase(a) && !Character.isUpperCase(a))
                return false;
            if (!Character.isLowerCase(b) && !Character.isUpperCase(b))
                return false;
            return Character.toLowerCase(a) == Character.toLowerCase(b);
        }
        /**
         * Recognises a field of the form "x, y" where y is a case variant of x, such as "A, a". On
         * success it narrows offset and length to one letter, to y when flag 4 is set and to x
         * otherwise. On failure offset and length are left alone.
         */
        boolean matchPattern(byte[] data, TimestampHolder offset, TimestampHolder length) {
            Debug2.assertTrue((flags & 2) != 0);
            int pos = (int) offset.value;
            char[] x = new char[1];
            char[] y = new char[1];
            int diff;
            if ((flags & 0x20) != 0) {
                // In UTF-8 mode each step needs bytes left after it, and the space may also be
                // U+00A0.
                diff = decodeUtf8Char(data, pos, x);
                if (diff >= length.value) {
                    return false;
                }
                diff += decodeUtf8Char(data, pos + diff, y);
                if (diff >= length.value || y[0] != ',')
                    return false;
                diff += decodeUtf8Char(data, pos + diff, y);
                if (diff >= length.value)
                    return false;
                if (y[0] != ' ' && y[0] != 0xA0)
                    return false;
                pos += diff;
                diff = decodeUtf8Char(data, pos, y);

            } else {
                // The pattern "x, y" needs exactly four bytes.
                if (length.value < 4)
                    return false;
                x[0] = (char) (data[pos] & 0xFF);
                if (data[pos + 1] != ',')
                    return false;
                if (data[pos + 2] != ' ') {
                    return false;
                }
                pos += 3;
                y[0] = (char) (data[pos] & 0xFF);
                diff = 1;
            }
            // y must end exactly at the field end: for "A, a" at offset 0 this gives 3 + 1 = 4 = 0
            // + 4, while "A, ab" fails.
            if (pos + diff != offset.value + length.value)
                return false;
            if (!charsMatch(x[0], y[0]))
                return false;
            if ((flags & 4) != 0) {
                offset.value = pos;
                length.value = diff;
            } else {
                // When x is kept, its length is one byte, or its UTF-8 length in UTF-8 mode.
                length.value = 1;
                if ((flags & 0x20) != 0) {
                    length.value = decodeUtf8Char(data,
                            (int) offset.value, x);
                }
            }
            return true;
        }

        /**
         * Returns the next character outside any skip span. Reading a mapped opening character
         * starts skipping until its closing character, which is dropped too; with '(' to ')',
         * "ab(cd)e" yields 'a', 'b', 'e'. Reaching the end (0) inside a span returns 0.
         */
        char nextChar(Cursor2 r, Mapping mappings) {
            boolean match = false;
            char match_val = 0;
            for (;;) {
                char ch = r.read();
                if (ch >= 0xd800 && ch <= 0xdfff) {
                    Debug2.assertTrue(false);
                    char ch2 = r.read();
                    // 110110yyyyyyyyyy 110111xxxxxxxxxx
                    // = 110110wwwwyyyyyy 110111xxxxxxxxxx
                    if (ch <= 0xdbff && (ch2 >= 0xdc00 && ch2 <= 0xdfff)) {
                        ch = (char) (((ch & 0x03FF) << 10) | (ch2 & 0x03FF));
                    } else {
                        // This is junk data. Skip it.
                        Debug2.assertTrue(false);
                    }

                }
                if (match && ch == 0) {
                    return ch;
                }
                if (match && ch == match_val) {
                    match = false;
                    continue;
                }
                Mapping p = mappings;
                for (; p != null;p = p.next) { if (p.ch == ch) {
                    match_val = p.value;
                    match = true;
                    break;
                }
                }
                if (!match) {
                    return ch;
                }
            }
        }

        protected boolean matchPrefix(Table table, byte[] s1, byte[] s2) {

            // Checks whether s2 is a prefix of s1 under this table's weights.
            int len1 = s1.length;
            int len2 = s2.length;
            if (len1 < len2)
                return false;
            // k1 walks the candidate prefix s2 and k2 the full s1, with the same entries and
            // mappings.
            Cursor2 k1 = new Cursor2(table.entries, s2, 0, len2,
                    (flags & 0x20) != 0);
            Cursor2 k2 = new Cursor2(table.entries, s1, 0, len1,
                    (flags & 0x20) != 0);
            long w1 = 0;
            long w2 = 0;
            char ch1, ch2;
            // At most len2 steps, one per byte of s2; the prefix holds once s2's cursor returns 0,
            // or when every step has equal weights.
            for (int i = 0; i < len2;++i) { ch1 = nextChar(k1, table.mappings);
            ch2 = nextChar(k2, table.mappings);
            // The whole prefix has matched.
            if (ch1 == 0)
                return true;
            // U+3005 and U+30FC take a weight derived from the previous character.
            if (w1 != 0 && ch1 == '\u3005') {
                w1 -= 1;
            } else if (w1 != 0 && ch1 == '\u30fc') {
                w1 += 1;
            } else
                w1 = lookupWeight(table, ch1) << 1;
            if (w2 != 0 && ch2 == '\u3005') {
                w2 -= 1;
            } else if (w2 != 0 && ch2 == '\u30fc') {
                w2 += 1;
            } else
                w2 = lookupWeight(table, ch2) << 1;
            // A differing weight ends the match. Equal weights at or below zero, as when both
            // reach a char 0 that lies in no range, count as matched.
            if (w1 != w2)
                return false;
            else if (0L >= w1)
                return true;
        }
            return true;
        }

        /**
         * Runs matchPrefix over the tables in order. Returns true once more than levelLimit tables
         * have been passed, and false at the first table whose prefix test fails.
         */
        boolean matchTables(byte[] s1, byte[] s2) {
            Table t = head;
            int level = 0;
            for (; t != null;t = t.next) {
                if (++level > levelLimit)
                    return true;
                boolean v = matchPrefix(t, s1, s2);
                if (!v)
                    return v;
            }
            return false;
        }

        /**
         * Scans the ascending ranges and stops early once ch falls before a range start. Inside a
         * run the weight is value plus the distance from start; a character in no run weighs its
         * own code.
         */
        long lookupWeight(Table t, char ch) {
            RangeEntry p = t.ranges;
            for (; p != null;p = p.next) { if (ch < p.start) {
                break;
            } else if (ch < p.start + p.length) {
                return p.value + (ch - p.start);
            }
        }
            return ch;
        }

        /**
         * Compares two fields under one table, character by character, after substitution and
         * skipping. Weights are doubled so the odd values between them stay free: U+3005 after a
         * character weighing 2w gets 2w - 1, and U+30FC gets 2w + 1, placing them just below and
         * above a repeat of that character. When the previous weight is zero, as at the start,
         * they take their own looked-up weight. Returns the difference of the first unequal pair.
         */
        protected int compareTable(Table t, byte[] s1, int offset1,
                                   int length1, byte[] s2, int offset2, int length2) {
            Cursor2 k1 = new Cursor2(t.entries, s1, offset1, length1,
                    (flags & 0x20) != 0);
            Cursor2 k2 = new Cursor2(t.entries, s2, offset2, length2,
                    (flags & 0x20) != 0);
            long w1 = 0;
            long w2 = 0;
            char ch1, ch2;

            for (;;) {
                ch1 = nextChar(k1, t.mappings);

                ch2 = nextChar(k2, t.mappings);

                if (w1 != 0 && ch1 == '\u3005') {
                    w1 -= 1;
                } else if (w1 != 0 && ch1 == '\u30fc') {
                    w1 += 1;
                } else
                    w1 = lookupWeight(t, ch1) << 1;

                if (w2 != 0 && ch2 == '\u3005') {
                    w2 -= 1;
                } else if (w2 != 0 && ch2 == '\u30fc') {
                    w2 += 1;
                } else
                    w2 = lookupWeight(t, ch2) << 1;

                if (w1 != w2)
                    return (int) (w1 - w2);
                // Equal non-positive weights end as equal; this happens when both cursors return 0
                // and char 0 lies in no range.
                if (0L >= w1)
                    return 0;
            }
        }

        /**
         * Same as compareWithFlags with decide always on.
         */
        int compareFrom(byte[] s1, int offset1, int length1, byte[] s2,
                        int offset2, int length2, boolean strict) {
            return compareWithFlags(s1, offset1, length1, s2, offset2,
                    length2, strict, true);
        }

        /**
         * Splits a number off each field (a leading "n." with flag 0x10, else a trailing "(n)").
         * With flag 2 it then reduces an "x, y" field to one letter and sets that field's number
         * to -1. Next it compares table by table. When every counted table is equal and decide is
         * set, the numbers decide: "x(2)" against "x(10)" gives 2 - 10 = -8.
         */
        int compareWithFlags(byte[] s1, int offset1, int length1, byte[] s2,
                             int offset2, int length2, boolean strict, boolean decide) {
            TimestampHolder offset = new TimestampHolder();
            TimestampHolder length = new TimestampHolder();
            TimestampHolder number1 = new TimestampHolder();
            TimestampHolder number2 = new TimestampHolder();
            if ((flags & 0x10) != 0) {
                offset.value = offset1;
                length.value = length1;
                parseNumber(s1, offset, length,
                        number1);
                length1 = (int) length.value;
                offset1 = (int) offset.value;
                offset.value = offset2;
                length.value = length2;
                parseNumber(s2, offset, length,
                        number2);
                length2 = (int) length.value;
                offset2 = (int) offset.value;
            } else {
                length.value = length1;
                // parseOffset only shortens the length; the offset stays where it was.
                parseOffset(s1, offset1, length, number1);
                length1 = (int) length.value;
                length.value = length2;
                parseOffset(s2, offset2, length, number2);
                length2 = (int) length.value;
            }
            if ((flags & 2) != 0) {
                length.value = length1;
                offset.value = offset1;
                if (matchPattern(s1, offset, length)) {
                    offset1 = (int) offset.value;
                    length1 = (int) length.value;
                    number1.value = -1;
                }
                length.value = length2;
                offset.value = offset2;
                if (matchPattern(s2, offset, length)) {
                    offset2 = (int) offset.value;
                    length2 = (int) length.value;
                    number2.value = -1;
                }
            }
            Table t = head;
            int level = 0;
            for (; t != null;t = t.next) {
                // Without strict, only the first levelLimit tables count.
                if (!strict) {
                    // A non-strict comparison that stops here reports equal without consulting the
                    // numbers.
                    if (++level > levelLimit)
                        return 0;
                }
                int w = compareTable(t, s1, offset1, length1, s2, offset2,
                        length2);
                if (w != 0)
                    return w;
            }
            if (decide)
                return (int) (number1.value - number2.value);
            return 0;
        }

        int compareSimple(byte[] s1, byte[] s2, boolean strict) {
            return compareFrom(s1, 0, s1.length, s2, 0, s2.length, strict);
        }

        /**
         * Compares whole arrays: strict uses every table, and decide lets the split-off numbers
         * break ties.
         */
        public int compare(byte[] s1, byte[] s2, boolean strict, boolean decide) {
            return compareWithFlags(s1, 0, s1.length, s2, 0, s2.length, strict,
                    decide);
        }

        /**
         * Clears the chain so that only the tables the rules define exist; loadCollation then
         * picks the binary or text format.
         */
        public RuleCollator(byte[] rules) throws CodecException {
            head = null;
            tail = null;
            loadCollation(rules);
        }
        }
