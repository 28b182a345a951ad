package rtf;

/**
 * Gives the image an article names (attribute 4 of an image node), or null.
 */
public interface ImageLoader {

	Dimensioned loadImage( String name );
}
