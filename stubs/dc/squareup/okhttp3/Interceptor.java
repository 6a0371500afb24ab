// Stand-in for the runtime's bundled OkHttp (dc.squareup.okhttp3): hands on to com.squareup.okhttp3:okhttp.
package dc.squareup.okhttp3;

import java.io.IOException;

public interface Interceptor {
    Response intercept(Chain chain) throws IOException;

    /**
     * In OkHttp, Chain is an interface; here it is a final class.
     */
    final class Chain {
        private final okhttp3.Interceptor.Chain chain;

        Chain(okhttp3.Interceptor.Chain chain) {
            this.chain = chain;
        }

        public Request request() {
            return new Request(chain.request());
        }

        public Response proceed(Request request) throws IOException {
            return new Response(chain.proceed(request.request));
        }
    }
}
