package rtf;

/**
 * The painter of the layout: measures and draws through a TextRenderer, and keeps what a paint
 * needs besides (the selection and its look, dark mode, the image loader).
 *
 * How the layout reads TextProperties: the font is setFont( borderWidth (face),
 * alignment (size class), styleFlags (2 bold, 4 italic), borderStyle (1 small capitals) ); the
 * colours are textColor and backgroundColor; tabFlags draws lines (1 under, 2 over,
 * 4 through); fontNumber is the first-line indent in steps, outlineLevel the line spacing (1 half
 * again, 2 double), frameY a baseline shift down; topSpacing, bottomSpacing, tabPosition (left)
 * and rightIndent are the margins of a block.
 */
public class StorageLocations
{
	final TextRenderer renderer;

	ImageLoader images;

	boolean darkMode;

	int selectionStart;

	int selectionEnd;

	/**
	 * How a selection is drawn (see LineBoxLayout.DecorationPainter): 1 redraws its text in the
	 * renderer's highlight colour.
	 */
	int decoration = 1;

	public StorageLocations( TextRenderer renderer, ImageLoader images, boolean darkMode )
	{
		this.renderer = renderer;
		this.images = images;
		this.darkMode = darkMode;
	}

	public void setFont( int face, int size, int style, int caps )
	{
		renderer.setFont( face, size, style, renderer.supportsSmallCaps() ? caps : 0 );
	}

	/** Line height of the font set. */
	public int getLineHeight()
	{
		return renderer.getLineHeight();
	}

	/** Descent of the font set. */
	public int getDescent()
	{
		return renderer.getDescent();
	}

	public int measureText( char[] text, int start, int count )
	{
		return renderer.measureText( text, start, count );
	}

	public int charWidth( char c )
	{
		return renderer.measureChar( c );
	}

	/** Spans without text (line breaks, images) draw none. */
	public void drawText( char[] text, int start, int count, int x, int y )
	{
		if( text != null )
			renderer.drawText( text, start, count, x, y );
	}

	public void drawLine( int x, int y, int x2, int y2 )
	{
		renderer.drawLine( x, y, x2, y2 );
	}

	public void fillRect( int left, int top, int right, int bottom )
	{
		renderer.fillRect( left, top, right, bottom );
	}

	public void setColor( long color )
	{
		renderer.setTextColor( color );
	}

	/** Also the colour of lines (decorations, selection frames). */
	public void setFillColor( long color )
	{
		renderer.setFillColor( color );
		renderer.setStrokeColor( color );
	}

	public void setStrokeColor( long color )
	{
		renderer.setStrokeColor( color );
	}

	/** Colour of selected text. */
	public long blendFg( long color, long background )
	{
		return renderer.pickColor( color, background );
	}

	/** Background of selected text. */
	public long blendBg( long color, long background )
	{
		return renderer.blendColors( color, background );
	}

	public int getDecoration()
	{
		return decoration;
	}

	/** A selection is to be drawn. */
	public boolean isPositional()
	{
		return selectionEnd > selectionStart;
	}

	public long getStartPos()
	{
		return selectionStart;
	}

	public long getEndPos()
	{
		return selectionEnd;
	}

	public boolean isDarkMode()
	{
		return darkMode;
	}

	Dimensioned loadImage( String name )
	{
		return images != null && renderer.supportsImages() ? images.loadImage( name ) : null;
	}

	void drawImage( int x, int y, Dimensioned image )
	{
		renderer.drawImage( x, y, image, 1f );
	}
}
