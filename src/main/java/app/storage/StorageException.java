package app.storage;

import java.io.IOException;

/**
 * A failure of the sound storage, with a code: 3 the audio output failed, 6 a file of an unknown
 * version.
 */
public class StorageException extends IOException {

	private final int code;

	public StorageException(int code) {
		this.code = code;
	}

	public StorageException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
