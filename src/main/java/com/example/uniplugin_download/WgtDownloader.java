/*
 * Downloads a file over HTTP with a shared OkHttp client and streams it to disk, reporting percent
 * progress, the absolute path of the result, or an error message through DownloadListener. The two
 * download methods differ mainly in target folder: downloadWgtPackage writes under the app cache
 * directory, downloadWgtPackageToExternalStorage under the folder chosen by
 * getExternalDownloadDir. Both enqueue the call, so listener methods run on OkHttp's callback
 * thread rather than the caller's thread. removeFilePath deletes a file synchronously and reports
 * the outcome as JSON.
 */
package com.example.uniplugin_download;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import dc.squareup.okhttp3.Call;
import dc.squareup.okhttp3.Callback;
import dc.squareup.okhttp3.OkHttpClient;
import dc.squareup.okhttp3.Request;
import dc.squareup.okhttp3.Response;
import dc.squareup.okhttp3.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class WgtDownloader {
    /**
     * Kept in an AtomicReference so getClient can read the built client without locking once it
     * exists.
     */
    private final AtomicReference<OkHttpClient> client = new AtomicReference<>();
    private static final String TAG = "WgtDownloader";
    private final Context mContext;
    private static final String DOWNLOAD_DIR = "wgt_downloads";

    public WgtDownloader(Context context) {
        this.mContext = context;
    }

    /**
     * Double-checked lazy creation: the unlocked read serves the common case, and the second read
     * inside synchronized stops two threads that both saw null from each building a client. The
     * interceptor logs every request URL and response code.
     */
    private OkHttpClient getClient() {
        OkHttpClient existingClient = client.get();
        if (existingClient == null) {
            synchronized (this) {
                existingClient = client.get();
                if (existingClient == null) {
                    OkHttpClient newClient = new OkHttpClient.Builder()
                            .connectTimeout(30, TimeUnit.SECONDS)
                            .readTimeout(60, TimeUnit.SECONDS)
                            .writeTimeout(30, TimeUnit.SECONDS)
                            .addInterceptor(chain -> {
                                Log.d(TAG, "发起网络请求: " + chain.request().url());
                                Response response = chain.proceed(chain.request());
                                Log.d(TAG, "网络响应: " + response.code());
                                return response;
                            })
                            .build();
                    client.set(newClient);
                    existingClient = newClient;
                }
            }
        }
        return existingClient;
    }

    /**
     * Requires a URL OkHttp can parse; Request.Builder.url throws on the caller's thread for a
     * malformed one, before anything is enqueued.
     */
    public void downloadWgtPackageToExternalStorage(String url, String fileName,
                                                    DownloadListener listener) {
        Request request = new Request.Builder().url(url).build();
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (listener != null) {
                    listener.onFailed(e.getMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx response is reported with its code appended to a fixed message, e.g.
                // 404 gives that message followed by 404. The response is closed here because this
                // early return skips the finally below.
                if (!response.isSuccessful()) {
                    if (listener != null) {
                        listener.onFailed("服务器响应错误" + response.code());
                    }
                    response.close();
                    return;
                }

                try {
                    File downloadDir = getExternalDownloadDir();
                    // The exists check comes first because mkdirs returns false for a directory
                    // that is already there.
                    if (!downloadDir.exists() && !downloadDir.mkdirs()) {
                        throw new IOException("无法创建下载目录");
                    }

                    File outputFile = new File(downloadDir, fileName);
                    ResponseBody body = response.body();
                    if (body == null) {
                        throw new IOException("响应体为空");
                    }

                    // contentLength is -1 when the server sends no length; then no progress events
                    // fire, only the final success or failure.
                    long contentLength = body.contentLength();
                    long downloadedBytes = 0;
                    byte[] buffer = new byte[4096];

                    try (InputStream input = body.byteStream();
                         FileOutputStream output = new FileOutputStream(outputFile)) {

                        int bytesRead;
                        while ((bytesRead = input.read(buffer)) != -1) {
                            output.write(buffer, 0, bytesRead);
                            downloadedBytes += bytesRead;

                            if (contentLength > 0) {
                                // Multiplying by 100 before dividing, in long arithmetic, keeps
                                // small fractions from truncating to 0 first: 2048 of 8192 bytes
                                // gives 100*2048/8192 = 25. One event fires per buffer read, so
                                // the same percent can repeat many times.
                                int progress = (int) (100 * downloadedBytes / contentLength);
                                if (listener != null) {
                                    listener.onProgress(progress);
                                }
                            }
                        }
                    }

                    // Read after try-with-resources has closed the output stream, so the logged
                    // length covers every written byte.
                    String filePath = outputFile.getAbsolutePath();
                    Log.d(TAG, "下载完成: " + filePath + ",文件大小：" + outputFile.length() + "bytes");

                    if (listener != null) {
                        listener.onSuccess(filePath);
                    }
                } catch (Exception e) {
                    // Any exception in the try, including the IOExceptions thrown above, becomes a
                    // single onFailed with its message; a partly written file stays on disk.
                    if (listener != null) {
                        listener.onFailed(e.getMessage());
                    }
                } finally {
                    // Runs for every outcome of the try, releasing the response body and its
                    // connection.
                    response.close();
                }
            }
        });
    }

    /**
     * On Android 10+ returns DOWNLOAD_DIR inside the app-specific Downloads folder, which
     * getExternalFilesDir returns as null when external storage is unavailable. Below Android 10
     * it returns DOWNLOAD_DIR inside the public Downloads folder through the early return. Either
     * way the folder is created if absent, and an IOException is thrown if it cannot be.
     */
    private File getExternalDownloadDir() throws IOException {
        File baseDir = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            baseDir = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (baseDir == null) throw new IOException("无法访问外部存储");
        } else {
            baseDir = new File(Environment.getExternalStoragePublicDirectory
                    (Environment.DIRECTORY_DOWNLOADS), DOWNLOAD_DIR);
            if (!baseDir.exists() && !baseDir.mkdirs()) {
                throw new IOException("无法创建下载目录");
            }
            return baseDir;
        }

        File downloadDir = new File(baseDir, DOWNLOAD_DIR);
        if (!downloadDir.exists() && !downloadDir.mkdirs()) {
            throw new IOException("无法创建下载目录");
        }
        return downloadDir;
    }


    /**
     * Same streaming flow as the external variant, but the target is DOWNLOAD_DIR under
     * getCacheDir and failures are also logged with Log.e.
     */
    public void downloadWgtPackage(String url, String fileName, DownloadListener listener) {
        Request request = new Request.Builder().url(url).build();
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "下载失败: ", e);
                if (listener != null) {
                    listener.onFailed(e.getMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (!response.isSuccessful()) {
                    // Wrapped in an IOException so Log.e records a stack trace; the listener
                    // receives only its message.
                    IOException error = new IOException("服务器响应错误" + response.code());
                    Log.e(TAG, "下载失败: ", error);
                    if (listener != null) {
                        listener.onFailed(error.getMessage());
                    }
                    response.close();
                    return;
                }
                try {
                    File downloadDir = new File(mContext.getCacheDir(), DOWNLOAD_DIR);
                    if (!downloadDir.exists() && !downloadDir.mkdirs()) {
                        throw new IOException("无法创建下载目录");
                    }
                    File outputFile = new File(downloadDir, fileName);
                    ResponseBody body = response.body();
                    if (body == null) {
                        throw new IOException("响应体为空");
                    }
                    long contentLength = body.contentLength();
                    long downloadBytes = 0;
                    byte[] buffer = new byte[4096];
                    try (InputStream input = body.byteStream();
                         FileOutputStream output = new FileOutputStream(outputFile)) {
                        int bytesRead;
                        while ((bytesRead = input.read(buffer)) != -1) {
                            output.write(buffer, 0, bytesRead);
                            downloadBytes += bytesRead;
                            if (contentLength > 0) {
                                int progress = (int) (100 * downloadBytes / contentLength);
                                if (listener != null) {
                                    listener.onProgress(progress);
                                }
                            }
                        }
                    }
                    String filePath = outputFile.getAbsolutePath();
                    Log.i(TAG, "下载完成: " + filePath + ", 文件大小: " + outputFile.length() + " bytes" );
                    if (listener != null) {
                        listener.onSuccess(filePath);
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onFailed(e.getMessage());
                    }
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * onProgress may be called many times, each with a value from 0 to 100, before onSuccess or
     * onFailed reports the end of the download.
     */
    public interface DownloadListener {
        void onProgress(int progress);

        void onSuccess(String filePath);

        void onFailed(String error);
    }

    /**
     * Deletes the file at the given path; a "file://" prefix is stripped first.
     *
     * @param filePath 路径
     * @return object whose "result" tells whether the file was deleted
     */
    public JSONObject removeFilePath(String filePath) {
        JSONObject pathObject = new JSONObject();
        // TextUtils.isEmpty also covers null; either case yields result false without touching the
        // file system.
        if (filePath == null || TextUtils.isEmpty(filePath)) {
            pathObject.put("result", false);
            return pathObject;
        }
        if (filePath.contains("file://")) {
            filePath = filePath.substring(7);
        }
        File file = new File(filePath);
        // File.delete returns false for a missing file or a non-empty directory, so result is
        // false in both cases.
        boolean delete = file.delete();
        Log.d("TAG", "clearCacheWithFilePath: " + filePath);
        Log.d("TAG", "结果: " + delete);
        pathObject.put("result", delete);
        return pathObject;
    }

}
