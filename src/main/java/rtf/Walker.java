package rtf;

import android.graphics.Point;

/**
 * Walks lines of a LineBoxLayout span by span, a span being the part of one node on one line: it
 * works out the span's bounds and baseline, sets the painter's font for it and hands it to the
 * callback. Spans go left to right in text order; a span holding right-to-left text is flagged
 * so, and its text is left to the renderer to order.
 */
public class Walker
{
	public interface Callback
	{
		void onSpan( TextProperties properties, Rect2 rect, int baseline, char[] text, int textOffset, int textCount,
				boolean leftToRight, Point hotPos, Point cursorPos );
	}

	/**
	 * Where a walk stands: the node, the offset in it, and the offset from the start of the box.
	 */
	public static class Context
	{
		Document node;

		Document end;

		int offset;

		int start;

		/**
		 * Starts at the first node from node on that has characters, stopping before end (null:
		 * the end of the document).
		 */
		public void begin( Document node, Document end )
		{
			this.node = node;
			this.end = end;
			offset = 0;
			start = 0;
			if( node != null && node.getLength() == 0 && following( node ) != null )
				this.node = following( node );
		}

		/**
		 * Moves count characters on; a place at the end of a node is the start of the next one
		 * that has characters, except at the end of the walk.
		 */
		public void advance( int count )
		{
			offset += count;
			start += count;
			while( node != null && offset >= node.getLength() && following( node ) != null )
			{
				offset -= node.getLength();
				node = following( node );
			}
		}

		Document following( Document n )
		{
			for( n = n.getNext(); n != null && n != end; n = n.getNext() )
				if( n.getLength() > 0 )
					return n;
			return null;
		}

		public Document getNode()
		{
			return node;
		}

		public int getOffset()
		{
			return offset;
		}

		public int getStart()
		{
			return start;
		}
	}

	final LineBoxLayout box;

	final StorageLocations painter;

	final Callback callback;

	/** No span needs right-to-left handling. */
	final boolean simple;

	final Context context = new Context();

	public Walker( LineBoxLayout box, StorageLocations painter, Callback callback, boolean simple )
	{
		this.box = box;
		this.painter = painter;
		this.callback = callback;
		this.simple = simple;
	}

	public Context getContext()
	{
		return context;
	}

	public void walk( int first, int count )
	{
		paintRange( first, count, null, null );
	}

	/**
	 * Walks count lines from line first; the points go to the callback.
	 */
	public void paintRange( int first, int count, Point hotPos, Point cursorPos )
	{
		context.begin( box.getNode(), box.getEndNode() );
		int top = box.getY();
		for( int i = 0; i < first; i++ )
		{
			context.advance( box.getLineLength( i ) );
			top += box.getLineHeight( i );
		}

		TextProperties indent = new TextProperties();
		box.applyProperties( box.getNode(), indent, 1, painter );
		for( int i = first; i < first + count && i < box.getLineCount(); i++ )
		{
			LineBoxLayout.LineInfo line = (LineBoxLayout.LineInfo) box.lines.elementAt( i );
			int x = box.getX() + ( i == 0 ? box.indentFor( indent.fontNumber ) : 0 );
			for( int left = line.length; left > 0; )
			{
				Document node = context.getNode();
				int offset = context.getOffset();
				int n = Math.min( left, node.getLength() - offset );
				if( n <= 0 )
					break;

				TextProperties props = new TextProperties();
				box.applyProperties( node, props, 69840 | 0x200, painter );
				painter.setFont( props.borderWidth, props.alignment, props.styleFlags, props.borderStyle );

				char[] text = node.kind() == 1 ? node.getText() : null;
				LayoutBox child = box.findChildBox( node );
				int width = text != null ? painter.measureText( text, offset, n ) : child != null ? child.getAdvance() : 0;
				boolean ltr = simple || text == null || !hasSpecialChars( true, text, offset, n );

				callback.onSpan( props, new Rect2( x, top, width, line.height ), line.ascent + baselineShift( node, painter ),
						text, offset, n, ltr, hotPos, cursorPos );
				x += width;
				left -= n;
				context.advance( n );
			}
			top += line.height;
		}
	}

	/**
	 * True if the text holds characters written against the given direction.
	 */
	public static boolean hasSpecialChars( boolean leftToRight, char[] text, int start, int count )
	{
		for( int i = start; i < start + count; i++ )
		{
			byte d = Character.getDirectionality( text[ i ] );
			boolean rtl = d == Character.DIRECTIONALITY_RIGHT_TO_LEFT || d == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
			if( leftToRight ? rtl : d == Character.DIRECTIONALITY_LEFT_TO_RIGHT )
				return true;
		}
		return false;
	}

	/**
	 * How far the node's baseline is shifted down: frameY of the nearest node that sets it.
	 */
	public static int baselineShift( Document node, StorageLocations painter )
	{
		for( Document n = node; n != null; n = n.getParent() )
		{
			TextProperties props = n.getProperties();
			if( props != null && ( props.presentFlags & 0x80000 ) != 0 )
				return props.frameY;
		}
		return 0;
	}
}
