// Stand-in for okio.ByteString under the obfuscated name the code uses; it hands on to the served
// Okio (which comes with OkHttp 4.12.0).
package z7;

import okio.ByteString;

public final class g_2 {
    private final ByteString bytes;

    private g_2(ByteString bytes) {
        this.bytes = bytes;
    }

    /** ByteString.of */
    public static g_2 t(byte[] data) {
        return new g_2(ByteString.of(data));
    }

    /** base64 */
    public String a() {
        return bytes.base64();
    }
}
