/*
 * Pulls raw bytes block by block from a Source and feeds them to an rtf Buffer, which hands
 * decoded bytes back through the Listener callbacks write and beginBlock into the array given to
 * read. The position (index, blockOffset) moves forward across blocks as input is consumed. Once
 * process returns false, finished stays set and read returns 0. getLength learns the decoded size
 * from beginBlock by decoding one byte and then rewinding. close drops source and output, so read
 * and getLength need to run before it.
 */
package app.codec;

import app.logs.Debug2;
import rtf.Buffer;
import rtf.Listener;

import java.io.IOException;

/**
 * Decodes blocks of a Source, starting at block index and byte offset blockOffset, through an rtf
 * Buffer that calls back write and beginBlock on this object.
 */
public class StreamDecoder implements Sink, Listener {

	private Source source;
	private Buffer output = new Buffer();
	
	/**
	 * -1 means the length is not known yet. write sets it to 0 on its first output, and beginBlock
	 * asserts that any later report matches the stored value.
	 */
	int decodedLength = -1;
	private byte[] buffer;
	private int bufferLength;
	private int bufferPos;
	private int index;
	private int blockOffset;
	private boolean finished;
	
	
	public StreamDecoder(Source encoded, int index, int blockOffset) {
		source = encoded;
		output.setListener(this);
		
		init(index, blockOffset);
	}

	@Override
	public void write(byte[] w, int off, int len) {
		Debug2.assertTrue(buffer != null);
		Debug2.assertTrue(bufferPos+len <= bufferLength);
		if (decodedLength < 0)
			decodedLength = 0;
		
		System.arraycopy(w, off, buffer, bufferPos, len);
		bufferPos += len;
	}

	@Override
	public void seek(int pos) {
		Debug2.assertTrue(false);		
	}
	
	@Override
	public Buffer.Block beginBlock(int len) {
		Debug2.assertTrue(decodedLength < 0 || len == decodedLength);
		decodedLength = len;
		return null;
	}
	
	@Override
	public void close() {
		source = null;
		output.setListener(null);
		output = null;
	}

	@Override
	public void reset(int len) {
		Debug2.assertTrue(false);
	}
	
	@Override
	public void writeBlock(int len, byte[] w, int off, int pos) {
		Debug2.assertTrue(false);
	}


	@Override
	public int read(byte[] buffer, int len) throws DecodeException, CorruptDataException, IOException {
		
		if (finished)
			return 0;

		this.buffer = buffer;
		bufferLength = len;
		bufferPos = 0;
		
		byte [] tmp = new byte[1024];

		while (true) {
			if (!source.hasBlock(index)) {
				if (!source.isLoading())
					source.load(index);

				if (!source.hasBlock(index))
					throw new CorruptDataException();
				// Reached only when loading made the block available. Output already gathered is
				// returned at once rather than decoding further.
				if (bufferPos > 0)
					return bufferPos;
			}

			Debug2.assertTrue(source.blockLength(index) >= blockOffset);
			// The current block is used up, so decoding moves to the start of the next block.
			if (source.blockLength(index) == blockOffset) {
				index++;
				blockOffset = 0;
				continue;
			}
			
			int r = source.readBlock(index, blockOffset, tmp);
			if (r<0)
				throw new DecodeException();
			// Caps the input at the space left in the caller's array. For example, if readBlock
			// gives 1024 bytes but only 300 slots remain, 300 bytes are processed and blockOffset
			// advances by 300, so the rest is read again on the next call.
			r = (bufferLength-bufferPos < r) ? bufferLength-bufferPos : r;
			if (!output.process(tmp,  r)) {
				finished = true;
				break;	
			}
			blockOffset += r;
			
			if (bufferPos == bufferLength)
				break;
		}

		return bufferPos;
	}
	
	@Override
	public int getLength() throws DecodeException, CorruptDataException, IOException {
		if (decodedLength < 0) {
			// decode a single byte to learn the length, then rewind
			int savedIndex = index;
			int savedOffset = blockOffset;
			read(new byte[4], 1);
			// Rewinds so the byte just decoded is produced again by the next read. init also
			// clears finished and resets the Buffer.
			init(savedIndex, savedOffset);
		}
		return decodedLength;
	}


	void init(int index, int blockOffset) {
		this.index = index;
		this.blockOffset = blockOffset;
		finished = false;
		output.reset();
	}
}
