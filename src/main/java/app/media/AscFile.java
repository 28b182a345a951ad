/*
 * Keeps a single blob in a file named ASC.dat inside a directory. The directory and file are
 * created on construction if absent. readAll returns the whole contents, writeAll overwrites them
 * entirely, and deleteAsc removes the file.
 */
package app.media;

import app.storage.AbstractFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AscFile extends AbstractFile {

	private File file;
	
	public AscFile(String path) throws IOException {
		File f = new File(path);
		f.mkdirs();
		file = new File(path, "ASC.dat");
		
		if (!file.exists())
			file.createNewFile();
	}

	@Override
	public byte [] readAll() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			FileInputStream in = new FileInputStream(file);
			try {
				byte [] tmp = new byte [4096];
				int len = 0;
				// Reads 4096-byte chunks until read returns -1 at end of file. An empty file
				// yields an empty array.
				while (len != -1) {
					len = in.read(tmp);
					if (len != -1)
						out.write(tmp, 0, len);
				}
			} finally {
				in.close();
			}
			return out.toByteArray();
		} finally {
			out.close();
		}
	}


	@Override
	public void writeAll(byte[] byteArray) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
				out.write(byteArray);
		} finally {
			out.close();
		}
	}

	@Override
	public void deleteAsc() {
		file.delete();
	}

}
