/*
 * Collects audio bytes into a file and then plays it through an Android AudioTrack. Calls go
 * openOutput, then writeData any number of times, then finish, which closes the stream and plays
 * the file. A failure in writeData or finish deletes the file via discard and raises
 * StorageException code 3.
 */
package app.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import app.storage.AudioSink;
import app.storage.StorageException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class WavPlayer implements AudioSink {

	protected File outFile;
	protected FileOutputStream out;
	private AudioTrack track;

	
	public WavPlayer() {
	}

	@Override
	public void writeData(byte[] d, int len) throws StorageException {
		try {
			out.write(d, 0, len);
		} catch (IOException e) {
			discard();
			throw new StorageException(3, e.getMessage());
		}
	}

	@Override
	public void openOutput(String path) throws StorageException {
		outFile = new File(path);
		// The file is also removed when the JVM exits.
		outFile.deleteOnExit();
		File parent = outFile.getParentFile();
		if (parent != null)
			parent.mkdirs();
		out = null;

		try {
			out = new FileOutputStream(outFile);
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
			throw new StorageException(3, ex.getMessage());
		}
	}

	@Override
	public void finish() throws StorageException {
		try {
			out.close();
			out = null;
			playFile(outFile.getAbsolutePath());
		} catch (Exception e) {
						discard();
			throw new StorageException(3, e.getMessage());
		}
	}

	@Override
	public void playFile(String path) throws StorageException {

		int sampleRate = 16000;
		int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
		int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		
		// Buffer sized to the minimum the platform reports for 16 kHz mono 16-bit PCM. In stream
		// mode, the samples are pushed in with write.
		int minSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        
		track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
				audioFormat, minSize, AudioTrack.MODE_STREAM);
		
		byte[] s = new byte[1000];
		ByteArrayOutputStream rd = new ByteArrayOutputStream();

		try {
			FileInputStream in = new FileInputStream(new File(path));
			try {
				int len = in.read(s);
				while (len >= 0) {
					rd.write(s, 0, len);
					len = in.read(s);
				}
			} finally {
				in.close();
			}
			s = rd.toByteArray();
								
			track.play();
			// skip the 44-byte WAV header
			int c = 44;
			while (c < s.length) {				
				// write may accept fewer bytes than offered, so its return value is added to c
				// until all samples after the header have been written.
				c += track.write(s, c, s.length-c);
			}
			track.stop();
			
		} catch (IOException ex) {
			throw new StorageException(3, ex.getMessage());
		} finally {
			// Runs in finally so the track is released even when reading the file fails.
			track.release();
			track = null;
		}
	}
	
	void discard() {
		if (outFile != null) {
			outFile.delete();
			outFile = null;
		}
			
		// After a successful finish, out is already null, so this only closes a stream that is
		// still open.
		if (out == null)
			return;

		try {
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		out = null;
	}

}
