package app.storage;

import java.io.IOException;

/**
 * A file read and written whole.
 */
public abstract class AbstractFile {

	public abstract byte[] readAll() throws IOException;

	/** Replaces the content. */
	public abstract void writeAll(byte[] data) throws IOException;

	public abstract void deleteAsc();
}
