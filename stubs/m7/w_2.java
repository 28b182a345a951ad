// Stand-in for okhttp3.OkHttpClient (and its Builder, a_2) under the obfuscated name the code uses;
// it hands on to the served OkHttp 4.12.0.
package m7;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class w_2 {
    private final OkHttpClient client;

    private w_2(OkHttpClient client) {
        this.client = client;
    }

    /** newCall */
    public Call t(y_2 request) {
        return new Call(client.newCall(request.request));
    }

    /** okhttp3.Call: a request ready to run. */
    public static final class Call {
        private final okhttp3.Call call;

        private Call(okhttp3.Call call) {
            this.call = call;
        }

        public a0_2 execute() throws IOException {
            return new a0_2(call.execute());
        }
    }

    /** OkHttpClient.Builder */
    public static class a_2 {
        private final OkHttpClient.Builder builder = new OkHttpClient.Builder();

        /** connectTimeout */
        public a_2 b(long timeout, TimeUnit unit) {
            builder.connectTimeout(timeout, unit);
            return this;
        }

        /** readTimeout */
        public a_2 G(long timeout, TimeUnit unit) {
            builder.readTimeout(timeout, unit);
            return this;
        }

        /** build */
        public w_2 a() {
            return new w_2(builder.build());
        }
    }
}
