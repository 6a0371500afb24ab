/*
 * Exposes download and cleanup calls to the uni-app JavaScript side and relays WgtDownloader
 * events back to JS callbacks as JSON objects. downWgtForUrl downloads straight into the app
 * cache. downloadExternalFor only records the URL and callback and asks for storage permissions;
 * the external download itself starts later in onRequestPermissionsResult. Both paths share one
 * lazily created WgtDownloader and the urlString field, so a second downloadExternalFor before the
 * permission result arrives replaces the URL and callback the first call will use. Callback
 * objects carry status 1 with progress, 0 with filePath, or -1 with errorMsg.
 */
package com.example.uniplugin_download;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class DownLoadModule extends UniModule {

    /**
     * Created on first use by any of the three JS methods; the permission result handler uses it
     * without creating it, relying on downloadExternalFor having run first.
     */
    private WgtDownloader wgtDownloader;
    /**
     * Together with downLoadCallback, holds the pending external download across the permission
     * request, because requestPermissions returns before the user answers.
     */
    private String urlString = "";
    private UniJSCallback downLoadCallback;
    @UniJSMethod
    public void downloadExternalFor(String url, UniJSCallback callback) {
        // A null or empty URL returns without invoking the callback, so JS receives no response at
        // all.
        if (url != null && !url.isEmpty()) {
            this.urlString = url;
            downLoadCallback = callback;
            if (wgtDownloader == null) {
                wgtDownloader = new WgtDownloader(mUniSDKInstance.getContext());
            }
            // Request code 100 links this request to the branch in onRequestPermissionsResult;
            // results with any other code get only the super call there.
            String[] permissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            ((Activity) mUniSDKInstance.getContext()).requestPermissions(permissions,100);
        }
    }


    @UniJSMethod
    public void downWgtForUrl(String url, UniJSCallback callback) {
        if (url != null && !url.isEmpty()) {
            this.urlString = url;
            if (wgtDownloader == null) {
                wgtDownloader = new WgtDownloader(mUniSDKInstance.getContext());
            }
            // Always saved as upload.wgt in the same cache folder, so each call overwrites the
            // package from the previous one.
            wgtDownloader.downloadWgtPackage(urlString, "upload.wgt", new WgtDownloader.DownloadListener() {
                @Override
                public void onProgress(int percent) {
                    JSONObject result = new JSONObject();
                    result.put("progress", percent);
                    result.put("status", 1);
                    if (callback != null) {
                        // invokeAndKeepAlive keeps the JS callback alive, so repeated progress
                        // events and the final result all reach the same callback.
                        callback.invokeAndKeepAlive(result);
                    }
                }

                @Override
                public void onSuccess(String path) {
                    JSONObject result = new JSONObject();
                    result.put("filePath", path);
                    result.put("status", 0);
                    if (callback != null) {
                        callback.invokeAndKeepAlive(result);
                    }
                }

                @Override
                public void onFailed(String error) {
                    JSONObject result = new JSONObject();
                    result.put("errorMsg", error);
                    result.put("status", -1);
                    if (callback != null) {
                        callback.invokeAndKeepAlive(result);
                    }
                }
            });
        }
    }

    /**
     * Runs off the UI thread and returns its JSON synchronously to JS, for example {result:true}
     * after a successful delete.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject clearCacheWithFilePath(String filePath) {
        if (wgtDownloader == null) {
            wgtDownloader = new WgtDownloader(mUniSDKInstance.getContext());
        }
        return wgtDownloader.removeFilePath(filePath);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // From Android 10 on, the target folder is the app's own and needs neither permission.
        boolean allowed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED;
        // requestCode is still checked because on Android 10+ allowed is true even without grants.
        // Example: API 28 with grants [0, -1] makes allowed false and goes to the denial branch.
        if (allowed && requestCode == 100) {
            wgtDownloader.downloadWgtPackageToExternalStorage(urlString, "upload.wgt", new WgtDownloader.DownloadListener() {
                @Override
                public void onProgress(int percent) {
                    JSONObject result = new JSONObject();
                    result.put("progress", percent);
                    result.put("status", 1);
                    if (downLoadCallback != null) {
                        downLoadCallback.invokeAndKeepAlive(result);
                    }
                }

                @Override
                public void onSuccess(String path) {
                    JSONObject result = new JSONObject();
                    result.put("filePath", path);
                    result.put("status", 0);
                    if (downLoadCallback != null) {
                        downLoadCallback.invokeAndKeepAlive(result);
                    }
                }

                @Override
                public void onFailed(String error) {
                    JSONObject result = new JSONObject();
                    result.put("errorMsg", error);
                    result.put("status", -1);
                    if (downLoadCallback != null) {
                        downLoadCallback.invokeAndKeepAlive(result);
                    }
                }
            });
        } else if (requestCode == 100 && downLoadCallback != null) {
            // Denial uses status -1 like any download failure, so JS can handle both the same way.
            JSONObject result = new JSONObject();
            result.put("errorMsg", "存储权限被拒绝");
            result.put("status", -1);
            downLoadCallback.invokeAndKeepAlive(result);
        }
    }
}
