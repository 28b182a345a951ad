package app.storage;

import java.io.IOException;

/**
 * A file of numbered records (see AwlFile for the layout).
 */
public abstract class RecordFile {

	/** Number of records the file holds. */
	protected long recordCount;

	public long getRecordCount() {
		return recordCount;
	}

	/** The text bytes of record n. */
	protected abstract byte[] readRecord(long n) throws IOException;

	/** Reads k records from record n on into r, whose elements must exist. */
	public abstract void readRecords(long n, int k, Record[] r) throws IOException;
}
