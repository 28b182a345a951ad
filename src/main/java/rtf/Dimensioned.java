package rtf;

/**
 * An image of the article, as far as the layout needs it: its size.
 */
public interface Dimensioned {

	int getWidth();

	int getHeight();
}
