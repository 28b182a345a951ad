// Stand-in for okhttp3.MediaType under the obfuscated name the code uses; it hands on to the served
// OkHttp 4.12.0.
package m7;

import okhttp3.MediaType;

public final class v_2 {
    final MediaType mediaType;

    private v_2(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    /** MediaType.get */
    public static v_2 e(String type) {
        return new v_2(MediaType.get(type));
    }
}
