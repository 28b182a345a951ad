// Stand-in for okhttp3.ResponseBody under the obfuscated name the code uses; it hands on to the
// served OkHttp 4.12.0.
package m7;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

public final class b0_2 {
    private final ResponseBody body;

    b0_2(ResponseBody body) {
        this.body = body;
    }

    /** string */
    public String s() throws IOException {
        return body.string();
    }

    /** byteStream */
    public InputStream f() {
        return body.byteStream();
    }
}
