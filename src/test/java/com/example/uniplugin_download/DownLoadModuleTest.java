/*
 * Tests DownLoadModule against a local HTTP server on a free port that serves a fixed 10000-byte
 * body at /app.wgt and a 404 for every other path. Before each test a fresh module is bound to a
 * Robolectric Activity, and callbacks are collected in a queue. finalResult skips progress reports
 * (status 1) to reach the final answer, 0 or -1. The tests cover a download into the cache, HTTP
 * and connection failures, and an external download after permissions are granted or partly
 * denied, with SDK_INT forced to P for the second denial. They also cover the empty url and file
 * deletion.
 */
package com.example.uniplugin_download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownLoadModuleTest {
    /**
     * Casting i to byte wraps every 256 values, so for example index 256 holds 0 and index 300
     * holds 44. A truncated or shifted copy then fails assertArrayEquals.
     */
    private static final byte[] WGT = new byte[10000];
    static {
        for (int i = 0; i < WGT.length; i++) {
            WGT[i] = (byte) i;
        }
    }

    /**
     * assertArrayEquals checks order as well, so this order must match the order the module
     * requests.
     */
    private static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    private HttpServer server;
    private Activity activity;
    private DownLoadModule module;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and url() reads the real port back. A backlog
        // of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/app.wgt")) {
                // A positive length sends a fixed Content-Length of 10000; -1 in the 404 branch
                // means no body at all.
                exchange.sendResponseHeaders(200, WGT.length);
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(WGT);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            // In the 404 branch no body stream was opened to close, so closing the exchange is
            // what ends the response.
            exchange.close();
        });
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new DownLoadModule();
        module.mUniSDKInstance = new UniSDKInstance(activity);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Waits past the progress reports for the final answer; a success must come after progress reached 100. */
    private JSONObject finalResult() throws InterruptedException {
        int lastProgress = -1;
        while (true) {
            // assertNotNull fails the test if the module stays silent for 10 s between callbacks.
            JSONObject result = (JSONObject) results.poll(10, TimeUnit.SECONDS);
            assertNotNull("no callback", result);
            // For example, progress 50 then 100 then status 0 passes. A success that arrives with
            // no progress report at all leaves lastProgress at -1 and fails. A failure (-1) skips
            // this check.
            if (result.getIntValue("status") != 1) {
                if (result.getIntValue("status") == 0) {
                    assertEquals(100, lastProgress);
                }
                return result;
            }
            lastProgress = result.getIntValue("progress");
        }
    }

    /**
     * This checks status 0, the absolute path reported, and a file whose content matches WGT byte
     * for byte.
     */
    private void assertDownloadedTo(File expected, JSONObject result) throws Exception {
        assertEquals(0, result.getIntValue("status"));
        assertEquals(expected.getAbsolutePath(), result.getString("filePath"));
        assertArrayEquals(WGT, Files.readAllBytes(expected.toPath()));
    }

    @Test
    public void downWgtForUrlDownloadsIntoCache() throws Exception {
        module.downWgtForUrl(url("/app.wgt"), results::add);
        // The file is saved as upload.wgt under wgt_downloads, not under the URL's name app.wgt.
        assertDownloadedTo(new File(activity.getCacheDir(), "wgt_downloads/upload.wgt"), finalResult());
    }

    @Test
    public void downWgtForUrlReportsFailures() throws Exception {
        module.downWgtForUrl(url("/missing.wgt"), results::add);
        JSONObject notFound = finalResult();
        assertEquals(-1, notFound.getIntValue("status"));
        assertTrue(notFound.getString("errorMsg").contains("404"));

        // Closing the socket frees the port, so nothing should be listening there and the
        // connection fails, which must give status -1.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        module.downWgtForUrl("http://127.0.0.1:" + closedPort + "/app.wgt", results::add);
        assertEquals(-1, finalResult().getIntValue("status"));
    }

    @Test
    public void downloadExternalForDownloadsOnceGranted() throws Exception {
        module.downloadExternalFor(url("/app.wgt"), results::add);
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
        // Request code 100 is the code the test later passes back to onRequestPermissionsResult.
        assertEquals(100, request.requestCode);
        assertArrayEquals(STORAGE, request.requestedPermissions);

        int granted = PackageManager.PERMISSION_GRANTED;
        module.onRequestPermissionsResult(100, STORAGE, new int[]{granted, granted});
        // With both permissions granted, the file goes under the app's external Downloads folder.
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        assertDownloadedTo(new File(dir, "wgt_downloads/upload.wgt"), finalResult());
    }

    @Test
    public void downloadExternalForWhenDenied() throws Exception {
        // One of the two permissions is denied. At Robolectric's default SDK level the download
        // still happens, but with SDK_INT set to P the same answer gives -1.
        int[] denied = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};
        module.downloadExternalFor(url("/app.wgt"), results::add);
        module.onRequestPermissionsResult(100, STORAGE, denied);
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        assertDownloadedTo(new File(dir, "wgt_downloads/upload.wgt"), finalResult());

        int sdk = Build.VERSION.SDK_INT;
        // ReflectionHelpers overwrites the static final SDK_INT, and the finally block restores it
        // so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            // No new downloadExternalFor call comes before this, yet a -1 answer still reaches the
            // queue, so the module must keep the earlier url and callback.
            module.onRequestPermissionsResult(100, STORAGE, denied);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(-1, finalResult().getIntValue("status"));
    }

    @Test
    public void emptyUrlIsIgnored() throws Exception {
        module.downWgtForUrl("", results::add);
        module.downloadExternalFor("", results::add);
        // An empty url neither requests permissions nor sends a callback within one second.
        assertNull(Shadows.shadowOf(activity).getLastRequestedPermission());
        assertNull(results.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void clearCacheWithFilePathDeletesTheFile() throws Exception {
        File file = new File(activity.getCacheDir(), "app.wgt");
        Files.write(file.toPath(), WGT);
        assertTrue(module.clearCacheWithFilePath("file://" + file.getAbsolutePath()).getBooleanValue("result"));
        assertFalse(file.exists());
        // An empty path gives false; getBooleanValue would also give false if the key were
        // missing.
        assertFalse(module.clearCacheWithFilePath("").getBooleanValue("result"));
    }
}
