package app.codec;

import errors.CodecException;

/**
 * Thrown when a page stays unavailable after being requested.
 */
public class CorruptDataException extends CodecException {

}
