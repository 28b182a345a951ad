/*
 * Prepare a block of input with decodeBlock, then inflate it into output.
 */
package app.codec;


public interface Decoder {
    void decodeBlock(byte[] raw, int byteStart, int byteCount,
                     byte bitCount, byte[] data, int offset);

    int inflate(byte[] output) throws DecodeException;
}
