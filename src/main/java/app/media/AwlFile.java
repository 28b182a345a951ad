/*
 * Reads indexed records from the file named by the path prefix plus AWL.dat. After the 8-byte
 * header comes a table of 32-bit offsets. Entries n and n+1 bound record n, which holds a two-byte
 * kind code followed by its text. All multi-byte fields are read least significant byte first.
 * create writes a header with no records, and the stream constructor copies its source into the
 * file before reading the header.
 */
package app.media;

import app.logs.Debug2;
import app.storage.Record;
import app.storage.RecordFile;
import app.storage.StorageException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class AwlFile extends RecordFile {

	protected RandomAccessFile file;
	
	public AwlFile(String path) throws StorageException, IOException {
		file = new RandomAccessFile(path + "AWL.dat", "rw");
		try {
			readHeader();
		} catch (IOException ex) {
			file.close();
			throw ex;
		}
	}

	public AwlFile(String path, InputStream source) throws StorageException, IOException {
		try {
			File f = new File(path + "AWL.dat");
			
			if (!f.exists())
				f.createNewFile();	
		
			OutputStream out = new FileOutputStream(f);
		
			byte [] tmp = new byte [4096];
			int len;
			try {
				// Copies until read returns 0 or -1.
				while ((len=source.read(tmp)) > 0)
					out.write(tmp, 0, len);
			} finally {
				out.close();
			}
			
			file = new RandomAccessFile(f, "rw");
			readHeader();
		} catch (IOException ex) {
			if (file != null)
				file.close();
			Debug2.assertTrue(false);
			throw ex;
		}

	}
	
	public static AwlFile open(String path) throws StorageException,
			IOException {
		File f = new File(path + "AWL.dat");
		// Returns null instead of creating the file when it is missing.
		if (f.exists())
			return new AwlFile(path);
		else
			return null;
	}


	public static void create(String path) throws IOException {
		path = path + "AWL.dat";
		RandomAccessFile f = new RandomAccessFile(path, "rw");
		f.seek(0);
		// The bytes 1, 0 read back little-endian as version 1. The count field that follows is
		// zero.
		f.writeByte(1);
		f.writeByte(0);
		f.writeShort(0);
		f.writeInt(0);
		f.close();

	}

	// header: 16-bit version (must be 1), 16-bit reserved, 32-bit record count
	private void readHeader() throws StorageException, IOException {
		file.seek(0);
		if (readUInt16() != 1) {
			Debug2.assertTrue(false);
			throw new StorageException(6);
		}
		readUInt16();
		recordCount = readInt32();
	}

	@Override
	protected byte[] readRecord(long n) throws IOException {
		Debug2.assertTrue(n >= 0 && n < recordCount);

		// Skips the 8-byte header, with 4 bytes per table entry. For example, record 3's entry
		// sits at byte 20.
		file.seek(n * 4 + 8);
		long beg = readInt32();
		long end = readInt32();
		// Subtracts the two-byte kind prefix. For example, beg 100 and end 110 give 8 text bytes
		// starting at byte 102.
		int len = (int) (end - beg - 2);

		byte[] res = new byte[len];
		file.seek(beg + 2);
		file.read(res, 0, len);
		return res;
	}

	@Override
	public void readRecords(long n, int k, Record [] r) throws IOException {
		Debug2.assertTrue(n>=0 && n+k < recordCount);
	
		file.seek(n*4 + 8);
		// k+1 offsets bound k records. Because the records lie back to back, one seek to h[0] is
		// enough, and each readKind and read then advances the file pointer to the next record.
		long [] h = new long[k + 1];
		int i;
		for (i=0; i<=k; i++)
			h[i] = readInt32();
		
		file.seek(h[0]);
		for (i=0; i<k; i++) {
			r[i].kind = readKind();
		
			int len = (int)(h[i+1] - h[i] - 2);
			byte [] tmp = new byte [len];
			file.read(tmp, 0, len);
			r[i].text = new String(tmp, 0, len);
			
		}
	}

	protected int readKind() {
		int res = readUInt16();
		// Maps stored code 0 to 1, 1 to 2, and any other value to 3.
		if (res == 0)
			return 1;
		if (res == 1)
			return 2;
		else
			return 3;
	}

	// little-endian 32-bit value
	protected long readInt32() {
		long res = 0;
		try {
			res |= (file.readByte() & 0xFF);
			res |= (file.readByte() & 0xFF) << 8;
			res |= (file.readByte() & 0xFF) << 16;
			res |= (file.readByte() & 0xFF) << 24;
		} catch (IOException ex) {
			Debug2.assertTrue(false);
		}
		return res;
	}

	// little-endian unsigned 16-bit value
	protected int readUInt16() {
		int res = 0;
		try {
			res |= (file.readByte() & 0xFF);
			res |= (file.readByte() & 0xFF) << 8;
		} catch (IOException ex) {
			Debug2.assertTrue(false);
		}
		return res;
	}

}
