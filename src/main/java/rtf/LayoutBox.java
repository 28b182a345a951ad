package rtf;

import android.graphics.Point;

import app.ads2.TimestampHolder;
import app.dialogs.ThemeActivity;

/**
 * A box of the article layout: the nodes from node up to (not including) the end node, placed at
 * x, y in layout units. TextLayout stacks the line boxes as siblings; a line box holds a child box
 * for each image in it. length counts the characters of the box's nodes.
 */
public abstract class LayoutBox
{
	/** Step of the first-line indent. */
	static final int INDENT = 16;

	Document node;

	Document end;

	int length;

	int x;

	int y;

	int width;

	int height;

	/** Width taken on a line (a line box: its widest line). */
	int advance;

	/** Height above the baseline, for a box placed on a line. */
	int ascent;

	LayoutBox parent;

	LayoutBox firstChild;

	LayoutBox next;

	LayoutBox previous;

	LayoutBox( Document node )
	{
		this.node = node;
	}

	/**
	 * Works out the lines and size of the box; false if it could not.
	 */
	public abstract boolean breakLines( StorageLocations painter );

	/**
	 * Fills the box with the background colour of its node, if it has one.
	 */
	void paint( Rect2 clip, StorageLocations painter, Point mousePoint, Point cursorPoint )
	{
		TextProperties props = node.getProperties();
		if( props != null && ( props.presentFlags & 0x400 ) != 0 )
		{
			painter.setFillColor( ThemeActivity.mapDarkColor( painter.isDarkMode(), props.backgroundColor ) );
			painter.fillRect( x, y, x + width, y + height );
		}
	}

	/**
	 * Adds the widest line to maxWidth and all lines together to totalWidth; here, those of the
	 * child boxes.
	 */
	public void measure( StorageLocations painter, TimestampHolder maxWidth, TimestampHolder totalWidth )
	{
		for( LayoutBox child = firstChild; child != null; child = child.next )
			child.measure( painter, maxWidth, totalWidth );
	}

	/**
	 * The box and the place in it at x, y; here the start of the box.
	 */
	public LayoutBox hitTest( StorageLocations painter, int x, int y, HitResult result, boolean placement )
	{
		result.node = node;
		result.offset = 0;
		return this;
	}

	/**
	 * The box holding offset seek of this box; absRem receives the offset in it.
	 */
	public LayoutBox positionAt( int seek, TimestampHolder absRem )
	{
		absRem.value = seek;
		return this;
	}

	public Position getCursorRect( StorageLocations painter, int offset )
	{
		return new Position( x, y );
	}

	/** A box without lines of its own counts as one line. */
	public int getLineCount()
	{
		return 1;
	}

	public int getLineHeight( int which )
	{
		return height;
	}

	public int getLineLength( int which )
	{
		return length;
	}

	/**
	 * Lets go of what the box holds.
	 */
	public void release()
	{
		for( LayoutBox child = firstChild; child != null; child = child.next )
			child.release();
		firstChild = null;
	}

	public Document getNode()
	{
		return node;
	}

	Document getEndNode()
	{
		return end;
	}

	/**
	 * The node after n in document order, or null at the end of the box.
	 */
	Document nextNode( Document n, Document end )
	{
		Document next = n.getNext();
		return next == end ? null : next;
	}

	/**
	 * Makes the child boxes of the images of the box that have none yet.
	 */
	void prepare( StorageLocations painter )
	{
		for( Document n = node; n != null; n = nextNode( n, end ) )
		{
			if( n.kind() != 13 )
				continue;
			LayoutBox child = firstChild;
			while( child != null && child.node != n )
				child = child.next;
			if( child == null )
				addChild( new ImageBox( n, painter.loadImage( n.getAttribute( 4 ) ) ) );
		}
	}

	void addChild( LayoutBox child )
	{
		child.parent = this;
		LayoutBox last = firstChild;
		if( last == null )
			firstChild = child;
		else
		{
			while( last.next != null )
				last = last.next;
			last.next = child;
			child.previous = last;
		}
	}

	void applyProperties( Document n, TextProperties props, int mask, StorageLocations painter )
	{
		n.readProperties( props, mask );
	}

	int indentFor( int steps )
	{
		return steps * INDENT;
	}

	public int getSize()
	{
		return length;
	}

	public LayoutBox getParent()
	{
		return parent;
	}

	public LayoutBox getFirstChild()
	{
		return firstChild;
	}

	public LayoutBox getNextSibling()
	{
		return next;
	}

	public LayoutBox getPreviousSibling()
	{
		return previous;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public int getAdvance()
	{
		return advance;
	}

	public int getAscent()
	{
		return ascent;
	}

	void setHeight( int height )
	{
		this.height = height;
	}

	/**
	 * LineBoxLayout reports its widest line here: the box's advance.
	 */
	void setAdvance( int widest )
	{
		advance = widest;
	}

	public void setPosition( int x, int y )
	{
		this.x = x;
		this.y = y;
	}

	/**
	 * Puts the box where its line places it.
	 */
	public void placeCaret( int x, int y )
	{
		setPosition( x, y );
	}

	public boolean containsPoint( int px, int py )
	{
		return px >= x && px < x + width && py >= y && py < y + height;
	}
}
