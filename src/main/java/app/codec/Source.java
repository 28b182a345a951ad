package app.codec;

import java.io.IOException;

/**
 * The dictionary file as the codec reads it: pages of the word index (PageIndex) and blocks of
 * stored data (StreamDecoder), each loaded when asked for.
 */
public interface Source {

	boolean isAvailable(int page);

	/** A page load is under way. */
	boolean isBusy();

	/** Loads the page before it returns. */
	void requestPage(int page);

	/** Copies the page from offset into buffer; returns the bytes copied. */
	int read(int page, int offset, byte[] buffer) throws IOException;

	/** Loads the page in the background, then runs done. */
	void schedule(int page, Runnable done);

	boolean hasBlock(int block);

	/** A block load is under way. */
	boolean isLoading();

	/** Loads the block before it returns. */
	void load(int block) throws IOException;

	int blockLength(int block);

	/** Copies the block from offset into buffer, as much as fits; returns the bytes copied, -1 if it cannot. */
	int readBlock(int block, int offset, byte[] buffer) throws IOException;
}
