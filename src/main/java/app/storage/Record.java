package app.storage;

/**
 * One record of a RecordFile: its kind and its text.
 */
public class Record {

	public int kind;

	public String text;
}
