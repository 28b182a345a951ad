package rtf;

import android.text.TextUtils;

/**
 * Node of an article tree: a kind, children, text (kind 1), attributes by number and text
 * properties. Kinds: 0 root, 1 text, 2 paragraph, 3 span, 7 link, 8 list, 9 list entry,
 * 10 line break, 11 separator, 12 block, 13 image. Attributes: 1 link target, 2 name (anchor),
 * 3 dictionary, 4 image name. A text node counts its characters, a line break and an image one
 * each, other nodes none; these lengths make the offsets of the layout.
 */
public class Document {

	static final TextProperties DEFAULTS = TextProperties.createDefault();

	int kind;

	Document parent;

	Document first;

	Document last;

	Document next;

	char[] text;

	String[] attributes;

	TextProperties properties;

	Document( int kind ) {
		this.kind = kind;
	}

	public static Document create( int kind ) {
		return new Document( kind );
	}

	/**
	 * Adds a node of the given kind as the last child.
	 */
	public Document addChild( int kind ) {
		return append( new Document( kind ) );
	}

	/**
	 * Makes node the last child of this one.
	 *
	 * @return node
	 */
	public Document append( Document node ) {
		node.parent = this;
		node.next = null;
		if( last == null )
			first = node;
		else
			last.next = node;
		last = node;
		return node;
	}

	public int kind() {
		return kind;
	}

	public Document getParent() {
		return parent;
	}

	public Document firstChild() {
		return first;
	}

	public Document nextSibling() {
		return next;
	}

	/**
	 * The body: the last child (the list of a root, the sub-list of a list entry).
	 */
	public Document content() {
		return last;
	}

	/**
	 * The node after this one in document order: its first child, else the next sibling of it or
	 * of its nearest ancestor that has one.
	 */
	public Document getNext() {
		if( first != null )
			return first;
		for( Document n = this; n != null; n = n.parent )
			if( n.next != null )
				return n.next;
		return null;
	}

	public String getAttribute( int id ) {
		return attributes != null && id < attributes.length ? attributes[ id ] : null;
	}

	public void setAttribute( int id, String value ) {
		if( attributes == null || id >= attributes.length ) {
			String[] grown = new String[ id + 1 ];
			if( attributes != null )
				System.arraycopy( attributes, 0, grown, 0, attributes.length );
			attributes = grown;
		}
		attributes[ id ] = value;
	}

	public char[] getText() {
		return text;
	}

	public void setText( String value ) {
		text = value == null ? null : value.toCharArray();
	}

	public int getLength() {
		if( kind == 1 )
			return text == null ? 0 : text.length;
		return kind == 10 || kind == 13 ? 1 : 0;
	}

	public boolean endsLine() {
		return kind == 10;
	}

	/**
	 * The node's own properties, or null.
	 */
	public TextProperties getProperties() {
		return properties;
	}

	public void setProperties( TextProperties props ) {
		properties = props;
	}

	/**
	 * Fills the properties of mask that props lacks from this node, then its ancestors, then the
	 * defaults; the nearest node that has one gives it (see TextProperties.mergeFrom for which
	 * can be inherited).
	 */
	public void readProperties( TextProperties props, int mask ) {
		for( Document n = this; n != null; n = n.parent )
			if( n.properties != null )
				props.mergeFrom( n.properties, mask );
		props.mergeFrom( DEFAULTS, mask );
	}

	/**
	 * A text node gives its text; any other node its subtree as HTML.
	 */
	@Override
	public String toString() {
		if( kind == 1 )
			return text == null ? "" : new String( text );
		StringBuilder html = new StringBuilder();
		appendHtml( html );
		return html.toString();
	}

	void appendHtml( StringBuilder html ) {
		if( kind == 1 ) {
			html.append( TextUtils.htmlEncode( toString() ) );
			return;
		}
		if( kind == 10 ) {
			html.append( "<br>" );
			return;
		}
		String tag = null;
		switch( kind ) {
			case 2: tag = "p"; break;
			case 3: tag = "span"; break;
			case 7: tag = "a"; break;
			case 8: tag = "ul"; break;
			case 9: tag = "li"; break;
			case 12: tag = "div"; break;
			case 13: tag = "img"; break;
		}
		if( tag != null ) {
			html.append( '<' ).append( tag );
			if( kind == 7 && getAttribute( 1 ) != null )
				html.append( " href=\"" ).append( TextUtils.htmlEncode( getAttribute( 1 ) ) ).append( '"' );
			html.append( '>' );
		}
		for( Document n = first; n != null; n = n.next )
			n.appendHtml( html );
		if( tag != null )
			html.append( "</" ).append( tag ).append( '>' );
	}
}
