// Stand-in for the runtime's bundled OkHttp (dc.squareup.okhttp3): hands on to com.squareup.okhttp3:okhttp.
package dc.squareup.okhttp3;

import okhttp3.HttpUrl;

public final class Request {
    final okhttp3.Request request;

    Request(okhttp3.Request request) {
        this.request = request;
    }

    public HttpUrl url() {
        return request.url();
    }

    /**
     * This Builder sets only the url; OkHttp's can also set method, headers and body.
     */
    public static class Builder {
        private final okhttp3.Request.Builder builder = new okhttp3.Request.Builder();

        public Builder url(String url) {
            builder.url(url);
            return this;
        }

        public Request build() {
            return new Request(builder.build());
        }
    }
}
