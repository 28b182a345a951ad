package rtf;

/**
 * Fault in article, style or rule bytes (see Buffer). The code tells which rule was broken: 1 a
 * style could not be stored, 2 content the listener takes none of (text or binary data), or a
 * group RtfHandler does not know, 3 an unknown control word or token, 4 groups badly nested (an
 * end with no group open, or groups nested deeper than Buffer allows).
 */
public class RtfException extends RuntimeException {

	public final int code;

	public RtfException( int code ) {
		super( "rtf fault " + code );
		this.code = code;
	}
}
