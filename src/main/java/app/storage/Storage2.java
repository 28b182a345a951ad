package app.storage;

import java.io.IOException;
import java.io.InputStream;

/**
 * Where the sound files of a dictionary live; paths are relative to its data folder.
 */
public interface Storage2 {

	AbstractFile openFile(String path) throws IOException;

	/** The word list of a folder, or null when it has none. */
	RecordFile loadAwlFile(String path) throws IOException;

	/** Writes a word list from source into the folder. */
	RecordFile createFile(String path, InputStream source) throws IOException;

	boolean exists(String path);

	void deleteFile(String path) throws IOException;

	/** The folder of the wave files, ending with a slash. */
	String getWavDir(String dir);

	void createWavDir(String dir);
}
