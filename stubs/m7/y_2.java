// Stand-in for okhttp3.Request (and its Builder, a_2) under the obfuscated name the code uses; it
// hands on to the served OkHttp 4.12.0.
package m7;

import okhttp3.Request;

public class y_2 {
    final Request request;

    private y_2(Request request) {
        this.request = request;
    }

    /** Request.Builder */
    public static class a_2 {
        private final Request.Builder builder = new Request.Builder();

        /** url */
        public a_2 i(String url) {
            builder.url(url);
            return this;
        }

        /** header */
        public a_2 c(String name, String value) {
            builder.header(name, value);
            return this;
        }

        /** method */
        public a_2 e(String method, z_2 body) {
            builder.method(method, body != null ? body.toOkHttp() : null);
            return this;
        }

        /** put */
        public a_2 g(z_2 body) {
            builder.put(body.toOkHttp());
            return this;
        }

        /** build */
        public y_2 b() {
            return new y_2(builder.build());
        }
    }
}
