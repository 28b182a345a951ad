package app.lookup;

/**
 * A dictionary that cannot be used, with a code from 1 to 8 (DialogUtils shows one message for
 * all of them): 1 its files are missing.
 */
public class DictionaryException extends Exception {

	private final int code;

	public DictionaryException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
