// Stand-in for okhttp3.RequestBody under the obfuscated name the code uses; the code subclasses
// it, and it hands the body on to the served OkHttp 4.12.0 (the sink is wrapped as z7.e).
package m7;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

public abstract class z_2 {

    public abstract v_2 contentType();

    public long contentLength() throws IOException {
        return -1;
    }

    public abstract void writeTo(z7.e sink) throws IOException;

    RequestBody toOkHttp() {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                v_2 type = z_2.this.contentType();
                return type != null ? type.mediaType : null;
            }

            @Override
            public long contentLength() throws IOException {
                return z_2.this.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                z_2.this.writeTo(new z7.e(sink));
            }
        };
    }
}
