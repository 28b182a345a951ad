// Stand-in for okhttp3.Response under the obfuscated name the code uses; it hands on to the served
// OkHttp 4.12.0.
package m7;

import java.io.Closeable;

import okhttp3.Response;
import okhttp3.ResponseBody;

public final class a0_2 implements Closeable {
    private final Response response;

    a0_2(Response response) {
        this.response = response;
    }

    /** isSuccessful */
    public boolean C() {
        return response.isSuccessful();
    }

    /** code */
    public int q() {
        return response.code();
    }

    /** body; null when there is none */
    public b0_2 f() {
        ResponseBody body = response.body();
        return body != null ? new b0_2(body) : null;
    }

    @Override
    public void close() {
        response.close();
    }
}
