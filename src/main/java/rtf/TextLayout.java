package rtf;

/**
 * Lays a Document out within bounds: a line box (LineBoxLayout) for each paragraph (kind 2) and
 * for each run of inline nodes in the other blocks (0 root, 8 list, 9 list entry, 12 block),
 * stacked from the top; a block with margins (properties flag 2) indents what it holds. Offsets
 * count the characters of the document in order (see Document.getLength); lines are numbered
 * through all boxes.
 */
public class TextLayout
{
	final TextRenderer renderer;

	final StorageLocations painter;

	final Rect2 bounds;

	Document document;

	/** First line box; the others are its siblings. */
	LayoutBox first;

	LayoutBox last;

	/** Bottom of the boxes placed so far. */
	int bottom;

	int contentWidth;

	/**
	 * @param images  gives the images of the document (null: no images)
	 * @param darkMode colours are shown for a dark background
	 */
	public TextLayout( TextRenderer renderer, Rect2 bounds, ImageLoader images, boolean darkMode )
	{
		this.renderer = renderer;
		this.bounds = bounds;
		painter = new StorageLocations( renderer, images, darkMode );
	}

	public void setWidth( int width )
	{
		bounds.right = bounds.left + width;
		relayout();
	}

	public void setDocument( Document document )
	{
		this.document = document;
		relayout();
	}

	public Document getDocument()
	{
		return document;
	}

	public void setImageLoader( ImageLoader images )
	{
		painter.images = images;
	}

	/**
	 * Marks the characters from start up to end as selected.
	 */
	public void setSelection( int start, int end )
	{
		painter.selectionStart = start;
		painter.selectionEnd = end;
	}

	/**
	 * Lays the document out again, as after a change of width or font.
	 */
	public void relayout()
	{
		for( LayoutBox box = first; box != null; box = box.next )
			box.release();
		first = last = null;
		bottom = bounds.top;
		contentWidth = 0;
		if( document != null )
			build( document, bounds.left, bounds.right );
	}

	void build( Document block, int left, int right )
	{
		TextProperties props = block.getProperties();
		boolean margins = props != null && ( props.presentFlags & 2 ) != 0;
		if( margins )
		{
			left += props.tabPosition;
			right -= props.rightIndent;
			bottom += props.topSpacing;
		}
		if( block.kind() == 2 )
			add( LineBoxLayout.create( block ), after( block ), left, right );
		else
		{
			Document run = null;
			for( Document n = block.firstChild(); n != null; n = n.nextSibling() )
			{
				if( !isBlock( n ) )
				{
					if( run == null )
						run = n;
					continue;
				}
				if( run != null )
					add( LineBoxLayout.create( run ), n, left, right );
				run = null;
				build( n, left, right );
			}
			if( run != null )
				add( LineBoxLayout.create( run ), after( block ), left, right );
		}
		if( margins )
			bottom += props.bottomSpacing;
	}

	void add( LineBoxLayout box, Document end, int left, int right )
	{
		box.end = end;
		box.setPosition( left, bottom );
		box.width = right - left;
		box.breakLines( painter );
		bottom += box.getHeight();
		contentWidth = Math.max( contentWidth, left + box.getAdvance() );
		if( last == null )
			first = box;
		else
		{
			last.next = box;
			box.previous = last;
		}
		last = box;
	}

	static boolean isBlock( Document n )
	{
		int kind = n.kind();
		return kind == 0 || kind == 2 || kind == 8 || kind == 9 || kind == 12;
	}

	/**
	 * The node after n and its children in document order, or null.
	 */
	static Document after( Document n )
	{
		for( ; n != null; n = n.getParent() )
			if( n.nextSibling() != null )
				return n.nextSibling();
		return null;
	}

	public int getHeight()
	{
		return bottom - bounds.top;
	}

	/**
	 * Right edge of the widest line.
	 */
	public int getContentWidth()
	{
		return contentWidth;
	}

	/**
	 * Paints what lies in clip (layout coordinates).
	 */
	public void draw( Rect2 clip )
	{
		renderer.resetColors();
		for( LayoutBox box = first; box != null; box = box.next )
		{
			if( box.getY() > clip.bottom || box.getY() + box.getHeight() < clip.top )
				continue;
			box.paint( clip, painter, null, null );
			for( LayoutBox child = box.getFirstChild(); child != null; child = child.next )
				child.paint( clip, painter, null, null );
		}
	}

	/**
	 * The offset of the character at x, y. Not exact: the nearest place on the nearest line; exact:
	 * -1 unless a character is there.
	 */
	public int offsetAt( int x, int y, boolean exact )
	{
		int start = 0;
		LayoutBox box = first;
		if( box == null )
			return exact ? -1 : 0;
		while( box.next != null && box.getY() + box.getHeight() <= y )
		{
			start += box.getSize();
			box = box.next;
		}
		HitResult hit = new HitResult();
		if( box.hitTest( painter, x, y, hit, exact ) == null )
			return -1;
		for( Document n = box.getNode(); n != hit.node; n = n.getNext() )
			start += n.getLength();
		return start + hit.offset;
	}

	/**
	 * Where the caret at offset goes: x, and y at the top of its text.
	 */
	public Position getCursorRect( int offset )
	{
		for( LayoutBox box = first; box != null; box = box.next )
		{
			if( offset < box.getSize() || box.next == null )
				return box.getCursorRect( painter, offset );
			offset -= box.getSize();
		}
		return new Position( bounds.left, bounds.top );
	}

	public int getLineCount()
	{
		int count = 0;
		for( LayoutBox box = first; box != null; box = box.next )
			count += box.getLineCount();
		return count;
	}

	public LineBoxLayout.LineInfo getLine( int line )
	{
		for( LayoutBox box = first; box != null; box = box.next )
		{
			if( line < box.getLineCount() )
				return (LineBoxLayout.LineInfo) ( (LineBoxLayout) box ).lines.elementAt( line );
			line -= box.getLineCount();
		}
		return null;
	}

	/**
	 * The line holding offset.
	 */
	public int getLineAt( int offset )
	{
		int line = 0;
		for( LayoutBox box = first; box != null; box = box.next )
		{
			for( int i = 0; i < box.getLineCount(); i++, line++ )
			{
				offset -= box.getLineLength( i );
				if( offset < 0 )
					return line;
			}
		}
		return Math.max( line - 1, 0 );
	}

	public int getLineTop( int line )
	{
		for( LayoutBox box = first; box != null; box = box.next )
		{
			int top = box.getY();
			for( int i = 0; i < box.getLineCount(); i++, line-- )
			{
				if( line == 0 )
					return top;
				top += box.getLineHeight( i );
			}
		}
		return bottom;
	}

	/**
	 * The last line that ends within the bounds (the first, if none does).
	 */
	public int getLastLine()
	{
		int last = 0;
		int line = 0;
		for( LayoutBox box = first; box != null; box = box.next )
		{
			int lineBottom = box.getY();
			for( int i = 0; i < box.getLineCount(); i++, line++ )
			{
				lineBottom += box.getLineHeight( i );
				if( lineBottom > bounds.bottom )
					return last;
				last = line;
			}
		}
		return last;
	}

	/**
	 * The characters of the document: a line break is '\n', an image U+FFFC.
	 */
	public char[] getText()
	{
		StringBuilder text = new StringBuilder();
		for( Document n = document; n != null; n = n.getNext() )
		{
			if( n.kind() == 1 && n.getText() != null )
				text.append( n.getText() );
			else if( n.getLength() > 0 )
				text.append( n.kind() == 10 ? '\n' : '\uFFFC' );
		}
		char[] chars = new char[ text.length() ];
		text.getChars( 0, chars.length, chars, 0 );
		return chars;
	}
}
