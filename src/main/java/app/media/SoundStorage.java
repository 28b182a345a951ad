/*
 * Maps relative names to files under the data directory supplied by a DictionaryService and
 * returns AscFile or AwlFile objects for them. Every path method except exists first runs
 * resolvePath; exists checks its argument as given. getInstance keeps the provider from the first
 * call that creates the instance and ignores later arguments.
 */
package app.media;

import app.lookup.DictionaryService;
import app.storage.AbstractFile;
import app.storage.RecordFile;
import app.storage.Storage2;
import app.storage.StorageException;
import app.util.FileCleaner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class SoundStorage implements Storage2 {
	
	private DictionaryService pathProvider;
	
	private static SoundStorage instance;
	
	public SoundStorage(DictionaryService provider) {
		pathProvider = provider;
	}
	
	public static SoundStorage getInstance(DictionaryService provider) {
		if (instance == null)
			instance = new SoundStorage(provider);
		return instance;
	}
	
	public static void clearInstance() {
		instance = null;
	}
	
	private String resolvePath(String path) {
		String p = pathProvider.getDataDir();
		path = p + FileCleaner.cleanName(path);
		// Replaces each ".." in the joined path with "."; for example, "a..b" becomes "a.b".
		path = path.replace("..", ".");
		return path;
	}

	@Override
	public AbstractFile openFile(String path) throws IOException {
		path = resolvePath(path);
		return new AscFile(path);
	}

	@Override
	public RecordFile loadAwlFile(String path) throws StorageException, IOException {
		path = resolvePath(path);
		return AwlFile.open(path);
	}

	@Override
	public boolean exists(String path) {
		return new File(path).exists();
	}

	@Override
	public void deleteFile(String path) throws IOException {
		path = resolvePath(path);
		// Does not remove anything; it rewrites the AWL file as an empty one with a zero record
		// count.
		AwlFile.create(path);
	}

	@Override
	public RecordFile createFile(String path, InputStream source) throws StorageException, IOException {
		path = resolvePath(path);
		return new AwlFile(path, source);
	}

	@Override
	public String getWavDir(String dir) {
		// The wav subdirectory of the resolved path. createWavDir makes it along with any missing
		// parents.
		return resolvePath(dir) + "wav/";
	}

	@Override
	public void createWavDir(String dir) {
		dir = resolvePath(dir) + "wav/";
		File f = new File(dir);
		f.mkdirs();
	}

}
