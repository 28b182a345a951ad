package rtf;

import android.view.View;

import java.util.BitSet;

import app.ads2.TimestampHolder;

/**
 * The article as it is read in a view: the view's scroll position over a TextLayout, the caret
 * and selection, and what lies at an offset (links, words, anchors). Offsets as in TextLayout.
 */
public class ProfileManager
{
	/**
	 * A link or a word: where it starts, its length, and the link node (null for a word).
	 */
	public static class Match
	{
		public final int start;

		public final int length;

		public final Document link;

		Match( int start, int length, Document link )
		{
			this.start = start;
			this.length = length;
			this.link = link;
		}
	}

	/**
	 * A word of the article, with the node it is in.
	 */
	public static class Location
	{
		final Document node;

		final String word;

		Location( Document node, String word )
		{
			this.node = node;
			this.word = word;
		}

		/**
		 * The address that opens the word's article: the dictionary named by attribute attr of
		 * the node or its nearest ancestor that has it, then "?article&open&txt=" and the word.
		 */
		public String toUrl( int attr )
		{
			String dictionary = attributeOf( node, attr );
			return ( dictionary == null ? "" : dictionary ) + "?article&open&txt=" + word;
		}
	}

	final View view;

	final TextLayout layout;

	char[] text = new char[ 0 ];

	/** Offsets where the text of a new block starts: no word goes on across them. */
	final BitSet blockStarts = new BitSet();

	/** The end of the selection that stays while the caret moves. */
	int anchor;

	int caret;

	public ProfileManager( View view, TextLayout layout )
	{
		this.view = view;
		this.layout = layout;
	}

	/**
	 * Starts over after the layout got a new document.
	 */
	public void reset()
	{
		text = layout.getText();
		blockStarts.clear();
		int offset = 0;
		Document block = null;
		for( Document n = layout.getDocument(); n != null; n = n.getNext() )
		{
			if( n.getLength() == 0 )
				continue;
			Document b = n;
			while( b.getParent() != null && !TextLayout.isBlock( b ) )
				b = b.getParent();
			if( b != block && offset > 0 )
				blockStarts.set( offset );
			block = b;
			offset += n.getLength();
		}
		setCaret( 0, false );
	}

	public void setCaret( int position, boolean extend )
	{
		caret = Math.max( 0, Math.min( position, text.length ) );
		if( !extend )
			anchor = caret;
		layout.setSelection( getSelectionStart(), getSelectionStart() + getSelectionLength() );
		view.invalidate();
	}

	public int getCaretPosition()
	{
		return caret;
	}

	public int getSelectionStart()
	{
		return Math.min( anchor, caret );
	}

	public int getSelectionLength()
	{
		return Math.abs( caret - anchor );
	}

	boolean inWord( int i )
	{
		return Character.isLetterOrDigit( text[ i ] );
	}

	/** Character i goes on with the word of the character before it. */
	boolean joins( int i )
	{
		return i > 0 && i < text.length && inWord( i - 1 ) && inWord( i ) && !blockStarts.get( i );
	}

	boolean wordStart( int i )
	{
		return inWord( i ) && !joins( i );
	}

	/**
	 * Moves the caret to the start of the next word, count times; false if there is none.
	 */
	public boolean nextWord( int count, boolean extend )
	{
		int p = caret;
		for( ; count > 0; count-- )
		{
			do
				p++;
			while( p < text.length && !wordStart( p ) );
			if( p >= text.length )
				return false;
		}
		setCaret( p, extend );
		return true;
	}

	/**
	 * Moves the caret to the start of the word before it, count times; false if there is none.
	 */
	public boolean previousWord( int count, boolean extend )
	{
		int p = caret;
		for( ; count > 0; count-- )
		{
			do
				p--;
			while( p >= 0 && !wordStart( p ) );
			if( p < 0 )
				return false;
		}
		setCaret( p, extend );
		return true;
	}

	public boolean nextLine( int count, boolean extend )
	{
		return moveLines( count, extend );
	}

	public boolean previousLine( int count, boolean extend )
	{
		return moveLines( -count, extend );
	}

	boolean moveLines( int count, boolean extend )
	{
		int line = layout.getLineAt( caret ) + count;
		if( line < 0 || line >= layout.getLineCount() )
			return false;
		setCaret( layout.offsetAt( layout.getCursorRect( caret ).x, layout.getLineTop( line ) + 1, false ), extend );
		return true;
	}

	/** Offset at the top left of the view. */
	public int getVisibleStart()
	{
		return layout.offsetAt( view.getScrollX(), view.getScrollY(), false );
	}

	/** Offset at the bottom right of the view. */
	public int getVisibleEnd()
	{
		return layout.offsetAt( view.getScrollX() + view.getWidth(), view.getScrollY() + view.getHeight(), false );
	}

	public int getScrollPosition()
	{
		return getVisibleStart();
	}

	/**
	 * Scrolls the view to y (clamped to the document); the caret follows to the top of the view
	 * if moveCaret. False if the view did not move.
	 */
	public boolean scrollTo( int y, boolean moveCaret, boolean extend )
	{
		y = Math.max( 0, Math.min( y, layout.getHeight() - view.getHeight() ) );
		if( y == view.getScrollY() )
			return false;
		view.scrollTo( view.getScrollX(), y );
		if( moveCaret )
			setCaret( getVisibleStart(), extend );
		return true;
	}

	public boolean scrollPageDown( boolean moveCaret, boolean extend )
	{
		return scrollTo( view.getScrollY() + view.getHeight(), moveCaret, extend );
	}

	public boolean scrollPageUp( boolean moveCaret, boolean extend )
	{
		return scrollTo( view.getScrollY() - view.getHeight(), moveCaret, extend );
	}

	/**
	 * Moves the view dx to the left (negative: to the right), within the widest line.
	 *
	 * @return how far it moved
	 */
	public int scrollHorizontally( int dx )
	{
		int x = Math.max( 0, Math.min( view.getScrollX() - dx, layout.getContentWidth() - view.getWidth() ) );
		int moved = view.getScrollX() - x;
		view.scrollTo( x, view.getScrollY() );
		return moved;
	}

	/**
	 * Scrolls the line of offset to the top of the view.
	 */
	public void scrollToOffset( int offset )
	{
		scrollTo( layout.getCursorRect( offset ).y, false, false );
	}

	/**
	 * The link at offset, or null.
	 */
	public Match getLinkAt( int offset )
	{
		for( Document n = nodeAt( offset ); n != null; n = n.getParent() )
			if( n.kind() == 7 )
				return new Match( offsetOf( n ), lengthOf( n ), n );
		return null;
	}

	/**
	 * The word at offset, or null.
	 */
	public Match getMatchAt( int offset )
	{
		if( offset < 0 || offset >= text.length || !inWord( offset ) )
			return null;
		int start = offset;
		int end = offset + 1;
		while( joins( start ) )
			start--;
		while( joins( end ) )
			end++;
		return new Match( start, end - start, null );
	}

	/**
	 * Attribute attr of the link at offset (or of its nearest ancestor that has it), or null.
	 */
	public String getLinkText( int offset, int attr )
	{
		Match link = getLinkAt( offset );
		return link == null ? null : attributeOf( link.link, attr );
	}

	/**
	 * Attribute attr of the node at offset or its nearest ancestor that has it, or null.
	 */
	public String getAttributeAt( int offset, int attr )
	{
		return attributeOf( nodeAt( offset ), attr );
	}

	/**
	 * The text from start; with lineBreaks line breaks stay '\n', else they become spaces.
	 */
	public String getTextRange( int start, int length, boolean lineBreaks )
	{
		String range = new String( text, start, length ).replace( "\uFFFC", "" );
		return lineBreaks ? range : range.replace( '\n', ' ' );
	}

	/**
	 * The word at offset; wordStart receives where it starts.
	 */
	public Location getLocation( int offset, TimestampHolder wordStart )
	{
		Match word = getMatchAt( offset );
		wordStart.value = word == null ? offset : word.start;
		return new Location( nodeAt( offset ), word == null ? "" : getTextRange( word.start, word.length, false ) );
	}

	/**
	 * Offset of the node with the given name (attribute 2), or -1.
	 */
	public int findAnchor( String name )
	{
		for( Document n = layout.getDocument(); n != null; n = n.getNext() )
			if( name.equals( n.getAttribute( 2 ) ) )
				return offsetOf( n );
		return -1;
	}

	Document nodeAt( int offset )
	{
		for( Document n = layout.getDocument(); n != null; n = n.getNext() )
		{
			if( offset < n.getLength() )
				return n;
			offset -= n.getLength();
		}
		return null;
	}

	int offsetOf( Document node )
	{
		int offset = 0;
		for( Document n = layout.getDocument(); n != node; n = n.getNext() )
			offset += n.getLength();
		return offset;
	}

	static int lengthOf( Document node )
	{
		int length = 0;
		Document end = TextLayout.after( node );
		for( Document n = node; n != end; n = n.getNext() )
			length += n.getLength();
		return length;
	}

	static String attributeOf( Document node, int attr )
	{
		for( Document n = node; n != null; n = n.getParent() )
			if( n.getAttribute( attr ) != null )
				return n.getAttribute( attr );
		return null;
	}
}
