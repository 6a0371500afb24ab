// Stand-in for the runtime's bundled OkHttp (dc.squareup.okhttp3): hands on to com.squareup.okhttp3:okhttp.
package dc.squareup.okhttp3;

import java.io.IOException;

/**
 * In OkHttp, Call is an interface; here it has only enqueue.
 */
public final class Call {
    private final okhttp3.Call call;

    Call(okhttp3.Call call) {
        this.call = call;
    }

    public void enqueue(Callback callback) {
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call c, IOException e) {
                callback.onFailure(Call.this, e);
            }

            @Override
            public void onResponse(okhttp3.Call c, okhttp3.Response response) throws IOException {
                callback.onResponse(Call.this, new Response(response));
            }
        });
    }
}
