/*
 * Carries a checked CodecException inside a RuntimeException; rethrow throws it again unchanged.
 */
package app.codec;


class WrappedException extends RuntimeException{
	protected CodecException cause;
	
	public WrappedException(CodecException cause) {
		this.cause=cause;
	}
	
	void rethrow() throws CodecException{
		throw cause;
	}
}
