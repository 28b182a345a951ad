package rtf;

/**
 * A point of the layout: the caret position, or a box's corner.
 */
public class Position {

	public int x;

	public int y;

	public Position( int x, int y ) {
		this.x = x;
		this.y = y;
	}
}
