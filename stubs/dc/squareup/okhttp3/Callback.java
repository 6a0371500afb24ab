// Stand-in for the runtime's bundled OkHttp (dc.squareup.okhttp3): hands on to com.squareup.okhttp3:okhttp.
package dc.squareup.okhttp3;

import java.io.IOException;

public interface Callback {
    void onFailure(Call call, IOException e);

    void onResponse(Call call, Response response) throws IOException;
}
