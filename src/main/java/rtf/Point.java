package rtf;

/**
 * Corner of a Rect2; a Position, so that it can be handed on as one.
 */
public class Point extends Position {

	public Point( int x, int y ) {
		super( x, y );
	}
}
