package app.codec;

import java.util.zip.DataFormatException;

/**
 * Data that cannot be decoded: a bad table, rule or compressed block.
 */
public class DecodeException extends CodecException {
	public DecodeException() {
	}

	public DecodeException(DataFormatException cause) {
		super(cause.getMessage());
		initCause(cause);
	}
}
