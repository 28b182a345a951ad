package app.codec;

import java.io.IOException;

/**
 * A decoded byte stream: read in order, or written at positions by a sink that allows it.
 */
public interface Sink {

	/** Reads up to len bytes into buffer; 0 at the end of the stream. */
	int read(byte[] buffer, int len) throws DecodeException, CorruptDataException, IOException;

	/** Length of the whole stream. */
	int getLength() throws DecodeException, CorruptDataException, IOException;

	void close();

	/** Makes pos the place of the next write. */
	void seek(int pos);

	/** Starts over with a stream of len bytes. */
	void reset(int len);

	/** Writes len bytes of w from off at pos. */
	void writeBlock(int len, byte[] w, int off, int pos);
}
