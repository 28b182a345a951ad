package app.codec;

import errors.CodecException;

/**
 * Carries the offending item as the message.
 */
public class FormatException extends CodecException{
	public FormatException(String item) {
		super(item);
	}
}
