package app.storage;

/**
 * Takes audio data in pieces (openOutput, writeData, finish) or as a file, and plays it.
 */
public interface AudioSink {

	void openOutput(String path) throws StorageException;

	void writeData(byte[] data, int len) throws StorageException;

	/** Ends the output and plays what was written. */
	void finish() throws StorageException;

	void playFile(String path) throws StorageException;
}
