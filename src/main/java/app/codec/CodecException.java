package app.codec;

/**
 * Checked failure while reading dictionary data; the message names the offending item.
 */
public class CodecException extends Exception {
	public CodecException() {
	}

	public CodecException(String message) {
		super(message);
	}
}
