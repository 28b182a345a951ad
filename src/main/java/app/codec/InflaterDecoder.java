package app.codec;


import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Raw deflate: nowrap drops the zlib header and checksum.
 */
public class InflaterDecoder implements Decoder {
    protected Inflater inflater;
    private byte bitWidth;
    private byte[] buffer;
    private int position;

    public InflaterDecoder() {
        this.inflater = new Inflater(true);
    }

    /**
     * Feeds buf to the inflater after merging the low bits of data[offset] into
     * its last byte; further input is taken from data by refillBuffer().
     */
    @Override
    public void decodeBlock(byte[] buf, int byteStart, int byteCount,
                            byte bitWidth, byte[] data, int offset) {
        this.bitWidth = bitWidth;
        this.buffer = data;
        this.position = offset;

        inflater.reset();

        byte mask = mask();
        byte b = (byte) (this.buffer[this.position] & mask);

        // Example with bitWidth 3: the mask is 0x07, and those three low bits of data[offset] go
        // into the top three bits of the last input byte.
        buf[byteStart + byteCount - 1] |= b << 8 - bitWidth;
        inflater.setInput(buf, byteStart, byteCount);
    }

    @Override
    public int inflate(byte[] output) throws DecodeException {
        return inflateInto(output, 0, output.length);
    }

    public int inflateInto(byte[] buf, int offset, int length)
            throws DecodeException {
        int result = 0;

        try {
            // Keeps going until output is full or the stream ends, taking at most 64 more bytes of
            // data whenever the input is exhausted.
            while (true) {
                int inflated = inflater.inflate(buf, offset, length);
                result += inflated;
                offset += inflated;
                length -= inflated;
                if (length <= 0 || inflater.finished()) {
                    break;
                }
                // A stream cut short would wait for input forever once data is used up.
                if (inflater.needsInput() && position >= buffer.length || inflater.needsDictionary()) {
                    throw new DecodeException();
                }
                refillBuffer();
            }

        } catch (DataFormatException e) {
            throw new DecodeException(e);
        }
        return result;
    }

    protected byte mask() {
        // bitWidth 3 gives 0x07. bitWidth 8 gives 0xFF.
        return (byte) ((1 << bitWidth) - 1);
    }

    // shifts the next 64 bytes right by bitWidth bits, pulling in the low bits
    // of each following byte, and feeds them to the inflater
    protected void refillBuffer() {
        byte mask = mask();
        int nextPosition = position + 64;
        if (nextPosition > buffer.length) {
            nextPosition = buffer.length;
        }

        // Rewrites data in place. Each byte moves right by bitWidth and takes the next byte's low
        // bits on top. The array's last byte gets none.
        for (int i = position; i < nextPosition; i++) {
            buffer[i] = (byte) ((buffer[i] & 0xFF) >>> bitWidth);
            if (i + 1 < buffer.length) {
                buffer[i] |= ((buffer[i + 1] & mask) << 8 - bitWidth);
            }
        }
        inflater.setInput(buffer, position, nextPosition - position);
        position = nextPosition;
    }
}
