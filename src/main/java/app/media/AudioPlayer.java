/*
 * Reads a whole pronunciation into memory, walks its WAV chunks for the PCM format and the sample
 * bytes, and plays those samples through a static AudioTrack. The track releases itself through a
 * marker set at its last frame. The callback is told only after play has started, and any read,
 * parse or track failure makes play return false without calling it.
 */
package app.media;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Plays a pronunciation: a WAV stream (RIFF, PCM 8 or 16 bit, mono or stereo) through an
 * AudioTrack, which is released when the sound has played.
 */
public class AudioPlayer {

    /**
     * Reads length bytes (or up to the end, for a negative length) and starts playing them.
     *
     * @return false when the data is no PCM WAV or cannot be read or played
     */
    public static boolean play(Context context, int length, InputStream stream, AudioPlaybackCallback callback) {
        byte[] data;
        try {
            // The capacity is at least 1024, so a negative or zero length still gets a buffer;
            // reading ends at end of stream or once length bytes are held, and the last read may
            // bring the total past length.
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(length, 1024));
            byte[] buffer = new byte[4096];
            int n;
            while ((length < 0 || out.size() < length) && (n = stream.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            stream.close();
            data = out.toByteArray();
        } catch (IOException e) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
            return false;
        }

        try {
            ByteBuffer wav = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            // The length test comes first, so getInt never reads past a buffer shorter than the
            // header.
            if (data.length < 12 || wav.getInt(0) != 0x46464952 || wav.getInt(8) != 0x45564157) {
                return false; // not "RIFF....WAVE"
            }
            int channels = 0, sampleRate = 0, bits = 0, start = -1, size = 0;
            // chunks follow the 12-byte header: 4-byte id, 4-byte size, data
            int pos = 12;
            // Each chunk header needs 8 bytes; a negative size ends the walk instead of moving pos
            // backwards.
            while (pos + 8 <= data.length && wav.getInt(pos + 4) >= 0) {
                int id = wav.getInt(pos);
                // Offsets count from the chunk start: channels at +10, sample rate at +12, bits
                // per sample at +22.
                if (id == 0x20746d66 && wav.getShort(pos + 8) == 1) { // "fmt ", PCM
                    channels = wav.getShort(pos + 10);
                    sampleRate = wav.getInt(pos + 12);
                    bits = wav.getShort(pos + 22);
                } else if (id == 0x61746164) { // "data"
                    start = pos + 8;
                    // A declared size larger than what arrived is cut to the bytes present, e.g.
                    // 10000 declared with 6000 left gives 6000.
                    size = Math.min(wav.getInt(pos + 4), data.length - start);
                    break;
                }
                // Chunks are padded to even length: a chunk of size 5 advances pos by 8 + 5 + 1 =
                // 14.
                pos += 8 + wav.getInt(pos + 4) + (wav.getInt(pos + 4) & 1);
            }
            // The walk stops at the data chunk, so a format chunk placed after it is never seen
            // and leaves these values at zero.
            if (start < 0 || sampleRate <= 0 || (channels != 1 && channels != 2) || (bits != 8 && bits != 16)) {
                return false;
            }

            final AudioTrack track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(sampleRate)
                            .setEncoding(bits == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT)
                            .setChannelMask(channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(Math.max(size, 1))
                    .build();
            track.write(data, start, size);
            // A frame holds one sample per channel, e.g. 16-bit stereo is 4 bytes, so 8000 bytes
            // give 2000 frames; the marker needs at least 1.
            int frames = size / (channels * bits / 8);
            track.setNotificationMarkerPosition(Math.max(frames, 1));
            track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                @Override
                public void onMarkerReached(AudioTrack t) {
                    t.release();
                }

                @Override
                public void onPeriodicNotification(AudioTrack t) {
                }
            });
            track.play();
        } catch (RuntimeException e) {
            return false;
        }
        // Called on the calling thread, after play has returned.
        if (callback != null) {
            callback.onStart();
        }
        return true;
    }
}
