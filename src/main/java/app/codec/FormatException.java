/*
 * Codec failure whose only constructor passes a message string to CodecException.
 */
package app.codec;


public class FormatException extends CodecException{
	public FormatException(String item) {
		super(item);
	}
}
