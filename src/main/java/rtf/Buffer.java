package rtf;

/**
 * Reads the byte grammar of articles, style tables, collation rules and data streams, and tells a
 * Listener what it reads. Input may come in pieces of any size: a partly read token waits in the
 * buffer for the rest.
 *
 * <pre>
 * The input is one element. Lengths are unsigned big-endian.
 *
 *   element := code element* 0x80         a group: listener.transition(code) is of kind 0
 *            | code len16 byte[len]       a value: listener.transition(code) is of kind 1
 *            | 0x81 len16 byte[len]       text, UTF-8
 *            | 0x82 len32 byte[len]       binary data
 *   code    := 0x00 .. 0x7F
 *
 * Listener calls: a group gives onBegin(code), its elements, onEnd(code); a value
 * onValue(code, bytes); text onText(bytes); data beginBlock(len), then write(bytes) as they
 * arrive (or Block.write, if beginBlock returned a Block).
 *
 * Faults (RtfException): a code the listener does not know, or a byte 0x83-0xFF where an element
 * starts (3); 0x80 with no group open, or groups nested deeper than 32 (4). Input that ends
 * inside the element is truncated: process then still wants more, and parse reports it.
 *
 * Codes:
 *   articles (DocumentBuilder): groups 0-15 are nodes of that kind: 0 root, 1 text, 2 paragraph,
 *     3 span, 7 link, 8 list, 9 list entry, 10 line break, 11 separator, 12 block, 13 image;
 *     values 16-31 set attribute code-16 of the node: 1 link target (rec://offset/length for a
 *     record), 2 name (anchor), 3 dictionary, 4 image name. Text adds a text node (or fills a
 *     kind 1 node). The style words below set the node's own properties, and 77 copies the
 *     named style into them (put it first).
 *   style tables (RtfHandler): group 64 is the table (emptied first), group 65 one style in it;
 *     values 66-95 its properties, integers of 1-4 bytes, 77 its name (UTF-8); see
 *     RtfHandler.applyProperty, and StorageLocations for how the layout reads them.
 *   collation rules (RuleCollator.RuleHandler): groups 0 root, 2 table, 3 mapping, 6 entry,
 *     9 range; values 1 flags, 13 level limit, 4/5, 7/8 and 10/11/12 of those groups.
 *   data streams (StreamDecoder): one data element.
 *
 * Example, the link "cat" to record 120 (35 bytes long) in a paragraph of an article:
 *   00 02 07 11 00 0C 'rec://120/35' 81 00 03 'cat' 80 80 80
 * A style table with one bold style "hw":
 *   40 41 4D 00 02 'hw' 54 00 01 02 80 80
 * </pre>
 *
 * Stored articles are raw deflate streams of these bytes (see app.codec.InflaterDecoder).
 */
public class Buffer {

	/**
	 * What a code is to a listener: kind 0 opens a group, kind 1 carries a value.
	 */
	public static class Transition {

		public final int code;

		public final int kind;

		public Transition( int code, int kind ) {
			this.code = code;
			this.kind = kind;
		}
	}

	/**
	 * A Transition under the name RtfHandler uses.
	 */
	public static class ControlWord extends Transition {

		public ControlWord( int code, int kind ) {
			super( code, kind );
		}
	}

	/**
	 * Takes the bytes of one data element in place of Listener.write.
	 */
	public interface Block {

		void write( byte[] data, int off, int len );
	}

	static final int MAX_DEPTH = 32;

	Listener listener;

	/** Codes of the open groups. */
	int[] groups = new int[ MAX_DEPTH ];

	int depth;

	/** Code or marker of the element being read; -1 between elements. */
	int token;

	/** Length bytes still to read. */
	int need;

	/** Length of the element's bytes; while they are read, those still to come (data). */
	int length;

	/** Bytes of a value or text read so far. */
	byte[] body = new byte[ 64 ];

	int have;

	Block block;

	/** The element is complete. */
	boolean done;

	public Buffer() {
		reset();
	}

	public void setListener( Listener listener ) {
		this.listener = listener;
	}

	/**
	 * Forgets any partly read input, to start again with a new element.
	 */
	public void reset() {
		depth = 0;
		token = -1;
		need = 0;
		block = null;
		done = false;
	}

	/**
	 * Reads a whole input.
	 *
	 * @return true if it is faulty or truncated.
	 */
	public boolean parse( byte[] data ) {
		reset();
		try {
			return process( data, data.length );
		}
		catch( RtfException ex ) {
			return true;
		}
	}

	/**
	 * Reads the next len bytes of the input.
	 *
	 * @return true while the element is not complete; bytes after its end are not read.
	 */
	public boolean process( byte[] data, int len ) {
		int i = 0;
		while( i < len && !done ) {
			if( token < 0 ) {
				startElement( data[ i++ ] & 0xFF );
			}
			else if( need > 0 ) {
				length = ( length << 8 ) | ( data[ i++ ] & 0xFF );
				if( --need == 0 )
					startBody();
			}
			else if( token == 0x82 ) {
				int n = Math.min( len - i, length );
				if( block != null )
					block.write( data, i, n );
				else
					listener.write( data, i, n );
				i += n;
				length -= n;
				if( length == 0 )
					endElement();
			}
			else {
				int n = Math.min( len - i, length - have );
				System.arraycopy( data, i, body, have, n );
				i += n;
				have += n;
				if( have == length )
					endBody();
			}
		}
		return !done;
	}

	void startElement( int b ) {
		if( b == 0x80 ) {
			if( depth == 0 )
				throw new RtfException( 4 );
			listener.onEnd( groups[ --depth ] );
			if( depth == 0 )
				done = true;
			return;
		}
		if( b == 0x81 || b == 0x82 ) {
			token = b;
			need = b == 0x81 ? 2 : 4;
			length = 0;
			return;
		}
		Transition t = b < 0x80 ? listener.transition( b ) : null;
		if( t == null )
			throw new RtfException( 3 );
		if( t.kind == 0 ) {
			if( depth == MAX_DEPTH )
				throw new RtfException( 4 );
			groups[ depth++ ] = b;
			listener.onBegin( b );
			return;
		}
		token = b;
		need = 2;
		length = 0;
	}

	void startBody() {
		if( token == 0x82 ) {
			block = listener.beginBlock( length );
			if( length == 0 )
				endElement();
			return;
		}
		have = 0;
		if( body.length < length )
			body = new byte[ length ];
		if( length == 0 )
			endBody();
	}

	void endBody() {
		if( token == 0x81 )
			listener.onText( body, 0, length );
		else
			listener.onValue( token, body, 0, length );
		endElement();
	}

	void endElement() {
		token = -1;
		block = null;
		if( depth == 0 )
			done = true;
	}
}
