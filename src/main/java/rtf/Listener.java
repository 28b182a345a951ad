package rtf;

/**
 * What Buffer reports as it reads (the grammar is on Buffer). Its users name the same calls in
 * two ways: Buffer calls the first name of each pair, which by default calls the second:
 * transition/getControlWord, onBegin/resetState, onValue/applyProperty, onEnd/endGroup,
 * onText/putBinary. beginBlock and write receive binary data. A listener overrides what it takes:
 * a control word it does not answer is unknown, and text or data it does not take is a fault.
 */
public interface Listener {

	/** What the code is (a group or a value), or null if this listener does not know it. */
	default Buffer.Transition transition( int code ) {
		return getControlWord( code );
	}

	default Buffer.ControlWord getControlWord( int code ) {
		return null;
	}

	default void onBegin( int code ) {
		resetState( code );
	}

	default void resetState( int code ) {
	}

	default void onValue( int code, byte[] data, int off, int len ) {
		applyProperty( code, data, off, len );
	}

	default void applyProperty( int code, byte[] data, int off, int len ) {
	}

	default void onEnd( int code ) {
		endGroup( code );
	}

	default void endGroup( int code ) {
	}

	default void onText( byte[] data, int off, int len ) {
		putBinary( data, off, len );
	}

	default void putBinary( byte[] data, int off, int len ) {
		throw new RtfException( 2 );
	}

	/** A data element of length bytes starts; its bytes go to the Block returned, or to write. */
	default Buffer.Block beginBlock( int length ) {
		return null;
	}

	default void write( byte[] data, int off, int len ) {
		putBinary( data, off, len );
	}
}
