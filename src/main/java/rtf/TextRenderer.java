package rtf;

/**
 * Measures and draws text, lines and images for the layout (see StorageLocations, which drives
 * it). Coordinates are layout units; colours are RGB in a long.
 */
public interface TextRenderer {

	boolean supportsSmallCaps();

	boolean supportsImages();

	boolean canDrawText();

	/** Number of font faces the renderer tells apart. */
	int getFontCount();

	void beginDrawing( int width, int lineHeight, int baseline );

	void endDrawing();

	/** Lets go of the surface drawn on. */
	void detachCanvas();

	void setZoom( float zoom );

	/** Puts the colours back to the renderer's own before a paint. */
	void resetColors();

	/**
	 * face: font face number; size: size class 0 (small) to 3 (largest); style: bit 2 bold, bit 4
	 * italic; caps: 1 for small capitals.
	 */
	void setFont( int face, int size, int style, int caps );

	void setTextColor( long color );

	void setFillColor( long color );

	void setStrokeColor( long color );

	/** Colour of selected text drawn in the given colours. */
	long pickColor( long color, long background );

	/** Background colour of selected text drawn in the given colours. */
	long blendColors( long color, long background );

	void fillRect( int left, int top, int right, int bottom );

	void strokeRect( int left, int top, int right, int bottom );

	void clipRect( int left, int top, int right, int bottom );

	void drawImage( int x, int y, Dimensioned image, float scale );

	void drawLine( int x, int y, int x2, int y2 );

	void drawPoint( int x, int y );

	void drawText( char[] text, int start, int count, int x, int y );

	int getLineHeight();

	int getDescent();

	int measureChar( char c );

	int measureText( char[] text, int start, int count );
}
