// Stand-in for okio.BufferedSink under the obfuscated name the code uses; it hands on to the served
// Okio (which comes with OkHttp 4.12.0).
package z7;

import java.io.IOException;
import java.io.OutputStream;

import okio.BufferedSink;

public final class e {
    private final BufferedSink sink;

    public e(BufferedSink sink) {
        this.sink = sink;
    }

    public e write(byte[] source, int offset, int byteCount) throws IOException {
        sink.write(source, offset, byteCount);
        return this;
    }

    /** outputStream */
    public OutputStream d0() {
        return sink.outputStream();
    }
}
