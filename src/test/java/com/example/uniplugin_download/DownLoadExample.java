/*
 * Drives DownLoadModule by hand inside Robolectric against whatever address is passed as the url
 * system property, printing every callback rather than asserting anything. It first calls
 * downWgtForUrl and waits for its final answer. Next it calls downloadExternalFor, answers any
 * permission request with Allow through onRequestPermissionsResult, and waits again. Last, it
 * passes the first download's file to clearCacheWithFilePath and prints whether the file survived.
 * All callbacks from both downloads land in one shared queue, which printUntilDone drains.
 */
package com.example.uniplugin_download;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Does the runtime's part: binds a DownLoadModule to an Activity and calls its JS methods as JS would.
 * Start: mvn -q test -Dtest=DownLoadExample -Durl=&lt;address of a .wgt file&gt;
 */
@RunWith(RobolectricTestRunner.class)
public class DownLoadExample {
    private static final int TIMEOUT_SECONDS = 10;
    /**
     * Callbacks may arrive on another thread, so a blocking queue hands them to the test thread,
     * which waits on them with poll.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();

    @Test
    public void run() throws InterruptedException {
        // Without -Durl the address is empty; the module ignores an empty url and sends no
        // callback, so each wait times out and nothing is cleared.
        String url = System.getProperty("url", "");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DownLoadModule module = new DownLoadModule();
        module.mUniSDKInstance = new UniSDKInstance(activity);
        // UniJSCallback has the single method invokeAndKeepAlive, so each callback's data is
        // simply queued.
        UniJSCallback callback = results::add;

        System.out.println("downWgtForUrl(\"" + url + "\")");
        module.downWgtForUrl(url, callback);
        JSONObject downloaded = printUntilDone();

        System.out.println("downloadExternalFor(\"" + url + "\")");
        module.downloadExternalFor(url, callback);
        // This is null when the module asked for no permission; then no answer is sent.
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            System.out.println("permission request " + request.requestCode + ": "
                    + Arrays.toString(request.requestedPermissions) + ", answered Allow");
            // The array matches the requested permissions in length, so every permission is
            // answered with PERMISSION_GRANTED, as a user tapping Allow would do.
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        printUntilDone();

        // A timeout gives null, and fastjson's getString gives null for a missing key, so a failed
        // first download skips the cleanup.
        String path = downloaded == null ? null : downloaded.getString("filePath");
        if (path != null) {
            String filePath = "file://" + path;
            System.out.println("clearCacheWithFilePath(\"" + filePath + "\") = " + module.clearCacheWithFilePath(filePath));
            System.out.println("file still there: " + new File(path).exists());
        }
    }

    /** Prints each callback until the final one, which it returns; null when none came in time. */
    private JSONObject printUntilDone() throws InterruptedException {
        while (true) {
            // The timeout applies to each callback in turn, so a long download that keeps
            // reporting progress never times out.
            JSONObject result = (JSONObject) results.poll(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (result == null) {
                System.out.println("no callback within " + TIMEOUT_SECONDS + " s");
                return null;
            }
            System.out.println(result);
            if (result.getString("filePath") != null) {
                System.out.println(new File(result.getString("filePath")).length() + " bytes on disk");
            }
            // Status 1 marks a progress report; any other value ends the wait (0 for success, -1
            // for failure). fastjson's getIntValue gives 0 when status is missing, so such a
            // result also counts as final.
            if (result.getIntValue("status") != 1) {
                return result;
            }
        }
    }
}
